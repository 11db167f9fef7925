/*
 * Stand-in for android.graphics.pdf.PdfProcessor under Robolectric (SDK 35), to which PdfRenderer
 * and PdfRenderer.Page hand every call; the real one needs Pdfium. Opens and renders the document
 * with Apache PDFBox, so PdfRenderer's own checks still run.
 */
package fr.lantelio.sereva.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.graphics.pdf.PdfProcessor", minSdk = 35, isInAndroidSdk = false)
public class ShadowPdfProcessor {
    private PDDocument document;

    /** The whole file from its start, leaving the caller's descriptor open and where it was. */
    static byte[] contents(FileDescriptor descriptor) throws IOException {
        // The stream is left open: closing it would close the descriptor.
        FileChannel channel = new FileInputStream(descriptor).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
        while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) > 0) { }
        return Arrays.copyOf(bytes.array(), bytes.position());
    }

    /** Throws for a file that is no PDF or is protected by a password, as Pdfium does. */
    @Implementation protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        document = Loader.loadPDF(contents(input.getFileDescriptor()));
    }

    @Implementation protected int getNumPages() { return document.getNumberOfPages(); }

    /** The page's size as shown: like Pdfium's, it follows the page's rotation. */
    private PDRectangle box(int index) {
        PDPage page = document.getPage(index);
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0 ? box : new PDRectangle(box.getHeight(), box.getWidth());
    }

    @Implementation protected int getPageWidth(int index) { return (int) box(index).getWidth(); }

    @Implementation protected int getPageHeight(int index) { return (int) box(index).getHeight(); }

    @Implementation protected void retainPage(int index) { }

    @Implementation protected void releasePage(int index) { }

    @Implementation protected void ensurePdfDestroyed() throws IOException {
        if (document != null) document.close();
        document = null;
    }

    /** Draws the page over the bitmap's pixels, within clip, by transform or else fit to clip. */
    @Implementation protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform,
            RenderParams params, boolean forms) throws IOException {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        Rect area = clip != null ? clip : new Rect(0, 0, width, height);
        AffineTransform place;
        if (transform != null) {
            float[] v = new float[9]; transform.getValues(v);
            place = new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                    v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
        } else {
            place = AffineTransform.getTranslateInstance(area.left, area.top);
            place.scale((double) area.width() / getPageWidth(index), (double) area.height() / getPageHeight(index));
        }
        // PDFBox clears the page area with the background colour first, so it draws on an image
        // kept transparent where the page paints nothing, laid over the bitmap.
        BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = page.createGraphics();
        graphics.setBackground(new Color(0, true));
        graphics.clipRect(area.left, area.top, area.width(), area.height());
        graphics.transform(place);
        new PDFRenderer(document).renderPageToGraphics(index, graphics);
        graphics.dispose();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        result.setRGB(0, 0, width, height, pixels, 0, width);
        Graphics2D over = result.createGraphics();
        over.setComposite(AlphaComposite.SrcOver);
        over.drawImage(page, 0, 0, null);
        over.dispose();
        result.getRGB(0, 0, width, height, pixels, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
