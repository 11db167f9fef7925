/*
 * Plain JUnit tests, without Robolectric, of the pure rules: the next dose slot, appointment
 * reminder times, the window of due intakes, and the refusal messages of Store.validate. Local
 * date-times are turned into epoch milliseconds in the JVM's default zone, so the expectations
 * hold in any zone. The validation tests start each time from a fresh valid data set, break one
 * field of its first profile, and expect the exact French message.
 */
package fr.lantelio.sereva;

import static org.junit.Assert.*;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the reminders and the saving rest on. */
public class RulesTest {
    /**
     * Parses an ISO local date-time such as "2026-03-10T08:00" and returns its epoch milliseconds
     * in the default zone.
     */
    static long at(String local) { return LocalDateTime.parse(local).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }

    static long next(String after, String start, String end, Set<String> skipped) {
        return Schedule.next(at(after), ZoneId.systemDefault(), start, end, Set.of(1, 2, 3, 4, 5, 6, 7), "08:00", skipped, "t1@");
    }

    @Test public void scheduleStartsAtTheStartPassesSkippedSlotsAndStopsAtTheEnd() {
        // Asked on 03-01 at noon for a treatment that starts on 03-10, the first slot is 03-10 at
        // 08:00.
        assertEquals(at("2026-03-10T08:00"), next("2026-03-01T12:00", "2026-03-10", "", Set.of()));
        // The 03-10 08:00 slot is skipped, so the next one is 03-11 at 08:00.
        assertEquals(at("2026-03-11T08:00"), next("2026-03-10T07:00", "2026-03-01", "", Set.of("t1@" + at("2026-03-10T08:00"))));
        // Past 03-10's only slot, with the end on 03-10, no slot remains and -1 is returned.
        assertEquals(-1, next("2026-03-10T09:00", "2026-03-01", "2026-03-10", Set.of()));
    }

    @Test public void appointmentRemindersAtNineAndAnHourBefore() throws Exception {
        JSONObject early = new JSONObject().put("date", "2026-03-10").put("time", "08:30");
        // For 08:30 there is no 09:00 reminder, which would come after the appointment; only the
        // one an hour before, 07:30, is returned.
        assertEquals(List.of(at("2026-03-10T07:30")), List.copyOf(AppointmentPlan.times(early)));
        JSONObject late = new JSONObject().put("date", "2026-03-10").put("time", "14:00");
        // For 14:00 both reminders are expected, in order: 09:00 and 13:00.
        assertEquals(List.of(at("2026-03-10T09:00"), at("2026-03-10T13:00")), List.copyOf(AppointmentPlan.times(late)));
    }

    @Test public void dueWindowLooksBackSevenDaysAtMost() throws Exception {
        JSONObject profile = new JSONObject().put("intakes", new JSONArray()).put("treatments", new JSONArray()
                .put(new JSONObject().put("id", "t1").put("start", "2020-01-01").put("times", new JSONArray().put("08:00"))
                        .put("days", new JSONArray("[1,2,3,4,5,6,7]"))));
        List<Long> due = TreatmentGroups.dueWindow(profile, at("2026-02-01T00:00"), at("2026-03-10T12:00"));
        // Though the treatment starts in 2020, only the slots from 03-03 to 03-10 at 08:00 are
        // returned, 8 in all, counting seven days back by date.
        assertEquals(8, due.size());
        assertEquals(at("2026-03-03T08:00"), (long) due.get(0));
    }

    static JSONObject valid() throws Exception {
        JSONObject treatment = new JSONObject().put("id", "t1").put("name", "Doliprane").put("quantity", 1)
                .put("start", "2026-01-01").put("times", new JSONArray().put("08:00")).put("days", new JSONArray().put(1))
                .put("stock", new JSONObject().put("remaining", 10).put("reference", 20));
        JSONObject profile = new JSONObject().put("id", "p1").put("name", "Marie").put("height", 170)
                .put("pathologies", new JSONArray().put("Asthme")).put("treatments", new JSONArray().put(treatment))
                .put("bp", new JSONArray().put(new JSONObject().put("sys", 120).put("dia", 80).put("pulse", 70).put("at", 1)))
                .put("weights", new JSONArray().put(new JSONObject().put("kg", 70).put("at", 1))).put("intakes", new JSONArray())
                .put("appointments", new JSONArray().put(new JSONObject().put("id", "a1").put("date", "2026-03-10")
                        .put("time", "10:00").put("doctor", "Dr Martin").put("status", "confirmed")));
        return Store.empty().put("profiles", new JSONArray().put(profile));
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so it escapes the catch and the
     * test fails when validate accepts the change.
     */
    static void refused(String message, Consumer<JSONObject> change) throws Exception {
        JSONObject data = valid();
        change.accept(data.getJSONArray("profiles").optJSONObject(0));
        try { Store.validate(data); fail(message); }
        catch (Exception refusal) { assertEquals(message, refusal.getMessage()); }
    }

    static JSONObject first(JSONObject profile, String list) { return profile.optJSONArray(list).optJSONObject(0); }

    static void set(JSONObject object, String key, Object value) {
        // Wraps the checked JSONException, which a Consumer lambda cannot throw.
        try { object.put(key, value); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test public void validateRefusesEachBrokenRecord() throws Exception {
        Store.validate(valid());
        refused("Profil invalide", p -> set(p, "name", " "));
        // A height of 20 is refused, while 170 passes.
        refused("Taille invalide", p -> set(p, "height", 20));
        refused("Mode de traitement invalide", p -> set(p, "treatmentView", "liste"));
        // " asthme " counts as a duplicate of "Asthme" once spacing and case are set aside.
        refused("Pathologie invalide ou en double", p -> p.optJSONArray("pathologies").put(" asthme "));
        refused("Rendez-vous invalide", p -> set(first(p, "appointments"), "status", "peut-être"));
        refused("Traitement invalide", p -> set(first(p, "treatments"), "quantity", 0));
        refused("Stock invalide", p -> set(first(p, "treatments").optJSONObject("stock"), "reference", -1));
        // The end date falls before the start date, 2026-01-01.
        refused("Dates invalides", p -> set(first(p, "treatments"), "end", "2025-12-31"));
        refused("Horaires manquants", p -> set(first(p, "treatments"), "times", new JSONArray()));
        refused("Horaire en double", p -> first(p, "treatments").optJSONArray("times").put("08:00"));
        // Days are numbered 1 to 7, so 8 is refused.
        refused("Jour invalide", p -> first(p, "treatments").optJSONArray("days").put(8));
        // dia is raised to 120, equal to sys.
        refused("Relevé invalide", p -> set(first(p, "bp"), "dia", 120));
        refused("Poids invalide", p -> set(first(p, "weights"), "kg", 0));
    }
}
