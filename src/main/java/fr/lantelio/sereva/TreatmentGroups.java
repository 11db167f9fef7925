/*
 * Finds which treatments of a profile are due at a given moment, grouped by a normalised pathology
 * key, and records a whole group as taken in one step. A slot is a calendar day plus one of a
 * treatment's "times", turned into epoch milliseconds in the system time zone. A candidate time
 * matches only when it equals such a slot exactly. The grouped flow goes from scheduled to
 * validSnapshot, then to signature, and finally to appendSnapshot and append. Store.recordGroup
 * calls appendSnapshot under its lock. dueWindow lists the recent slots that have no intake.
 */
package fr.lantelio.sereva;

import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TreatmentGroups {
    /**
     * Applies NFKC, trims, collapses whitespace runs and lowercases, so "  Hyper   Tension "
     * becomes "hyper tension". A null input gives "".
     */
    static String key(String raw) { return Normalizer.normalize(raw == null ? "" : raw, Normalizer.Form.NFKC).trim().replaceAll("\\s+", " ").toLowerCase(Locale.FRANCE); }
    /**
     * Grouped is the default; any "treatmentView" other than "individual" counts as grouped.
     */
    static boolean grouped(JSONObject p) { return !"individual".equals(p.optString("treatmentView", "grouped")); }
    /**
     * Returns the first declared pathology, then the first treatment pathology, whose key matches,
     * trimmed but with its own spelling. When neither matches, it returns the key itself.
     */
    static String label(JSONObject p, String k) {
        JSONArray declared = p.optJSONArray("pathologies");
        if (declared != null) for (int i = 0; i < declared.length(); i++) if (k.equals(key(declared.optString(i)))) return declared.optString(i).trim();
        JSONArray values = p.optJSONArray("treatments");
        for (int i = 0; i < values.length(); i++) if (k.equals(key(values.optJSONObject(i).optString("pathology")))) return values.optJSONObject(i).optString("pathology").trim();
        return k;
    }
    /**
     * An empty key gives no treatments. scheduledAll called with a null key matches every
     * pathology.
     */
    static List<JSONObject> scheduled(JSONObject p, String key, long t) throws JSONException { return key.isEmpty() ? new ArrayList<>() : scheduledAll(p, key, t); }
    static List<JSONObject> scheduledAll(JSONObject p, String key, long t) throws JSONException {
        ArrayList<JSONObject> out = new ArrayList<>();
        ZonedDateTime scheduledAt = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault());
        String day = scheduledAt.toLocalDate().toString();
        int weekday = scheduledAt.getDayOfWeek().getValue();
        JSONArray treatments = p.getJSONArray("treatments");
        for (int i = 0; i < treatments.length(); i++) { JSONObject treatment = treatments.getJSONObject(i);
            // ISO dates such as start, end and day sort as strings, so compareTo gives date order.
            // A treatment without "active" counts as active.
            if ((key != null && !key.equals(key(treatment.optString("pathology")))) || !treatment.optBoolean("active", true) || day.compareTo(treatment.optString("start")) < 0 || (!treatment.optString("end").isEmpty() && day.compareTo(treatment.optString("end")) > 0)) continue;
            JSONArray scheduledDays = treatment.getJSONArray("days"), times = treatment.getJSONArray("times"); boolean selectedDay=false, selectedTime=false;
            for (int j = 0; j < scheduledDays.length(); j++) if (scheduledDays.getInt(j) == weekday) selectedDay = true;
            // The match is exact to the millisecond: with times ["08:00"], only the epoch of that
            // day at 08:00:00.000 in the system zone matches.
            for (int j = 0; j < times.length(); j++) if (scheduledAt.toLocalDate().atTime(LocalTime.parse(times.getString(j))).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() == t) selectedTime = true;
            if (selectedDay && selectedTime) out.add(treatment); }
        return out;
    }
    // Unrecorded slots between oldestDue and now, over seven days at most, sorted and without duplicates
    static List<Long> dueWindow(JSONObject profile, long oldestDue, long now) throws JSONException {
        // The TreeSet sorts the slots and merges any slot shared by several treatments.
        TreeSet<Long> ordered=new TreeSet<>(); if (oldestDue>now) return new ArrayList<>();
        ZoneId zone=ZoneId.systemDefault(); LocalDate day=Instant.ofEpochMilli(oldestDue).atZone(zone).toLocalDate(), end=Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        // Scanning starts no earlier than seven days before now's date. If now falls on day 10 and
        // oldestDue on day 1, days 3 to 10 are scanned.
        if (day.isBefore(end.minusDays(7))) day=end.minusDays(7);
        JSONArray treatments=profile.getJSONArray("treatments");
        for (; !day.isAfter(end); day=day.plusDays(1)) for (int i=0;i<treatments.length();i++) {
            JSONObject treatment=treatments.getJSONObject(i); if(!treatment.optBoolean("active",true)||day.toString().compareTo(treatment.optString("start"))<0||(!treatment.optString("end").isEmpty()&&day.toString().compareTo(treatment.optString("end"))>0))continue;
            JSONArray allowedDays=treatment.getJSONArray("days"); boolean scheduledDay=false; for(int j=0;j<allowedDays.length();j++)scheduledDay=scheduledDay||allowedDays.getInt(j)==day.getDayOfWeek().getValue(); if(!scheduledDay)continue;
            // Keeps only slots inside [oldestDue, now] that have no intake yet.
            JSONArray times=treatment.getJSONArray("times"); for(int j=0;j<times.length();j++){long at=day.atTime(LocalTime.parse(times.getString(j))).atZone(zone).toInstant().toEpochMilli(); if(at>=oldestDue&&at<=now&&!done(profile,treatment.getString("id"),at))ordered.add(at);}}
        return new ArrayList<>(ordered);
    }
    static boolean done(JSONObject profile, String id, long t) { JSONArray a = profile.optJSONArray("intakes"); String k = id + "@" + t; for (int i = 0; i < a.length(); i++) if (k.equals(a.optJSONObject(i).optString("key"))) return true; return false; }
    /**
     * Returns the treatments scheduled at t for key that have no intake for t.
     */
    static List<JSONObject> pending(JSONObject p, String k, long t) throws JSONException { ArrayList<JSONObject> out = new ArrayList<>(); for (JSONObject pr : scheduled(p, k, t)) if (!done(p, pr.optString("id"), t)) out.add(pr); return out; }
    static boolean validSnapshot(JSONObject p, String key, long t, List<String> ids) throws JSONException {
        // Needs the grouped view, a non-empty key and a non-empty list of distinct ids, each of
        // them scheduled at t for this pathology.
        if (!grouped(p) || key.isEmpty() || ids == null || ids.isEmpty() || new HashSet<>(ids).size() != ids.size()) return false;
        HashSet<String> scheduledIds = new HashSet<>(); for (JSONObject scheduledTreatment : scheduled(p, key, t)) scheduledIds.add(scheduledTreatment.getString("id"));
        return scheduledIds.containsAll(ids);
    }
    /**
     * Builds one [id, name, dosage, quantity, unit, pathology] array per id, in the order of ids,
     * with every value read as a string. It returns "" when the snapshot is invalid.
     */
    static String signature(JSONObject p, String key, long t, List<String> ids) throws JSONException {
        if (!validSnapshot(p, key, t, ids)) return "";
        HashMap<String, JSONObject> byId = new HashMap<>(); for (JSONObject scheduledTreatment : scheduled(p, key, t)) byId.put(scheduledTreatment.getString("id"), scheduledTreatment);
        JSONArray entries = new JSONArray(); for (String id : ids) { JSONObject scheduledTreatment = byId.get(id); entries.put(new JSONArray().put(id).put(scheduledTreatment.optString("name")).put(scheduledTreatment.optString("dosage")).put(scheduledTreatment.optString("quantity")).put(scheduledTreatment.optString("unit")).put(scheduledTreatment.optString("pathology"))); }
        return entries.toString();
    }
    static int appendSnapshot(JSONObject p, String key, long t, List<String> ids, String signature, long actual) throws JSONException {
        // A null signature returns 0. An "" signature can equal the "" of an invalid snapshot, but
        // append then re-checks validSnapshot and also returns 0.
        return signature != null && signature.equals(signature(p, key, t, ids)) ? append(p, key, t, ids, actual) : 0;
    }
    static int append(JSONObject p, String key, long t, List<String> ids, long actual) throws JSONException {
        // Refuses a slot whose local date falls after the local date of actual. A later time on
        // the same day is still accepted.
        if (!validSnapshot(p, key, t, ids) || Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate().isAfter(Instant.ofEpochMilli(actual).atZone(ZoneId.systemDefault()).toLocalDate())) return 0;
        HashMap<String, JSONObject> byId = new HashMap<>(); for (JSONObject scheduledTreatment : scheduled(p, key, t)) byId.put(scheduledTreatment.getString("id"), scheduledTreatment);
        // One batch id is shared by every intake written in this call.
        String batch = UUID.randomUUID().toString(); int count = 0;
        // Ids that already have an intake are skipped, so the count covers new intakes only; 0
        // means the profile was not changed.
        for (String id : ids) { if (done(p, id, t)) continue; JSONObject scheduledTreatment = byId.get(id);
            p.getJSONArray("intakes").put(new JSONObject().put("id", UUID.randomUUID().toString()).put("key", id + "@" + t).put("treatmentId", id).put("treatmentName", scheduledTreatment.getString("name")).put("pathology", scheduledTreatment.optString("pathology")).put("dosage", scheduledTreatment.optString("dosage")).put("quantity", scheduledTreatment.optDouble("quantity")).put("unit", scheduledTreatment.optString("unit")).put("scheduled", t).put("actual", actual).put("status", "taken").put("batchId", batch).put("stockDebited", Stock.consume(scheduledTreatment))); count++; }
        return count;
    }
}
