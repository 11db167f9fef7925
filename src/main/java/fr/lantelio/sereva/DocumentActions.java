/*
 * Prints or emails one stored document of a profile: the insurance card or a prescription file.
 * open resolves name, MIME type and file under Store.LOCK, gets a shareable Uri from
 * Insurance.shareCopy, then either starts a print job or a mail-only chooser. The print adapter
 * copies PDFs byte for byte. Images are drawn onto a single PDF page sized by the attributes from
 * the last layout. Any exception ends as a user message.
 */
package fr.lantelio.sereva;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONObject;

final class DocumentActions {
    /**
     * print true prints, false sends by email. Any failure is shown to the user as a message,
     * prefixed by the action.
     */
    static void open(MainActivity activity, String profileId, String prescriptionId, boolean print) {
        try {
            String name, type; Uri source;
            // Metadata lookup and the shared copy happen inside the lock. Printing and mailing run
            // afterwards and use only the returned Uri.
            synchronized (Store.LOCK) {
                File file;
                // An empty prescription id stands for the insurance card
                if (prescriptionId.isEmpty()) {
                    JSONObject info = Insurance.info(activity, profileId);
                    // Falls back to a fixed PDF file name when the card's info has no name.
                    name = info.optString("name", "Carte de mutuelle.pdf");
                    type = "application/pdf";
                    file = Insurance.file(activity, profileId);
                } else {
                    JSONObject meta = Prescriptions.find(activity, profileId, prescriptionId);
                    name = meta.getString("name"); type = meta.getString("type");
                    file = Prescriptions.file(activity, profileId, meta);
                }
                // This Uri is what both the print adapter and the mail intent read.
                source = Insurance.shareCopy(activity, file);
            }
            if (print) {
                PrintManager printer = activity.getSystemService(PrintManager.class);
                if (printer == null) throw new IOException("Service d’impression indisponible");
                printer.print(name, new DocumentPrintAdapter(activity, source, name, type), null);
            } else email(activity, source, name, type);
        } catch (Exception e) {
            activity.message((print ? "Impression impossible : " : "Envoi par mail indisponible : ") + e.getMessage());
        }
    }

    private static void email(MainActivity activity, Uri source, String name, String type) throws IOException {
        // The read grant, plus the ClipData set below, lets the receiving mail app open the
        // content Uri.
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_STREAM, source).putExtra(Intent.EXTRA_SUBJECT, name);
        intent.setClipData(ClipData.newUri(activity.getContentResolver(), name, source));
        // Restrict the chooser to apps that handle mailto: links
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        PackageManager packageManager = activity.getPackageManager();
        // Packages that answer an ACTION_SENDTO mailto: intent are taken as mail apps. The
        // LinkedHashSet drops a package listed by several activities and keeps query order.
        for (ResolveInfo ri : packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0))
            packages.add(ri.activityInfo.packageName);
        ArrayList<Intent> targets = new ArrayList<>();
        for (String packageName : packages) {
            // Each target is the real ACTION_SEND pinned to one package. It is kept only if that
            // package also accepts a send of this MIME type.
            Intent exact = new Intent(intent).setPackage(packageName);
            if (exact.resolveActivity(packageManager) != null) targets.add(exact);
        }
        if (targets.isEmpty()) throw new IOException("Aucune application mail compatible");
        // The first target is the chooser's main intent and the others are initial intents, so the
        // chooser lists only the matched mail packages.
        Intent chooser = Intent.createChooser(targets.remove(0), "Envoyer le document par mail");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Intent[0]));
        activity.startActivity(chooser);
    }

    /**
     * Adapter given to PrintManager. onLayout stores the chosen attributes and onWrite produces
     * PDF bytes from the source Uri.
     */
    private static final class DocumentPrintAdapter extends PrintDocumentAdapter {
        private final MainActivity activity;
        private final Uri source;
        private final String name;
        private final boolean image;
        /**
         * Set in onLayout and read by onWrite to size the photo page; null until the first layout.
         */
        private PrintAttributes attributes;

        DocumentPrintAdapter(MainActivity activity, Uri source, String name, String type) {
            this.activity = activity; this.source = source; this.name = name;
            this.image = type.startsWith("image/");
        }

        @Override public void onLayout(PrintAttributes older, PrintAttributes newer,
                CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
            if (cancellationSignal.isCanceled()) { callback.onLayoutCancelled(); return; }
            attributes = newer;
            // The output is always PDF, so the name gets ".pdf" appended when missing;
            // "ordonnance.jpg" becomes "ordonnance.jpg.pdf".
            String safeName = name.endsWith(".pdf") ? name : name + ".pdf";
            PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(safeName)
                    .setContentType(image ? PrintDocumentInfo.CONTENT_TYPE_PHOTO
                            : PrintDocumentInfo.CONTENT_TYPE_DOCUMENT);
            // Images always fit one page; for PDFs the page count is left unknown.
            if (image) builder.setPageCount(1);
            // Passing true only when attributes changed asks the framework to call onWrite again
            // for the new layout.
            callback.onLayoutFinished(builder.build(), !newer.equals(older));
        }

        @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor output,
                CancellationSignal cancellationSignal, WriteResultCallback callback) {
            // Copied before the thread starts, so a later onLayout replacing the field cannot
            // change this write's page size.
            PrintAttributes currentAttributes = attributes;
            // Reading and rendering run on a new thread so onWrite returns at once; the result
            // callbacks are called from that thread.
            new Thread(() -> {
                // Closing this stream also closes the output descriptor on every path, including
                // early returns and exceptions.
                try (OutputStream destination = new ParcelFileDescriptor.AutoCloseOutputStream(output)) {
                    if (!cancellationSignal.isCanceled()) {
                        try (InputStream input = activity.getContentResolver().openInputStream(source)) {
                            if (input == null) throw new IOException("Document introuvable");
                            if (!image) {
                                // PDFs are copied through as they are
                                byte[] buffer = new byte[32 * 1024]; int read;
                                // Cancellation is checked before each 32 KiB chunk. A stopped copy
                                // is reported as cancelled after the loop.
                                while (!cancellationSignal.isCanceled() && (read = input.read(buffer)) != -1)
                                    destination.write(buffer, 0, read);
                            } else writePhoto(input, destination, currentAttributes);
                        }
                    }
                } catch (Exception e) {
                    // Failures caused by cancellation are reported as cancelled, not as errors.
                    if (cancellationSignal.isCanceled()) callback.onWriteCancelled();
                    else callback.onWriteFailed("Impossible de préparer le document");
                    return;
                }
                // On success ALL_PAGES is reported, whatever page range was requested.
                if (cancellationSignal.isCanceled()) callback.onWriteCancelled();
                else callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }, "sereva-document-print").start();
        }

        // Renders the photo centered and scaled to fit a single PDF page
        private void writePhoto(InputStream input, OutputStream destination, PrintAttributes selected) throws IOException {
            // decodeStream returns null for unreadable image data, which turns into a failed
            // write.
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) throw new IOException("Photo illisible");
            PrintedPdfDocument pdf = null;
            try {
                pdf = new PrintedPdfDocument(activity, selected);
                // The content rect is the page area inside the margins from the selected
                // attributes.
                PdfDocument.Page page = pdf.startPage(0);
                RectF box = new RectF(page.getInfo().getContentRect());
                // Example: a 500×700 box and a 1000×1000 bitmap give scale min(0.5, 0.7) = 0.5.
                // The drawn image is 500×500 at left 0, top 100, half the leftover space on each
                // axis.
                float scale = Math.min(box.width() / bitmap.getWidth(), box.height() / bitmap.getHeight());
                float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
                float left = (box.width() - width) / 2f, top = (box.height() - height) / 2f;
                page.getCanvas().drawBitmap(bitmap, null, new RectF(left, top, left + width, top + height),
                        new Paint(Paint.FILTER_BITMAP_FLAG));
                pdf.finishPage(page); pdf.writeTo(destination);
            } finally {
                // The bitmap is recycled and the PDF closed even when drawing or writing throws.
                bitmap.recycle();
                if (pdf != null) pdf.close();
            }
        }
    }
}
