/*
 * Keeps at most one PDF insurance card per profile in files/mutuelle, named by the SHA-256 hex of
 * the profile id. The card's display name is stored in the "mutuelle_private" preferences under
 * "name:" plus that key. pick records the target profile as "pending" and launches the system
 * document picker. picked takes that pending profile, validates the chosen file in a temporary
 * file and moves it over the stored card. Sharing copies the card into the cache and returns a
 * content URI served by DocumentProvider. Existence checks and file changes run under Store.LOCK,
 * and prune deletes cards whose profile no longer exists.
 */
package fr.lantelio.sereva;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Insurance {
    /**
     * Request code that pick passes to startActivityForResult for the document picker.
     */
    static final int PICK = 14;

    static String key(String profile) throws Exception {
        // The hash gives each profile id a fixed 64-character file name, so the raw id never
        // appears in a path.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(profile.getBytes("UTF-8"));
        StringBuilder output = new StringBuilder();
        // value & 255 turns a signed byte into 0–255, so for example the byte -1 prints as "ff"
        // instead of a negative number.
        for (byte value : digest) output.append(String.format(Locale.ROOT, "%02x", value & 255));
        return output.toString();
    }

    static File file(Context context, String profile) throws Exception {
        return new File(new File(context.getFilesDir(), "mutuelle"), key(profile) + ".pdf");
    }

    static boolean exists(Context context, String profile) throws Exception {
        // Java monitors are reentrant, so callers that already hold Store.LOCK, such as picked and
        // remove, can call this without deadlocking.
        synchronized (Store.LOCK) {
            return Store.profile(Store.load(context), profile) != null;
        }
    }

    static JSONObject info(Context context, String profile) throws Exception {
        if (!exists(context, profile)) throw new IOException("Profil introuvable");
        File document = file(context, profile);
        // When no card is stored, the result holds only "present": false; name, size and
        // modification time are added only for an existing file.
        JSONObject insurance = new JSONObject().put("present", document.isFile());
        if (document.isFile()) {
            SharedPreferences prefs = context.getSharedPreferences("mutuelle_private", Context.MODE_PRIVATE);
            insurance.put("name", prefs.getString("name:" + key(profile), "Carte de mutuelle.pdf"))
                    .put("bytes", document.length()).put("updated", document.lastModified());
        }
        return insurance;
    }

    static void pick(MainActivity activity, String profile) {
        try {
            if (!exists(activity, profile)) throw new IOException("Profil introuvable");
            // commit writes synchronously, so the pending profile is saved before the picker
            // starts and can still be read after the activity is recreated.
            activity.getSharedPreferences("mutuelle_private", Context.MODE_PRIVATE).edit().putString("pending", profile).commit();
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf"), PICK);
        } catch (Exception exception) {
            activity.message(exception.getMessage());
        }
    }

    static void picked(MainActivity activity, int result, Intent intent) {
        String profile = activity.getSharedPreferences("mutuelle_private", Context.MODE_PRIVATE).getString("pending", "");
        // The pending profile is cleared before anything else, so a cancelled or empty result
        // returns without refresh and cannot leave a stale target behind.
        activity.getSharedPreferences("mutuelle_private", Context.MODE_PRIVATE).edit().remove("pending").apply();
        if (result != Activity.RESULT_OK || intent == null || intent.getData() == null) return;
        File temporary = null;
        try {
            synchronized (Store.LOCK) {
                if (!exists(activity, profile)) throw new IOException("Le profil a été supprimé");
                // The limit passed is 10 MiB (10 × 1024 × 1024 bytes).
                byte[] bytes = activity.read(intent.getData(), 10_485_760);
                // ISO-8859-1 maps each byte to one char, so the "%PDF-" marker is found anywhere
                // in the first 1024 bytes, not only at offset 0.
                String header = new String(bytes, 0, Math.min(1024, bytes.length), "ISO-8859-1");
                if (bytes.length < 5 || !header.contains("%PDF-")) throw new IOException("Choisissez un fichier PDF valide");
                File target = file(activity, profile);
                target.getParentFile().mkdirs();
                // The temporary file is created next to the target, so the later move stays within
                // one directory and the old card is replaced only after validation.
                temporary = File.createTempFile("import-", ".pdf", target.getParentFile());
                try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(bytes); }
                // Make sure the PDF can actually be opened before replacing the stored card.
                try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(temporary, ParcelFileDescriptor.MODE_READ_ONLY);
                     PdfRenderer renderer = new PdfRenderer(descriptor)) {
                    if (renderer.getPageCount() < 1) throw new IOException("PDF vide");
                } catch (Exception exception) {
                    // Any open or render failure, including PdfRenderer's refusal of
                    // password-protected files, is turned into one user-facing message.
                    throw new IOException("PDF illisible ou protégé par un mot de passe");
                }
                String name = displayName(activity, intent.getData(), "Carte de mutuelle.pdf");
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Cleared so the finally block does not delete the file that is now the stored
                // card.
                temporary = null;
                activity.getSharedPreferences("mutuelle_private", Context.MODE_PRIVATE).edit().putString("name:" + key(profile), name).commit();
                activity.message("Carte de mutuelle enregistrée");
            }
        } catch (Exception exception) {
            activity.message("Import impossible : " + exception.getMessage());
        } finally {
            // Removes the temporary file on any failure after it was created; a leftover "import-"
            // file would also be removed later by prune.
            if (temporary != null) temporary.delete();
            activity.refresh();
        }
    }

    /**
     * Falls back when the query fails, returns nothing, or gives a blank name. CR, LF, slash and
     * backslash are replaced with "_", and the result is cut to 150 characters: for example
     * "a/b.pdf" becomes "a_b.pdf".
     */
    static String displayName(Context context, Uri uri, String fallback) {
        String name = fallback;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception ignored) {}
        name = (name == null || name.trim().isEmpty() ? fallback : name).replaceAll("[\\r\\n/\\\\]", "_");
        if (name.length() > 150) name = name.substring(0, 150);
        return name;
    }

    static void remove(Context context, String profile) throws Exception {
        synchronized (Store.LOCK) {
            if (!exists(context, profile)) throw new IOException("Profil introuvable");
            File document = file(context, profile);
            // A card that is already missing is not an error; only a failed delete is.
            if (document.exists() && !document.delete()) throw new IOException("Suppression impossible");
            context.getSharedPreferences("mutuelle_private", Context.MODE_PRIVATE).edit().remove("name:" + key(profile)).apply();
        }
    }

    static Uri shared(Context context, String profile) throws Exception {
        if (!exists(context, profile) || !file(context, profile).isFile())
            throw new IOException("Ajoutez d’abord votre carte PDF");
        return shareCopy(context, file(context, profile));
    }

    /**
     * Each call makes a new copy with a random UUID name, keeping .jpg for JPEG sources and .pdf
     * for everything else, which is exactly the form DocumentProvider.resolve accepts.
     */
    static Uri shareCopy(Context context, File source) throws Exception {
        if (!source.isFile()) throw new IOException("Document introuvable");
        File directory = new File(context.getCacheDir(), "mutuelle-partage");
        directory.mkdirs();
        File[] old = directory.listFiles();
        if (old != null) {
            for (File item : old) {
                // Copies older than one day (86,400,000 ms) are purged, while recent copies stay
                // readable by apps that were given their URIs.
                if (item.lastModified() < System.currentTimeMillis() - 86_400_000L) item.delete();
            }
        }
        File output = new File(directory, UUID.randomUUID().toString() + (source.getName().endsWith(".jpg") ? ".jpg" : ".pdf"));
        Files.copy(source.toPath(), output.toPath());
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".documents")
                .appendPath(output.getName()).build();
    }

    static void open(MainActivity activity, String profile, boolean email) {
        // The email case is handed entirely to DocumentActions.open with an empty id and false.
        if (email) { DocumentActions.open(activity, profile, "", false); return; }
        try {
            Uri uri;
            // Holding the lock keeps the card from being replaced or removed while it is checked
            // and copied.
            synchronized (Store.LOCK) { uri = shared(activity, profile); }
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Attaching the URI as ClipData as well lets the read grant carry through the chooser
            // to the app the user picks.
            intent.setClipData(ClipData.newUri(activity.getContentResolver(), "Carte de mutuelle", uri));
            activity.startActivity(Intent.createChooser(intent, "Ouvrir ma carte de mutuelle"));
        } catch (Exception exception) {
            activity.message("Ouverture impossible : " + exception.getMessage());
        }
    }

    /**
     * Deletes .pdf files whose names match no profile in data, including stray "import-"
     * temporaries. Other files are kept.
     */
    static void prune(Context context, JSONObject data) throws Exception {
        File[] files = new File(context.getFilesDir(), "mutuelle").listFiles();
        if (files == null) return;
        Set<String> profiles = new HashSet<>();
        // The expected names are built with the same key() as file(), so every listed profile's
        // card is kept.
        JSONArray list = data.getJSONArray("profiles");
        for (int index = 0; index < list.length(); ++index)
            profiles.add(key(list.getJSONObject(index).getString("id")) + ".pdf");
        for (File file : files) if (!profiles.contains(file.getName()) && file.getName().endsWith(".pdf")) file.delete();
    }
}
