/*
 * Keeps the device's reminder alarms and notifications in line with the JSON data that Store
 * loads. scheduleAll rebuilds everything in one pass. It cancels the alarms recorded in the
 * "alarms" preferences and removes notifications that no longer apply. It then registers a DUE
 * alarm for each active treatment time, a SNOOZE_DUE alarm for each stored snooze, and the
 * appointment alarms, and records the new intents so the next pass can cancel them. Alarms and
 * notification buttons send intents to ReminderReceiver, which calls back into notifyWindow,
 * notify, snooze and snoozeGroup. Notification ids and intent URIs are built from the profile, the
 * treatment or group key, and the scheduled time, so one intake always maps to the same
 * notification and PendingIntent.
 */
package fr.lantelio.sereva;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Schedules reminder alarms and posts treatment notifications; actions mutate only the intakes they name. */
public final class Reminders {
    /**
     * Channel id shared by single and group notifications. Android keeps a channel's importance
     * once it has been created, so creating it again with this id does not change that setting.
     */
    static final String CHANNEL = "traitements_v1";
    /**
     * Creating a channel that already exists only updates its name and description, so this runs
     * before every post without side effects.
     */
    static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "Rappels de traitements", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Horaires de prise pour tous les profils SÉRÉVA");
        channel.enableVibration(true);
        // On a secured lock screen only the public version set in notify and notifyGroup is shown.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    static Intent intent(Context context, String action, String profile, String treatment, long scheduled) {
        return new Intent(context, ReminderReceiver.class).setAction(action)
                .setData(Uri.parse("sereva://" + action + "/" + profile + "/" + treatment + "/" + scheduled))
                .putExtra("profile", profile).putExtra("treatment", treatment).putExtra("scheduled", scheduled);
    }
    /**
     * The request code is always 0; distinct PendingIntents come only from the intent's action and
     * data. The same call both creates tokens and looks them up for cancelling.
     */
    static PendingIntent pending(Context context, Intent intent) {
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /** Cancels every previously registered alarm and registers the current reminder list. */
    static void scheduleAll(Context context) {
        // Holding the lock keeps a receiver action from changing the data while alarms are rebuilt
        // from it.
        synchronized (Store.LOCK) {
        try {
            channel(context);
            AlarmManager manager = context.getSystemService(AlarmManager.class);
            // Intents from the previous pass are stored as URI strings. parseUri rebuilds an equal
            // intent, so pending() returns the matching PendingIntent for cancelling.
            JSONArray old = new JSONArray(context.getSharedPreferences("alarms", Context.MODE_PRIVATE).getString("intents", "[]"));
            for (int i = 0; i < old.length(); i++) {
                Intent intent = Intent.parseUri(old.getString(i), Intent.URI_INTENT_SCHEME);
                PendingIntent pending = pending(context, intent);
                // Cancels both the alarm and the PendingIntent token itself.
                manager.cancel(pending); pending.cancel();
            }
            JSONObject data = Store.load(context);
            Stock.renewals(context, data);
            JSONArray profiles = data.getJSONArray("profiles");
            JSONArray encoded = new JSONArray();
            long now = System.currentTimeMillis();
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            // Sweeps posted notifications. Those without a "sereva_profile" extra are left alone.
            for (StatusBarNotification active : notifications.getActiveNotifications()) {
                android.os.Bundle extras = active.getNotification().extras;
                String profile = extras.getString("sereva_profile");
                String treatment = extras.getString("sereva_treatment");
                if (profile == null) continue;
                JSONObject activeProfile = Store.profile(data, profile);
                long scheduled = extras.getLong("sereva_scheduled");
                // A group notification is removed when its member snapshot or scope signature no
                // longer matches the stored data, or when every member is already done.
                if (extras.getBoolean("sereva_group")) {
                    java.util.List<String> ids = extras.getStringArrayList("sereva_members");
                    boolean snapshotMatches = activeProfile != null && TreatmentGroups.validSnapshot(activeProfile,
                            extras.getString("sereva_group_key", ""), scheduled, ids);
                    boolean scopeMatches = snapshotMatches && extras.getString("sereva_scope", "").equals(
                            TreatmentGroups.signature(activeProfile, extras.getString("sereva_group_key", ""),
                                    scheduled, ids));
                    boolean resolved = scopeMatches;
                    // resolved starts from scopeMatches and is ANDed with each member's done
                    // state, so it stays true only if the scope matches and all members are done.
                    if (resolved) for (String id : ids) resolved &= Store.done(activeProfile, id, scheduled);
                    if (!scopeMatches || resolved) notifications.cancel(active.getId());
                } else {
                    JSONObject activeTreatment = activeProfile == null ? null
                            : Store.find(activeProfile.getJSONArray("treatments"), treatment);
                    // A single notification is removed when its treatment is gone, inactive or
                    // done. It is also removed when its profile is grouped and the treatment has a
                    // non-empty pathology key, because that intake then belongs to a group
                    // notification.
                    if (activeTreatment == null || !activeTreatment.optBoolean("active", true)
                            || Store.done(activeProfile, treatment, scheduled)
                            || (TreatmentGroups.grouped(activeProfile)
                            && !TreatmentGroups.key(activeTreatment.optString("pathology")).isEmpty()))
                        notifications.cancel(active.getId());
                }
            }
            for (int p = 0; p < profiles.length(); p++) {
                JSONObject profile = profiles.getJSONObject(p);
                JSONArray treatments = profile.getJSONArray("treatments");
                // Keys of recorded intakes, passed to Schedule.next together with the treatment's
                // "id@" prefix.
                Set<String> intakes = new HashSet<>();
                JSONArray storedIntakes = profile.getJSONArray("intakes");
                for (int i = 0; i < storedIntakes.length(); i++) intakes.add(storedIntakes.getJSONObject(i).optString("key"));
                for (int t = 0; t < treatments.length(); t++) {
                    JSONObject treatment = treatments.getJSONObject(t);
                    // A treatment without an "active" flag counts as active.
                    if (!treatment.optBoolean("active", true)) continue;
                    Set<Integer> days = new HashSet<>();
                    JSONArray storedDays = treatment.getJSONArray("days");
                    for (int i = 0; i < storedDays.length(); i++) days.add(storedDays.getInt(i));
                    JSONArray times = treatment.getJSONArray("times");
                    for (int i = 0; i < times.length(); i++) {
                        long due = Schedule.next(now, ZoneId.systemDefault(),
                                treatment.getString("start"), treatment.optString("end"), days,
                                times.getString(i), intakes,
                                treatment.getString("id") + "@");
                        // A result of zero or below means Schedule.next found no upcoming time, so
                        // no alarm is set.
                        if (due <= 0) continue;
                        Intent intent = intent(context, "DUE", profile.getString("id"),
                                treatment.getString("id"), due);
                        register(context, manager, intent, due, encoded);
                    }
                }
            }
            // Snoozes whose profile or treatment is missing, whose treatment is inactive, or whose
            // intake is done get no alarm. They are not removed from the stored list here.
            JSONArray snoozes = data.optJSONArray("snoozes");
            if (snoozes != null) for (int i = 0; i < snoozes.length(); i++) {
                JSONObject item = snoozes.getJSONObject(i);
                JSONObject snoozedProfile = Store.profile(data, item.optString("profile"));
                if (snoozedProfile == null) continue;
                JSONObject snoozedTreatment = Store.find(snoozedProfile.getJSONArray("treatments"), item.optString("treatment"));
                if (snoozedTreatment == null || !snoozedTreatment.optBoolean("active", true)) continue;
                if (Store.done(snoozedProfile, snoozedTreatment.optString("id"), item.optLong("scheduled"))) continue;
                Intent snooze = intent(context, "SNOOZE_DUE", item.getString("profile"),
                        item.getString("treatment"), item.getLong("scheduled"));
                // A snooze due in the past fires 1500 ms from now instead. For example, due = now
                // − 60000 becomes now + 1500.
                register(context, manager, snooze, Math.max(now + 1500, item.getLong("due")), encoded);
            }
            AppointmentReminders.schedule(context, data, manager, encoded, now);
            // This list is what the next pass cancels. The error is cleared only after the whole
            // pass has succeeded.
            context.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit()
                    .putString("intents", encoded.toString()).apply();
            context.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit().remove("error").apply();
        } catch (Exception exception) {
            // Any failure is stored as the "error" preference rather than thrown, so callers such
            // as the receiver's finally block do not fail.
            context.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit()
                    .putString("error", "Les rappels n’ont pas pu être programmés : " + exception.getMessage()).apply();
        }
        }
    }
    /**
     * Sets an exact alarm before API 31 or when the exact-alarm permission is granted. Both
     * variants fire in Doze with RTC_WAKEUP.
     */
    static void register(Context context, AlarmManager manager, Intent intent, long due, JSONArray encoded) {
        PendingIntent pending = pending(context, intent);
        if (Build.VERSION.SDK_INT < 31 || manager.canScheduleExactAlarms())
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pending);
        // Without the exact-alarm permission, fall back to an inexact alarm.
        else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pending);
        // Records the intent so the next scheduleAll can rebuild it and cancel the alarm.
        encoded.put(intent.toUri(Intent.URI_INTENT_SCHEME));
    }

    /**
     * String.hashCode of "profile/treatment/scheduled". The same intake always yields the same id,
     * so posting again replaces the notification and cancel finds it.
     */
    static int notificationId(String profile, String treatment, long scheduled) {
        return (profile + "/" + treatment + "/" + scheduled).hashCode();
    }

    /**
     * Posts the reminders for every time that TreatmentGroups.dueWindow returns between from and
     * to, for each profile, and skips intakes already done. Throws on malformed data, which the
     * receiver stores as its error.
     */
    static void notifyWindow(Context context, long from, long to) throws Exception {
        JSONObject data = Store.load(context);
        JSONArray profiles = data.getJSONArray("profiles");
        for (int p = 0; p < profiles.length(); p++) {
            JSONObject profile = profiles.getJSONObject(p);
            for (long due : TreatmentGroups.dueWindow(profile, from, to)) {
                Set<String> seen = new HashSet<>();
                for (JSONObject treatment : TreatmentGroups.scheduledAll(profile, null, due)) {
                    String id = treatment.getString("id");
                    String key = TreatmentGroups.key(treatment.optString("pathology"));
                    if (Store.done(profile, id, due)) continue;
                    boolean grouped = TreatmentGroups.grouped(profile) && !key.isEmpty();
                    // Collapses a pathology group to one call per due time. For example, two
                    // undone treatments with key "k" in a grouped profile: the first adds "g:k"
                    // and is posted, and the second finds the key already present and is skipped.
                    // notify then builds the group notification.
                    if (seen.add(grouped ? "g:" + key : "t:" + id))
                        notify(context, profile.getString("id"), id, due);
                }
            }
        }
    }

    static void notify(Context context, String profileId, String treatmentId, long scheduled)
            throws Exception {
        // Reloads the data, so this works from ids alone. Returns without posting when the profile
        // or treatment is missing, inactive or already done.
        JSONObject profileRecord = Store.profile(Store.load(context), profileId);
        if (profileRecord == null) return;
        JSONObject treatment = Store.find(profileRecord.getJSONArray("treatments"), treatmentId);
        if (treatment == null || !treatment.optBoolean("active", true) || Store.done(profileRecord, treatmentId, scheduled)) return;
        String key = TreatmentGroups.key(treatment.optString("pathology"));
        // In a grouped profile, a non-empty pending list is shown as one group notification
        // instead. An empty list falls through to a single notification.
        if (TreatmentGroups.grouped(profileRecord) && !key.isEmpty()) {
            java.util.List<JSONObject> ready = TreatmentGroups.pending(profileRecord, key, scheduled);
            if (!ready.isEmpty()) {
                notifyGroup(context, profileRecord, key, scheduled, ready);
                return;
            }
        }
        channel(context);
        Intent open = new Intent(context, MainActivity.class).putExtra("profile", profileId)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The MainActivity intent carries no data URI, so the request code, set to the
        // notification id, is what keeps each notification's PendingIntent separate.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                notificationId(profileId, treatmentId, scheduled), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String body = treatment.optString("name") + " · " + treatment.optString("dosage")
                + " · " + treatment.optString("quantity") + " " + treatment.optString("unit");
        // LocalTime.toString gives, for example, "08:30", with seconds only when they are not
        // zero.
        String time = java.time.Instant.ofEpochMilli(scheduled).atZone(ZoneId.systemDefault()).toLocalTime().toString();
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification).setColor(0xFF075658)
                .setContentTitle(profileRecord.getString("name") + " · Rappel de traitement")
                .setContentText(body).setStyle(new Notification.BigTextStyle()
                        .bigText(body + "\nPrise prévue à " + time))
                .setContentIntent(contentIntent).setAutoCancel(true).setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(new Notification.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.ic_notification).setContentTitle("SÉRÉVA")
                        .setContentText("Un rappel de traitement vous attend").build());
        // These extras are read back by the sweep in scheduleAll to decide whether the
        // notification still applies.
        android.os.Bundle metadata = new android.os.Bundle();
        metadata.putString("sereva_profile", profileId); metadata.putString("sereva_treatment", treatmentId);
        metadata.putLong("sereva_scheduled", scheduled); builder.addExtras(metadata);
        // Each button sends its own broadcast to ReminderReceiver with the TAKEN, SNOOZE or
        // SKIPPED action and this intake's extras.
        builder.addAction(new Notification.Action.Builder(null, "Pris", pending(context,
                intent(context, "TAKEN", profileId, treatmentId, scheduled))).build());
        builder.addAction(new Notification.Action.Builder(null, "+ 10 min", pending(context,
                intent(context, "SNOOZE", profileId, treatmentId, scheduled))).build());
        builder.addAction(new Notification.Action.Builder(null, "Non pris", pending(context,
                intent(context, "SKIPPED", profileId, treatmentId, scheduled))).build());
        context.getSystemService(NotificationManager.class)
                .notify(notificationId(profileId, treatmentId, scheduled), builder.build());
    }

    /** Replaces any earlier snooze for the same intake with one due in ten minutes. */
    static void snooze(Context context, String profileId, String treatmentId, long scheduled)
            throws Exception {
        synchronized (Store.LOCK) {
        JSONObject data = Store.load(context);
        JSONObject profile = Store.profile(data, profileId);
        // Nothing is stored when the profile is gone or the intake is already done.
        if (profile == null || Store.done(profile, treatmentId, scheduled)) return;
        JSONArray old = data.optJSONArray("snoozes");
        JSONArray next = new JSONArray();
        if (old != null) for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.getJSONObject(i);
            if (!profileId.equals(item.optString("profile"))
                    || !treatmentId.equals(item.optString("treatment"))
                    || scheduled != item.optLong("scheduled")) next.put(item);
        }
        // Due ten minutes (600000 ms) from now. The alarm itself is registered by the next
        // scheduleAll, which the receiver runs in its finally block.
        next.put(new JSONObject().put("profile", profileId).put("treatment", treatmentId)
                .put("scheduled", scheduled).put("due", System.currentTimeMillis() + 10 * 60_000L));
        data.put("snoozes", next);
        Store.put(context, data);
        }
    }

    /**
     * Adds the "group:" prefix to the key. For example, profile p, key k and scheduled 3600000
     * hash the string "p/group:k/3600000".
     */
    static int groupNotificationId(String profileId, String groupKey, long scheduled) {
        return notificationId(profileId, "group:" + groupKey, scheduled);
    }

    /**
     * The data URI distinguishes PendingIntents per action, profile, group and time. Uri.Builder
     * encodes each path segment. The member list and scope travel only as extras.
     */
    static Intent groupIntent(Context context, String action, String profile, String group,
                              long scheduled, java.util.ArrayList<String> ids, String scope) {
        Uri data = new Uri.Builder().scheme("sereva").authority(action)
                .appendPath(profile).appendPath(group).appendPath(String.valueOf(scheduled)).build();
        return new Intent(context, ReminderReceiver.class).setAction(action).setData(data)
                .putExtra("profile", profile).putExtra("groupKey", group).putExtra("scheduled", scheduled)
                .putStringArrayListExtra("members", ids).putExtra("scope", scope);
    }

    static void notifyGroup(Context context, JSONObject profileRecord, String group, long scheduled,
                             java.util.List<JSONObject> ready) throws Exception {
        channel(context);
        // Builds one text line per ready member and records their ids. The ids form the snapshot
        // that the buttons and the scheduleAll sweep later check against the stored data.
        String profileId = profileRecord.getString("id");
        String pathology = TreatmentGroups.label(profileRecord, group);
        // Formats with a 24-hour clock, for example "08:05".
        String time = java.time.Instant.ofEpochMilli(scheduled).atZone(ZoneId.systemDefault())
                .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"));
        java.util.ArrayList<String> ids = new java.util.ArrayList<>();
        StringBuilder lines = new StringBuilder();
        for (JSONObject item : ready) { ids.add(item.getString("id"));
            if (lines.length() > 0) lines.append("\n");
            lines.append(item.optString("name")).append(" · ").append(item.optString("dosage"))
                    .append(" · ").append(item.optString("quantity")).append(" ").append(item.optString("unit")); }
        Intent open = new Intent(context, MainActivity.class).putExtra("profile", profileId)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                groupNotificationId(profileId, group, scheduled), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification).setColor(0xFF075658)
                .setContentTitle(profileRecord.getString("name") + " · " + pathology)
                .setContentText(ready.size() + " médicament(s) · " + time)
                .setStyle(new Notification.BigTextStyle().bigText(lines.toString()))
                .setSubText("Traitement groupé · " + time).setContentIntent(contentIntent)
                .setAutoCancel(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(new Notification.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.ic_notification).setContentTitle("SÉRÉVA")
                        .setContentText("Un rappel de traitement vous attend").build());
        // The signature of this group at this time over these ids. snoozeGroup and the sweep
        // compare it with a fresh one to detect that the group has changed.
        String scope = TreatmentGroups.signature(profileRecord, group, scheduled, ids);
        android.os.Bundle metadata = new android.os.Bundle();
        metadata.putString("sereva_scope", scope); metadata.putBoolean("sereva_group", true);
        metadata.putString("sereva_profile", profileId); metadata.putString("sereva_group_key", group);
        metadata.putStringArrayList("sereva_members", ids); metadata.putLong("sereva_scheduled", scheduled);
        builder.addExtras(metadata);
        builder.addAction(new Notification.Action.Builder(null, "Tout pris", pending(context,
                groupIntent(context, "GROUP_TAKEN", profileId, group, scheduled, ids, scope))).build());
        builder.addAction(new Notification.Action.Builder(null, "+ 10 min", pending(context,
                groupIntent(context, "GROUP_SNOOZE", profileId, group, scheduled, ids, scope))).build());
        // Details reuses the content intent, so it opens the app without sending a broadcast.
        builder.addAction(new Notification.Action.Builder(null, "Détails", contentIntent).build());
        context.getSystemService(NotificationManager.class)
                .notify(groupNotificationId(profileId, group, scheduled), builder.build());
    }

    static void snoozeGroup(Context context, String profileId, String group, long scheduled,
                             java.util.List<String> ids, String scope) throws Exception {
        synchronized (Store.LOCK) {
            JSONObject data = Store.load(context); JSONObject profile = Store.profile(data, profileId);
            // Does nothing when the scope is missing, differs from the current signature, or the
            // snapshot is no longer valid, because then the notification's membership is out of
            // date.
            if (profile == null || scope == null || !scope.equals(TreatmentGroups.signature(profile, group, scheduled, ids))
                    || !TreatmentGroups.validSnapshot(profile, group, scheduled, ids)) return;
            JSONArray old = data.optJSONArray("snoozes"); JSONArray next = new JSONArray();
            if (old != null)
                for (int i = 0; i < old.length(); i++) { JSONObject item = old.getJSONObject(i);
                    // Drops any earlier snooze for a listed member at the same scheduled time, so
                    // each member keeps at most one entry.
                    if (!profileId.equals(item.optString("profile")) || scheduled != item.optLong("scheduled")
                            || !ids.contains(item.optString("treatment"))) next.put(item); }
            long due = System.currentTimeMillis() + 10 * 60_000L;
            // Adds one entry per member not yet done, all sharing one due time, so their
            // SNOOZE_DUE alarms are set for the same moment.
            for (String id : ids) if (!Store.done(profile, id, scheduled))
                next.put(new JSONObject().put("profile", profileId).put("treatment", id)
                        .put("scheduled", scheduled).put("due", due));
            data.put("snoozes", next); Store.put(context, data); }
    }
}
