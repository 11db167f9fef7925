/*
 * Renders one stored document as a JPEG preview and returns it as JSON with the display name, a
 * PDF flag, the page count and the base64 image. An empty id selects the profile's insurance card,
 * and any other id selects a prescription entry. The file is looked up and opened while Store.LOCK
 * is held. Decoding and rendering then run on the open descriptor after the lock is released.
 * Photos are subsampled by powers of two, while PDF pages are scaled so their longer edge becomes
 * MAX_EDGE.
 */
package fr.lantelio.sereva;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

final class DocumentPreview {
    /**
     * Target size in pixels for the longer edge of a preview: photos end up at or below it, and
     * PDF pages are scaled up or down to reach it.
     */
    private static final int MAX_EDGE = 1800;

    static JSONObject render(Context context, String profile, String id, int page) throws Exception {
        String name; boolean pdf; ParcelFileDescriptor descriptor;
        synchronized (Store.LOCK) {
            File file;
            // The insurance card is always treated as a PDF, because Insurance.picked only stores
            // files that PdfRenderer could open.
            if (id.isEmpty()) {
                JSONObject insurance = Insurance.info(context, profile);
                if (!insurance.getBoolean("present")) throw new IOException("Carte introuvable");
                file = Insurance.file(context, profile);
                name = insurance.optString("name", "Carte de mutuelle.pdf");
                pdf = true;
            } else {
                JSONObject entry = Prescriptions.find(context, profile, id);
                file = Prescriptions.file(context, profile, entry);
                name = entry.getString("name");
                pdf = "application/pdf".equals(entry.getString("type"));
            }
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        // Try-with-resources closes the descriptor on every path, including the early page check
        // and any decode or render failure.
        try (ParcelFileDescriptor document = descriptor) {
            if (!pdf) {
                // A photo has a single page, so only index 0 is accepted.
                if (page != 0) throw new IOException("Page introuvable");
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this call only fills outWidth and outHeight and
                // returns no bitmap.
                BitmapFactory.decodeFileDescriptor(document.getFileDescriptor(), null, bounds);
                BitmapFactory.Options load = new BitmapFactory.Options();
                // Example: a 4000×3000 photo gives 4000/1 and 4000/2=2000, both above 1800, then
                // 4000/4=1000, so the sample size is 4 and the result is about 1000×750. If the
                // bounds decode failed, the width and height are -1, the loop never runs, and the
                // second decode's null result raises the unreadable-photo error.
                load.inSampleSize = 1;
                // Downsample by powers of two until the longer edge fits within MAX_EDGE.
                while (Math.max(bounds.outWidth, bounds.outHeight) / load.inSampleSize > MAX_EDGE) load.inSampleSize *= 2;
                Bitmap image = BitmapFactory.decodeFileDescriptor(document.getFileDescriptor(), null, load);
                if (image == null) throw new IOException("Photo illisible");
                try {
                    return encode(name, false, 1, image);
                } finally {
                    // Frees the pixel memory right after encoding, whether encode returned or
                    // threw.
                    image.recycle();
                }
            }
            try (PdfRenderer renderer = new PdfRenderer(document)) {
                int pages = renderer.getPageCount();
                // Page indexes are zero-based, so valid values run from 0 to pages-1.
                if (page < 0 || page >= pages) throw new IOException("Page introuvable");
                try (PdfRenderer.Page current = renderer.openPage(page)) {
                    // Example: a 595×842 page gives a scale of 1800/842 ≈ 2.138, so the bitmap is
                    // round(595×2.138)=1272 by 1800.
                    float scale = (float) MAX_EDGE / Math.max(current.getWidth(), current.getHeight());
                    // Math.max(1, …) keeps each side at least one pixel for extremely thin pages.
                    Bitmap image = Bitmap.createBitmap(Math.max(1, Math.round(current.getWidth() * scale)), Math.max(1, Math.round(current.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                    try {
                        // The new bitmap starts transparent, and JPEG has no alpha, so the bitmap
                        // is filled with white first to give areas the page does not paint a white
                        // background.
                        image.eraseColor(0xffffffff);
                        current.render(image, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        return encode(name, true, pages, image);
                    } finally {
                        image.recycle();
                    }
                }
            }
        }
    }

    /**
     * Compresses at JPEG quality 89 and uses NO_WRAP so the base64 string has no line breaks
     * inside the JSON value.
     */
    private static JSONObject encode(String name, boolean pdf, int pages, Bitmap image) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (!image.compress(Bitmap.CompressFormat.JPEG, 89, jpeg)) throw new IOException("Aperçu illisible");
        return new JSONObject().put("name", name).put("pdf", pdf).put("pages", pages).put("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
    }
}
