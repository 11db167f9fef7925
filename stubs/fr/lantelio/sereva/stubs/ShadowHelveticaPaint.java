/*
 * Stand-in for Paint.measureText under Robolectric's legacy graphics, which counts characters:
 * measures with the standard Helvetica fonts that ShadowPdfCanvas writes with, at the Paint's
 * text size, so that text wraps as on a device.
 */
package fr.lantelio.sereva.stubs;

import android.graphics.Paint;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

@Implements(Paint.class)
public class ShadowHelveticaPaint extends ShadowPaint {
    @Implementation @Override protected float measureText(String text) {
        PDType1Font font = ShadowPdfCanvas.font(getTypeface());
        try {
            return font.getStringWidth(ShadowPdfCanvas.encodable(font, text)) / 1000 * getTextSize();
        } catch (IOException unreadable) {
            throw new IllegalStateException(unreadable);
        }
    }
}
