/*
 * Robolectric tests that drive the reminder flow end to end. Fixtures put profiles in the store
 * and set the clock to 08:05, and intents for the 08:00 slot are fired through real
 * PendingIntents, with the main looper idled so their receivers run. Each test then checks the
 * posted notifications, the scheduled alarms, or what the receivers wrote back to the store. The
 * slot set in start and the default time zone put back in restore are the only state shared across
 * a test's steps.
 */
package fr.lantelio.sereva;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    final Application context = Fixtures.context();
    final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    /**
     * JUnit builds a new instance for each test, so this captures the zone before start runs, and
     * restore puts it back even if a test's clock changes it.
     */
    final TimeZone zone = TimeZone.getDefault();
    /**
     * Epoch milliseconds of today's 08:00, as bootRegistersTheAlarmsAgain shows by comparing slot
     * plus 86,400,000 with an alarm trigger.
     */
    long slot;

    /** Local time 08:05: the 08:00 intakes are due. */
    @Before public void start() {
        // Without this runtime permission, posting notifications could be refused, and every
        // posted() check would see nothing.
        shadowOf(context).grantPermissions("android.permission.POST_NOTIFICATIONS");
        Fixtures.clock(8, 5);
        slot = Fixtures.today("08:00");
    }

    @After public void restore() { TimeZone.setDefault(zone); }

    /** Hands the pending intent to Android, which runs its receiver. */
    static void send(PendingIntent pending) throws Exception {
        pending.send();
        // Under Robolectric's paused looper, the broadcast or activity start only runs when the
        // main looper is idled, so the assertions after send see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The 08:00 alarm, as AlarmManager fires it. */
    void due() throws Exception {
        // Only p1/t1 is named, yet tests expect every intake due at this slot across profiles to
        // be notified.
        send(Reminders.pending(context, Reminders.intent(context, "DUE", "p1", "t1", slot)));
    }

    /**
     * Cancelled notifications drop out of this list, which is why several tests expect it to
     * shrink to 0 after an action.
     */
    List<Notification> posted() { return shadowOf(notifications).getAllNotifications(); }

    PendingIntent action(Notification notification, String title) {
        for (Notification.Action action : notification.actions) if (title.equals(action.title.toString())) return action.actionIntent;
        // The missing title becomes the failure message, so a renamed action shows up plainly.
        throw new AssertionError(title);
    }

    List<String> titles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles;
    }

    /**
     * Reloads the store on each call, so reads see what the receivers just saved.
     */
    JSONObject profile(String id) throws Exception { return Store.profile(Store.load(context), id); }

    JSONObject grouped() throws Exception {
        // Both treatments are at 08:00 and carry "Tension" and " tension ", which differ in case
        // and spacing; dueNotifiesATreatmentOrItsWholeGroup expects them in a single group
        // notification.
        return Fixtures.profile("p2", "Paul", Fixtures.treatment("g1", "Amlor", "08:00", "Tension"),
                Fixtures.treatment("g2", "Kardegic", "08:00", " tension ")).put("treatmentView", "grouped");
    }

    List<ShadowAlarmManager.ScheduledAlarm> alarms(String action) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        // Alarms are told apart only by their saved intent's action, such as DUE, SNOOZE_DUE or
        // APPOINTMENT_DUE.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) found.add(alarm);
        return found;
    }

    @Test public void dueNotifiesATreatmentOrItsWholeGroup() throws Exception {
        Fixtures.store(Fixtures.profile("p1", "Marie", Fixtures.treatment("t1", "Doliprane", "08:00", "")), grouped());
        due();
        // Marie's single treatment gives one notification and Paul's two grouped ones give
        // another, so there are 2 in all.
        assertEquals(2, posted().size());
        Notification single = notifications.getActiveNotifications()[0].getNotification();
        Notification group = notifications.getActiveNotifications()[1].getNotification();
        // The order of active notifications is not relied on; the sereva_group extra tells which
        // one is the group, and the two are swapped if needed.
        if (single.extras.getBoolean("sereva_group")) { Notification other = single; single = group; group = other; }
        assertEquals(List.of("Pris", "+ 10 min", "Non pris"), titles(single));
        assertEquals(List.of("Tout pris", "+ 10 min", "Détails"), titles(group));
        String lines = group.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        assertTrue(lines.contains("Amlor") && lines.contains("Kardegic"));
    }

    @Test public void takenAndSkippedAreRecordedOnce() throws Exception {
        JSONObject stocked = Fixtures.treatment("t1", "Doliprane", "08:00", "")
                .put("stock", new JSONObject().put("remaining", 10).put("reference", 12));
        Fixtures.store(Fixtures.profile("p1", "Marie", stocked, Fixtures.treatment("t2", "Levothyrox", "08:00", "")));
        due();
        assertEquals(2, posted().size());
        // The notification is found by the id derived from profile, treatment and slot, not by its
        // position.
        Notification first = shadowOf(notifications).getNotification(Reminders.notificationId("p1", "t1", slot));
        PendingIntent taken = action(first, "Pris");
        send(taken);
        send(action(shadowOf(notifications).getNotification(Reminders.notificationId("p1", "t2", slot)), "Non pris"));
        send(taken);
        JSONObject profile = profile("p1");
        JSONArray intakes = profile.getJSONArray("intakes");
        assertEquals(2, intakes.length());
        assertEquals("taken", intakes.getJSONObject(0).getString("status"));
        assertEquals("Doliprane", intakes.getJSONObject(0).getString("treatmentName"));
        // The intake keeps the treatment's name and dosage as Fixtures built them, so later edits
        // to the treatment do not rewrite history.
        assertEquals("5 mg", intakes.getJSONObject(0).getString("dosage"));
        assertEquals("skipped", intakes.getJSONObject(1).getString("status"));
        assertEquals(0, intakes.getJSONObject(1).getDouble("stockDebited"), 0);
        assertEquals(9, profile.getJSONArray("treatments").getJSONObject(0).getJSONObject("stock").getDouble("remaining"), 0);
        // Both notifications go away once their intakes are recorded.
        assertEquals(0, posted().size());
    }

    @Test public void snoozeNotifiesAgainTenMinutesLater() throws Exception {
        Fixtures.store(Fixtures.profile("p1", "Marie", Fixtures.treatment("t1", "Doliprane", "08:00", "")));
        due();
        // Captured before the action, so the stored due must fall between before + 600,000 ms and
        // now + 600,000 ms, that is ten minutes after the tap.
        long before = System.currentTimeMillis();
        send(action(posted().get(0), "+ 10 min"));
        assertEquals(0, posted().size());
        JSONObject snooze = Store.load(context).getJSONArray("snoozes").getJSONObject(0);
        assertTrue(snooze.getLong("due") >= before + 600_000 && snooze.getLong("due") <= System.currentTimeMillis() + 600_000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms("SNOOZE_DUE").get(0);
        // The alarm must fire at exactly the stored due time.
        assertEquals(snooze.getLong("due"), alarm.getTriggerAtMs());
        send(alarm.operation);
        assertEquals(1, posted().size());
        // Firing the snooze alarm posts the reminder again and consumes the snooze entry.
        assertEquals(0, Store.load(context).getJSONArray("snoozes").length());
    }

    @Test public void groupSnoozeSnoozesTheUnrecordedMembers() throws Exception {
        Fixtures.store(grouped());
        send(Reminders.pending(context, Reminders.intent(context, "DUE", "p2", "g1", slot)));
        // g1 is recorded behind the notification's back, so the group snooze must store only g2,
        // the one member still open.
        Store.record(context, "p2", "g1", slot, "taken");
        send(action(posted().get(0), "+ 10 min"));
        JSONArray snoozes = Store.load(context).getJSONArray("snoozes");
        assertEquals(1, snoozes.length());
        assertEquals("g2", snoozes.getJSONObject(0).getString("treatment"));
    }

    @Test public void groupTakenRecordsEveryMemberUnlessTheGroupChanged() throws Exception {
        JSONObject data = Fixtures.store(grouped());
        send(Reminders.pending(context, Reminders.intent(context, "DUE", "p2", "g1", slot)));
        // The action is taken from the notification before the group's content changes, so it
        // stands for the old group.
        PendingIntent stale = action(posted().get(0), "Tout pris");
        data.getJSONArray("profiles").getJSONObject(0).getJSONArray("treatments").getJSONObject(0).put("dosage", "10 mg");
        Store.put(context, data);
        // After g1's dosage changes to 10 mg, the stale "Tout pris" records nothing and clears the
        // notification.
        send(stale);
        assertEquals(0, profile("p2").getJSONArray("intakes").length());
        assertEquals(0, posted().size());
        send(Reminders.pending(context, Reminders.intent(context, "DUE", "p2", "g1", slot)));
        // A fresh DUE rebuilds the notification, and its "Tout pris" records both members under
        // one shared batchId.
        send(action(posted().get(0), "Tout pris"));
        JSONArray intakes = profile("p2").getJSONArray("intakes");
        assertEquals(2, intakes.length());
        assertEquals(intakes.getJSONObject(0).getString("batchId"), intakes.getJSONObject(1).getString("batchId"));
    }

    @Test public void schedulingPrunesRecordedOrDeletedIntakes() throws Exception {
        JSONObject data = Fixtures.store(Fixtures.profile("p1", "Marie", Fixtures.treatment("t1", "Doliprane", "08:00", ""),
                Fixtures.treatment("t2", "Levothyrox", "08:00", "")));
        due();
        assertEquals(2, posted().size());
        Store.record(context, "p1", "t1", slot, "taken");
        // Rescheduling drops the notification of the intake recorded for t1, leaving 1; removing
        // t2 from the treatments then leaves 0.
        Reminders.scheduleAll(context);
        assertEquals(1, posted().size());
        data = Store.load(context);
        data.getJSONArray("profiles").getJSONObject(0).getJSONArray("treatments").remove(1);
        Store.put(context, data);
        Reminders.scheduleAll(context);
        assertEquals(0, posted().size());
    }

    @Test public void bootRegistersTheAlarmsAgain() throws Exception {
        Fixtures.store(Fixtures.profile("p1", "Marie", Fixtures.treatment("t1", "Doliprane", "08:00", "")));
        assertEquals(0, alarms("DUE").size());
        // No alarm exists until the boot broadcast is handled.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // At 08:05 today's 08:00 has passed, so the next DUE alarm is tomorrow's 08:00, slot +
        // 86,400,000.
        assertEquals(slot + 86_400_000L, alarms("DUE").get(0).getTriggerAtMs());
    }

    @Test public void appointmentRemindsAtNineOnTheDay() throws Exception {
        Fixtures.clock(9, 5);
        String today = java.time.LocalDate.now().toString(), tomorrow = java.time.LocalDate.now().plusDays(1).toString();
        JSONObject profile = Fixtures.profile("p1", "Marie");
        profile.getJSONArray("appointments").put(new JSONObject().put("id", "a1").put("date", tomorrow)
                .put("time", "10:00").put("doctor", "Dr Martin").put("status", "confirmed"));
        Fixtures.store(profile);
        Reminders.scheduleAll(context);
        // At 09:05, the reminder for tomorrow's 10:00 appointment is set for 09:00 tomorrow, that
        // is today's 09:00 + 86,400,000 ms.
        assertEquals(Fixtures.today("09:00") + 86_400_000L, alarms("APPOINTMENT_DUE").get(0).getTriggerAtMs());
        JSONObject data = Store.load(context);
        data.getJSONArray("profiles").getJSONObject(0).getJSONArray("appointments")
                .put(new JSONObject().put("id", "a2").put("date", today).put("time", "11:00").put("doctor", "Dr Morel").put("status", "confirmed"))
                .put(new JSONObject().put("id", "a3").put("date", today).put("time", "10:30").put("doctor", "Dr Petit").put("status", "cancelled"));
        Store.put(context, data);
        Reminders.scheduleAll(context);
        send(alarms("APPOINTMENT_DUE").get(0).operation);
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        // The title names the profile and says the appointment is today.
        assertEquals("Marie · Votre rendez-vous aujourd’hui", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("p1", open.getStringExtra("profile"));
        // Tapping opens MainActivity on p1's appointments list.
        assertTrue(open.getBooleanExtra("appointments", false));
    }

    @Test public void renewalIsNoticedOncePerCycleUntilAnAppointmentIsTaken() throws Exception {
        // stock is the very object stored inside data, so the later puts on it reach the store
        // through Store.put(context, data).
        JSONObject stock = new JSONObject().put("remaining", 10).put("reference", 20).put("cycle", "c1");
        JSONObject data = Fixtures.store(Fixtures.profile("p1", "Marie", Fixtures.treatment("t1", "Doliprane", "08:00", "").put("stock", stock)));
        Reminders.scheduleAll(context);
        assertEquals("SÉRÉVA · Renouvellement d’ordonnance", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        notifications.cancelAll();
        Reminders.scheduleAll(context);
        // The renewal notice for cycle c1 is posted only once, even after the notifications are
        // cleared and scheduling runs again.
        assertEquals(0, posted().size());
        // stock.put returns stock itself, so this both changes the cycle to c2 and keeps the same
        // object in data, which makes the notice due again.
        data.getJSONArray("profiles").getJSONObject(0).getJSONArray("treatments").getJSONObject(0).put("stock", stock.put("cycle", "c2"));
        Store.put(context, data);
        Reminders.scheduleAll(context);
        assertEquals(1, posted().size());
        stock.put("appointmentTaken", true);
        Store.put(context, data);
        Reminders.scheduleAll(context);
        // Once appointmentTaken is set, no renewal notice is posted.
        assertEquals(0, posted().size());
    }
}
