/*
 * Tracks per-treatment stock counts in the shared JSON data and raises one reminder per treatment
 * when stock runs low. consume lowers a treatment's stock object in place by one dose. renewals
 * walks every profile's treatments, cancels notices that no longer apply, and posts a renewal
 * reminder the first time each stock cycle falls to half of its reference. SharedPreferences under
 * stock-alerts records which profile, treatment and cycle combinations have been notified, so
 * repeated calls do not notify again until the cycle value changes.
 */
package fr.lantelio.sereva;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Treatment stock bookkeeping and prescription-renewal reminders. */
public final class Stock {

    /**
     * Subtracts the declared dose from the remaining stock, even below zero,
     * rounded to four decimals. Returns the dose, or 0 when no stock is tracked.
     */
    static double consume(JSONObject treatment) throws JSONException {
        // Treatments without a stock object are not tracked and are left untouched.
        JSONObject stock = treatment.optJSONObject("stock");
        if (stock == null) return 0;
        double quantity = treatment.getDouble("quantity");
        // Edits the stock object in place, and persisting it is up to the caller. Rounding to four
        // decimals stops floating-point residue from building up over repeated fractional doses,
        // so 10 minus 0.3333 stores 9.6667.
        stock.put("remaining", Math.round(
                (stock.getDouble("remaining") - quantity) * 10000.0) / 10000.0);
        return quantity;
    }

    /**
     * Notifies once per stock cycle when the remaining stock is at or below half
     * of the reference and no appointment is taken; otherwise cancels the notice.
     */
    static void renewals(Context context, JSONObject data) throws JSONException {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not duplicate it, so this can run on
        // every call.
        manager.createNotificationChannel(new NotificationChannel(
                "renouvellement_v1", "Renouvellement d’ordonnance",
                NotificationManager.IMPORTANCE_DEFAULT));
        SharedPreferences notices = context.getSharedPreferences("stock-alerts", Context.MODE_PRIVATE);
        JSONArray profiles = data.getJSONArray("profiles");
        for (int p = 0; p < profiles.length(); p++) {
            JSONObject profile = profiles.getJSONObject(p);
            JSONArray treatments = profile.getJSONArray("treatments");
            for (int t = 0; t < treatments.length(); t++) {
                JSONObject treatment = treatments.getJSONObject(t);
                JSONObject stock = treatment.optJSONObject("stock");
                // key identifies one treatment of one profile; its hash serves both as the
                // notification id and as the PendingIntent request code, so each treatment gets
                // its own notice and its own intent.
                String key = "stock:" + profile.getString("id") + ":" + treatment.getString("id");
                int identifier = key.hashCode();
                // With a reference of 30, a remaining 15 passes on to notify, since 15 is not
                // above 15, while 15.5 cancels any notice already shown.
                if (stock == null || stock.optDouble("reference", 0) <= 0
                        || stock.optBoolean("appointmentTaken")
                        || stock.optDouble("remaining") > stock.optDouble("reference") * .5) {
                    manager.cancel(key, identifier);
                    continue;
                }
                // Adding the cycle means a new stock cycle gives a fresh, unsent key, so the
                // reminder can fire again; when no cycle is set, initial is used.
                String sent = key + ":" + stock.optString("cycle", "initial");
                // Skips when already sent for this cycle, or when the notification permission is
                // missing on API 33 and later; nothing is recorded, so a later call can still
                // notify once permission is granted.
                if (notices.getBoolean(sent, false)
                        || Build.VERSION.SDK_INT >= 33
                        && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                        != PackageManager.PERMISSION_GRANTED) continue;
                PendingIntent open = PendingIntent.getActivity(context, identifier,
                        new Intent(context, MainActivity.class)
                                .putExtra("profile", profile.getString("id")),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // With private visibility, a secure lock screen shows only the generic public
                // version.
                Notification notification = new Notification.Builder(
                        context, "renouvellement_v1")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("SÉRÉVA · Renouvellement d’ordonnance")
                        .setContentText("Pensez à prendre rendez-vous : 50 % du stock de référence ou moins.")
                        .setContentIntent(open).setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setPublicVersion(new Notification.Builder(
                                context, "renouvellement_v1")
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle("SÉRÉVA")
                                .setContentText("Un rappel personnel vous attend").build())
                        .build();
                // The sent flag is written only after notify returns, so a refused notification is
                // tried again on a later call.
                try {
                    manager.notify(key, identifier, notification);
                    notices.edit().putBoolean(sent, true).apply();
                } catch (SecurityException ignored) {
                    // Notification not permitted; the alert stays unsent.
                }
            }
        }
    }
}
