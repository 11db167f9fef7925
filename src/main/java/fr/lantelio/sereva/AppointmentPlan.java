/*
 * Turns a profile's appointment entries into confirmed, deduplicated rows, and works out when each
 * one should be reminded. Dates and times are read in the device's default zone. at returns 0 on
 * any parse failure, and both confirmed and times treat that 0 as invalid. key and token combine
 * date, time and normalized doctor, so the same appointment typed with different accents, case or
 * spacing matches.
 */
package fr.lantelio.sereva;

import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppointmentPlan {
    static ZoneId zone() {
        return ZoneId.systemDefault();
    }

    /**
     * Decomposes to NFD and drops the combining marks, then lowercases with the ROOT locale, trims
     * and collapses whitespace runs; for example "  Dr.  Médecin " becomes "dr. medecin".
     */
    static String norm(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim()
                .replaceAll("\\s+", " ");
    }

    static String key(JSONObject a) {
        return a.optString("date") + "|" + a.optString("time") + "|" +
                norm(a.optString("doctor"));
    }

    /**
     * Expects ISO values such as "2024-05-10" and "14:30"; a missing key or bad format gives 0,
     * not an exception.
     */
    static long at(JSONObject a) {
        try {
            return LocalDate.parse(a.getString("date"))
                    .atTime(LocalTime.parse(a.getString("time"))).atZone(zone()).toInstant().toEpochMilli();
        } catch (Exception e) { return 0; }
    }

    static List<JSONObject> confirmed(JSONObject profile) {
        // Keyed by date, time and normalized doctor so duplicates collapse to the last entry
        LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
        JSONArray src = profile.optJSONArray("appointments");
        if (src != null) for (int i = 0; i < src.length(); i++) {
            JSONObject a = src.optJSONObject(i);
            // A missing status counts as confirmed, so only entries with some other explicit
            // status are dropped.
            if (a != null && "confirmed".equals(a.optString("status", "confirmed")) &&
                    at(a) > 0) rows.put(key(a), a);
        }
        return new ArrayList<>(rows.values());
    }

    static SortedSet<Long> times(JSONObject a) {
        // Reminders at 9:00 on the appointment day (if still before it) and one hour before
        TreeSet<Long> times = new TreeSet<>();
        long t = at(a); if (t <= 0) return times;
        long day = Instant.ofEpochMilli(t).atZone(zone()).toLocalDate()
                .atTime(9, 0).atZone(zone()).toInstant().toEpochMilli();
        // An appointment at 08:30 gets only the 07:30 reminder. At 10:00, both instants are 09:00
        // and the TreeSet keeps one.
        if (day < t) times.add(day);
        times.add(t - 3_600_000L);
        return times;
    }

    static String token(String scope, JSONObject a, long due) {
        return scope + "|" + key(a) + "|" + due;
    }
}
