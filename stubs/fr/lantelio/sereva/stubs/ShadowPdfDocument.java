/*
 * Stand-in for the natives of android.graphics.pdf.PdfDocument under Robolectric, whose own
 * natives create no document. Each page keeps the drawing calls that ShadowPdfCanvas records;
 * writeTo lays them out with Apache PDFBox on pages of the PageInfo's size.
 */
package fr.lantelio.sereva.stubs;

import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** One drawing call, replayed on a PDFBox page whose height flips the y axis. */
    interface Op { void draw(PDDocument document, PDPageContentStream content, float height) throws IOException; }

    static final class Page {
        final int width, height, left, top;
        final List<Op> ops = new ArrayList<>();
        Page(int width, int height, int left, int top) {
            this.width = width; this.height = height; this.left = left; this.top = top;
        }
    }

    static final Map<Long, List<Page>> documents = new HashMap<>();
    static final Map<Long, Page> canvases = new HashMap<>();
    static long next = 1;

    @Implementation protected long nativeCreateDocument() {
        synchronized (documents) { documents.put(next, new ArrayList<>()); return next++; }
    }

    @Implementation protected static long nativeStartPage(long document, int width, int height,
            int left, int top, int right, int bottom) {
        synchronized (documents) {
            Page page = new Page(width, height, left, top);
            documents.get(document).add(page);
            canvases.put(next, page);
            return next++;
        }
    }

    @Implementation protected void nativeFinishPage(long document) { }

    @Implementation protected void nativeWriteTo(long document, OutputStream output, byte[] chunk) throws IOException {
        List<Page> pages;
        synchronized (documents) { pages = documents.get(document); }
        try (PDDocument pdf = new PDDocument()) {
            for (Page page : pages) {
                PDPage target = new PDPage(new PDRectangle(page.width, page.height));
                pdf.addPage(target);
                try (PDPageContentStream content = new PDPageContentStream(pdf, target)) {
                    // The canvas starts at the content rect's corner, as on a device.
                    content.transform(Matrix.getTranslateInstance(page.left, -page.top));
                    for (Op op : page.ops) op.draw(pdf, content, page.height);
                }
            }
            pdf.save(output);
        }
    }

    @Implementation protected void nativeClose(long document) {
        synchronized (documents) { documents.remove(document); }
    }
}
