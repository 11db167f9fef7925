/*
 * Turns broadcasts from reminder alarms and notification buttons into stored-data changes or new
 * notifications, choosing the work by the intent action. Taken or skipped answers go to Store.
 * Snooze requests and due alarms go to Reminders. Group actions act on every member listed in the
 * intent. Whatever happens, the receiver then rebuilds all alarms.
 */
package fr.lantelio.sereva;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/** Broadcast receiver that converts reminder alarms and notification actions into work. */
public class ReminderReceiver extends BroadcastReceiver {
    /**
     * Every action runs under Store.LOCK. The finally block reschedules all alarms whether or not
     * the action failed, so registered alarms always follow the latest stored data. A failure is
     * saved as the "error" preference after that pass, which clears earlier errors, and is not
     * rethrown.
     */
    @Override public void onReceive(Context context, Intent intent) {
        String error = null;
        try {
            synchronized (Store.LOCK) {
            String profileId = intent.getStringExtra("profile");
            String treatmentId = intent.getStringExtra("treatment");
            String action = intent.getAction();
            // A missing "scheduled" extra reads as 0.
            long scheduled = intent.getLongExtra("scheduled", 0);
            if ("APPOINTMENT_DUE".equals(action)) {
                AppointmentReminders.fire(context, intent.getLongExtra("due", 0));
            } else if ("GROUP_TAKEN".equals(action) || "GROUP_SNOOZE".equals(action)) {
                String groupKey = intent.getStringExtra("groupKey");
                java.util.ArrayList<String> ids = intent.getStringArrayListExtra("members");
                // A group action without a group key changes nothing; only the rescheduling in the
                // finally block runs.
                if (groupKey != null) {
                    if ("GROUP_TAKEN".equals(action)) Store.recordGroup(context, profileId, groupKey, scheduled, ids, intent.getStringExtra("scope"));
                    else Reminders.snoozeGroup(context, profileId, groupKey, scheduled, ids, intent.getStringExtra("scope"));
                    // Uses the same id formula as notifyGroup, so the group notification whose
                    // button was pressed is the one removed.
                    context.getSystemService(NotificationManager.class).cancel(Reminders.groupNotificationId(profileId, groupKey, scheduled));
                }
            } else if ("TAKEN".equals(action) || "SKIPPED".equals(action)) {
                Store.record(context, profileId, treatmentId, scheduled, "TAKEN".equals(action) ? "taken" : "skipped");
            }
            else if ("SNOOZE".equals(action)) Reminders.snooze(context, profileId, treatmentId, scheduled);
            else {
                // The fired snooze is dropped from the stored list first, so the scheduleAll pass
                // in the finally block does not register it again.
                if ("SNOOZE_DUE".equals(action)) {
                    JSONObject data = Store.load(context);
                    JSONArray current = data.optJSONArray("snoozes");
                    JSONArray next = new JSONArray();
                    if (current != null) for (int i = 0; i < current.length(); i++) {
                        JSONObject item = current.getJSONObject(i);
                        // Keeps every entry except the one whose profile, treatment and scheduled
                        // time all match this intent.
                        if (!profileId.equals(item.optString("profile"))
                                || !treatmentId.equals(item.optString("treatment"))
                                || scheduled != item.optLong("scheduled")) next.put(item);
                    }
                    data.put("snoozes", next);
                    Store.put(context, data);
                }
                // DUE posts every intake due from the alarm's scheduled time up to now, not only
                // the named treatment. Every other unmatched action, SNOOZE_DUE included, posts
                // the single intake named by the extras.
                if ("DUE".equals(action)) Reminders.notifyWindow(context, scheduled, System.currentTimeMillis());
                else Reminders.notify(context, profileId, treatmentId, scheduled);
            }
            // These three actions come from the single-intake buttons, so that notification is
            // removed by the id notify gave it.
            if ("TAKEN".equals(action) || "SKIPPED".equals(action) || "SNOOZE".equals(action))
                context.getSystemService(NotificationManager.class).cancel(Reminders.notificationId(profileId, treatmentId, scheduled));
            }
        } catch (Exception exception) {
            error = "Erreur de rappel : " + exception.getMessage();
        } finally { Reminders.scheduleAll(context); }
        if (error != null) context.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit()
                    .putString("error", error).apply();
    }
}
