/*
 * Stand-in for the page canvas of android.graphics.pdf.PdfDocument under Robolectric: records
 * each drawing call as it comes, with the Paint's settings read at the call, for
 * ShadowPdfDocument to write with Apache PDFBox. Text uses the standard Helvetica fonts.
 */
package fr.lantelio.sereva.stubs;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.graphics.pdf.PdfDocument$PdfCanvas", isInAndroidSdk = false)
public class ShadowPdfCanvas extends ShadowLegacyCanvas {
    static final PDType1Font REGULAR = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    static final PDType1Font BOLD = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

    /** Helvetica-Bold for a bold typeface, else Helvetica. */
    static PDType1Font font(Typeface typeface) {
        // The family and italic style are ignored: any typeface draws as Helvetica, or as
        // Helvetica-Bold when bold. Android draws with the Paint's own typeface.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0 ? BOLD : REGULAR;
    }

    /** The text with '?' for each character that the font cannot encode. */
    static String encodable(PDType1Font font, String text) {
        StringBuilder encodable = new StringBuilder();
        for (char character : text.toCharArray()) {
            try { font.encode(String.valueOf(character)); encodable.append(character); }
            catch (Exception unknown) { encodable.append('?'); }
        }
        return encodable.toString();
    }

    /** The page handle that ShadowPdfDocument.nativeStartPage gave this canvas. */
    private long handle() { return ReflectionHelpers.getField(realCanvas, "mNativeCanvasWrapper"); }

    private void record(ShadowPdfDocument.Op op) {
        synchronized (ShadowPdfDocument.documents) { ShadowPdfDocument.canvases.get(handle()).ops.add(op); }
    }

    /** The handle is the page's, not one of ShadowLegacyCanvas's own canvases. */
    @Implementation protected void release() {
        synchronized (ShadowPdfDocument.documents) { ShadowPdfDocument.canvases.remove(handle()); }
    }

    /** Sets the colour with its alpha, taken from the colour's top byte. */
    private static void color(PDPageContentStream content, int color, boolean stroke) throws IOException {
        java.awt.Color value = new java.awt.Color(color, true);
        if (stroke) content.setStrokingColor(value); else content.setNonStrokingColor(value);
        org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState state =
                new org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState();
        state.setStrokingAlphaConstant((color >>> 24) / 255f);
        state.setNonStrokingAlphaConstant((color >>> 24) / 255f);
        content.setGraphicsStateParameters(state);
    }

    /** Draws the shape recorded by paint: an outline for STROKE, else a fill. */
    private static ShadowPdfDocument.Op shape(Paint paint, ShadowPdfDocument.Op outline) {
        int color = paint.getColor(); float width = paint.getStrokeWidth();
        boolean stroke = paint.getStyle() == Paint.Style.STROKE;
        return (document, content, height) -> {
            color(content, color, stroke);
            content.setLineWidth(width);
            outline.draw(document, content, height);
            // FILL_AND_STROKE only fills here, while Android both fills and strokes the shape.
            if (stroke) content.stroke(); else content.fill();
        };
    }

    @Implementation protected void drawText(String text, float x, float y, Paint paint) {
        super.drawText(text, x, y, paint);
        int color = paint.getColor(); float size = paint.getTextSize();
        PDType1Font font = font(paint.getTypeface());
        String encodable = encodable(font, text);
        record((document, content, height) -> {
            color(content, color, false);
            content.beginText();
            content.setFont(font, size);
            content.newLineAtOffset(x, height - y);
            // Text always starts at x, and characters Helvetica cannot encode show as '?'. Android
            // honours Paint.Align, which can centre the text on x or end it at x.
            content.showText(encodable);
            content.endText();
        });
    }

    @Implementation protected void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        super.drawLine(startX, startY, stopX, stopY, paint);
        Paint stroke = new Paint(paint); stroke.setStyle(Paint.Style.STROKE);
        record(shape(stroke, (document, content, height) -> {
            content.moveTo(startX, height - startY); content.lineTo(stopX, height - stopY);
        }));
    }

    @Implementation protected void drawRect(float left, float top, float right, float bottom, Paint paint) {
        super.drawRect(left, top, right, bottom, paint);
        record(shape(paint, (document, content, height) ->
                content.addRect(left, height - bottom, right - left, bottom - top)));
    }

    @Implementation protected void drawPath(Path path, Paint paint) {
        super.drawPath(path, paint);
        List<ShadowPath.Point> points = ((ShadowPath) Shadow.extract(path)).getPoints();
        record(shape(paint, (document, content, height) -> {
            for (ShadowPath.Point point : points) {
                if (point.getType() == ShadowPath.Point.Type.MOVE_TO) content.moveTo(point.getX(), height - point.getY());
                else content.lineTo(point.getX(), height - point.getY());
            }
        }));
    }

    @Implementation protected void drawColor(int color) {
        super.drawColor(color);
        record((document, content, height) -> {
            color(content, color, false);
            content.addRect(-100_000, -100_000, 200_000, 200_000);
            content.fill();
        });
    }

    @Implementation protected void drawBitmap(Bitmap bitmap, Rect source, RectF target, Paint paint) {
        super.drawBitmap(bitmap, source, target, paint);
        BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        image.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
        // The source rectangle and the paint are ignored, so the whole bitmap is scaled into
        // target. Android draws only the source part.
        record((document, content, height) -> content.drawImage(LosslessFactory.createFromImage(document, image),
                target.left, height - target.bottom, target.width(), target.height()));
    }
}
