/*
 * Schedules and posts appointment reminders for every profile. schedule collects the token of
 * every upcoming reminder and finds the earliest one not yet recorded in the "appointment_alerts"
 * preferences. It registers one alarm for that time and cancels shown reminders whose token is
 * gone. fire runs from that alarm: it reloads the data, posts each reminder due between the alarm
 * time and now within a 15-minute grace, and records its token so it is posted once. Both methods
 * rely on the token format from AppointmentPlan.
 */
package fr.lantelio.sereva;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppointmentReminders {
    static final String CHANNEL = "rendezvous_v1";
    static final String ACTION = "APPOINTMENT_DUE";
    static final String TAG = "appointments";

    /**
     * Called on each schedule. Re-creating an existing channel id only updates its text, so
     * importance settings the user changed are kept.
     */
    static void channel(Context c) {
        NotificationChannel nc = new NotificationChannel(CHANNEL,
                "Rappels de rendez-vous", NotificationManager.IMPORTANCE_HIGH);
        nc.setDescription("À 9 h le jour du rendez-vous et une heure avant (heure locale)");
        nc.enableVibration(true);
        nc.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        c.getSystemService(NotificationManager.class).createNotificationChannel(nc);
    }

    static List<JSONObject> rows(JSONObject profile) { return AppointmentPlan.confirmed(profile); }

    static void schedule(Context c, JSONObject root, AlarmManager am, JSONArray encoded, long now)
            throws Exception {
        channel(c);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // With notifications blocked, no alarm is set and no shown reminder is cancelled.
        if (!nm.areNotificationsEnabled() ||
                nm.getNotificationChannel(CHANNEL).getImportance() ==
                NotificationManager.IMPORTANCE_NONE) return;
        HashSet<String> valid = new HashSet<>();
        SharedPreferences prefs = c.getSharedPreferences("appointment_alerts", Context.MODE_PRIVATE);
        JSONArray profiles = root.getJSONArray("profiles");
        long best = Long.MAX_VALUE;
        for (int p = 0; p < profiles.length(); p++) {
            JSONObject profile = profiles.getJSONObject(p);
            String pid = profile.getString("id");
            for (JSONObject a : rows(profile)) {
                // Reminders of past appointments never enter valid, so their shown notifications
                // are cancelled below.
                if (AppointmentPlan.at(a) <= now) continue;
                for (long due : AppointmentPlan.times(a)) {
                    String tok = AppointmentPlan.token(pid, a, due); valid.add(tok);
                    // The 15-minute grace lets a slightly missed reminder still be chosen; tokens
                    // already in prefs were posted and are skipped.
                    if (due > now - 15 * 60_000L && !prefs.contains(tok))
                        best = Math.min(best, due);
                }
            }
        }
        // Drop shown reminders whose appointment no longer exists
        for (StatusBarNotification n : nm.getActiveNotifications())
            if (TAG.equals(n.getTag()) && !valid.contains(
                    n.getNotification().extras.getString("appointment_token", "")))
                nm.cancel(TAG, n.getId());
        // Only the earliest pending reminder gets an alarm. The due time in the data URI makes
        // each alarm intent distinct, and Math.max puts an overdue one 1.5 s ahead of now.
        if (best != Long.MAX_VALUE) {
            Intent i = new Intent(c, ReminderReceiver.class).setAction(ACTION)
                    .setData(Uri.parse("sereva://appointment-due/" + best))
                    .putExtra("due", best);
            Reminders.register(c, am, i, Math.max(now + 1500, best), encoded);
        }
    }

    static void fire(Context c, long start) throws Exception {
        long now = System.currentTimeMillis();
        // start is the alarm's due time; if the alarm arrives more than a second early, nothing is
        // posted.
        if (start > now + 1000) return;
        JSONArray profiles = Store.load(c).getJSONArray("profiles");
        SharedPreferences prefs = c.getSharedPreferences("appointment_alerts", Context.MODE_PRIVATE);
        for (int p = 0; p < profiles.length(); p++) {
            JSONObject profile = profiles.getJSONObject(p);
            String pid = profile.getString("id");
            for (JSONObject a : rows(profile)) {
                long app = AppointmentPlan.at(a); if (app <= now) continue;
                for (long due : AppointmentPlan.times(a)) {
                    String tok = AppointmentPlan.token(pid, a, due);
                    // Window example: start 09:00, now 09:05 posts a 09:00 reminder but skips one
                    // due at 08:50 (before start) or 09:10 (not yet due).
                    if (due < start || due > now || now - due > 15 * 60_000L ||
                            prefs.contains(tok)) continue;
                    String when = Instant.ofEpochMilli(app).atZone(AppointmentPlan.zone())
                            .format(DateTimeFormatter.ofPattern("dd/MM/yyyy 'à' HH:mm"));
                    String text = a.optString("doctor") + " · " + when + " (heure locale)";
                    if (!a.optString("place").isEmpty()) text += "\n" + a.optString("place");
                    // Anything other than exactly one hour before is the 9:00 reminder. A 10:00
                    // appointment's single 09:00 reminder gets the one-hour title.
                    String title = due == app - 3_600_000L ? "Rendez-vous dans une heure"
                            : "Votre rendez-vous aujourd’hui";
                    Intent open = new Intent(c, MainActivity.class).putExtra("profile", pid)
                            .putExtra("appointments", true)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The token's hash is both request code and notification id, so each reminder
                    // gets its own PendingIntent and notification slot.
                    PendingIntent pi = PendingIntent.getActivity(c, tok.hashCode(), open, PendingIntent.
                            FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification.Builder b = new Notification.Builder(c, CHANNEL)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setColor(0xFF075658).setContentTitle(profile.optString("name") +
                                    " · " + title).setContentText(text)
                            .setStyle(new Notification.BigTextStyle().bigText(text))
                            .setContentIntent(pi).setAutoCancel(true)
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .setPublicVersion(new Notification.Builder(c, CHANNEL)
                                    .setSmallIcon(R.drawable.ic_notification)
                                    .setContentTitle("SÉRÉVA").setContentText("Un rappel de rendez-vous vous attend").build());
                    // schedule reads this extra to tell still-valid reminders from stale ones.
                    Bundle extra = new Bundle(); extra.putString("appointment_token", tok);
                    b.addExtras(extra);
                    NotificationManager nm = c.getSystemService(NotificationManager.class);
                    // The token is saved only after notify succeeds. A SecurityException or
                    // disabled notifications leaves it unsaved, so a later run may still post it
                    // within the grace window.
                    if (nm.areNotificationsEnabled() && nm.getNotificationChannel(CHANNEL)
                            .getImportance() != NotificationManager.IMPORTANCE_NONE) try {
                        nm.notify(TAG, tok.hashCode(), b.build());
                        prefs.edit().putLong(tok, due).apply();
                    } catch (SecurityException ignored) { }
                }
            }
        }
    }
}
