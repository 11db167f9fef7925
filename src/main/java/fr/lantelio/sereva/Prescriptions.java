package fr.lantelio.sereva;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps each profile's prescriptions, PDF or JPEG, in files/ordonnances/<profile key>, named by a
 * random UUID. Their list ({id, name, type, added}) is kept in private preferences.
 */
final class Prescriptions {
    static final int PICK = 15;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ordonnances_private", Context.MODE_PRIVATE);
    }

    static JSONArray list(Context context, String profile) throws Exception {
        return new JSONArray(prefs(context).getString("list:" + Insurance.key(profile), "[]"));
    }

    static JSONObject find(Context context, String profile, String id) throws Exception {
        JSONObject entry = Store.find(list(context, profile), id);
        if (entry == null) throw new IOException("Ordonnance introuvable");
        return entry;
    }

    /** The .pdf or .jpg suffix is what DocumentProvider and Insurance.shareCopy go by. */
    static File file(Context context, String profile, JSONObject entry) throws Exception {
        return new File(new File(new File(context.getFilesDir(), "ordonnances"), Insurance.key(profile)),
                entry.getString("id") + ("image/jpeg".equals(entry.getString("type")) ? ".jpg" : ".pdf"));
    }

    static void pick(MainActivity activity, String profile) {
        try {
            if (!Insurance.exists(activity, profile)) throw new IOException("Profil introuvable");
            // Kept with commit so it outlives this activity instance while the picker is shown.
            prefs(activity).edit().putString("pending", profile).commit();
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "image/jpeg"}), PICK);
        } catch (Exception exception) {
            activity.message(exception.getMessage());
        }
    }

    static void picked(MainActivity activity, int result, Intent intent) {
        String profile = prefs(activity).getString("pending", "");
        prefs(activity).edit().remove("pending").apply();
        if (result != Activity.RESULT_OK || intent == null || intent.getData() == null) return;
        try {
            synchronized (Store.LOCK) {
                if (!Insurance.exists(activity, profile)) throw new IOException("Le profil a été supprimé");
                byte[] bytes = activity.read(intent.getData(), 10_485_760);
                String header = new String(bytes, 0, Math.min(1024, bytes.length), "ISO-8859-1");
                String type;
                if (bytes.length >= 5 && header.contains("%PDF-")) type = "application/pdf";
                // A JPEG starts with FF D8 FF.
                else if (bytes.length >= 3 && (bytes[0] & 255) == 0xFF && (bytes[1] & 255) == 0xD8
                        && (bytes[2] & 255) == 0xFF) type = "image/jpeg";
                else throw new IOException("Choisissez un fichier PDF ou JPEG valide");
                JSONObject entry = new JSONObject().put("id", UUID.randomUUID().toString())
                        .put("name", Insurance.displayName(activity, intent.getData(),
                                "application/pdf".equals(type) ? "Ordonnance.pdf" : "Ordonnance.jpg"))
                        .put("type", type).put("added", System.currentTimeMillis());
                File target = file(activity, profile, entry);
                target.getParentFile().mkdirs();
                try (FileOutputStream output = new FileOutputStream(target)) { output.write(bytes); }
                prefs(activity).edit().putString("list:" + Insurance.key(profile),
                        list(activity, profile).put(entry).toString()).commit();
                activity.message("Ordonnance enregistrée");
            }
        } catch (Exception exception) {
            activity.message("Import impossible : " + exception.getMessage());
        } finally {
            activity.refresh();
        }
    }

    /** Deletes the prescriptions of profiles that the saved document no longer holds. */
    static void prune(Context context, JSONObject data) throws Exception {
        Set<String> keys = new HashSet<>();
        JSONArray profiles = data.getJSONArray("profiles");
        for (int index = 0; index < profiles.length(); index++) keys.add(Insurance.key(profiles.getJSONObject(index).getString("id")));
        File[] folders = new File(context.getFilesDir(), "ordonnances").listFiles();
        if (folders != null) for (File folder : folders) {
            if (keys.contains(folder.getName())) continue;
            File[] files = folder.listFiles();
            if (files != null) for (File file : files) file.delete();
            folder.delete();
            prefs(context).edit().remove("list:" + folder.getName()).commit();
        }
    }
}
