/*
 * Keeps the whole app state as one JSON document, stored as a string under "data" in the "sereva"
 * shared preferences, and checks imported copies of it. load parses the stored text, or a default
 * with schema 1, revision 0 and empty "profiles" and "snoozes" arrays. Callers change that object,
 * and put saves it. record and recordGroup run the load, change and put steps inside LOCK, add
 * intakes to a profile and drop the snoozes of the recorded slot. validate walks a full document
 * and throws at the first field that breaks a rule.
 */
package fr.lantelio.sereva;

import android.content.Context;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {
    /**
     * Shared monitor for the load, change and put steps in record and recordGroup. A writer that
     * loads and puts without holding it can overwrite, or be overwritten by, an intake saved at
     * the same moment.
     */
    static final Object LOCK = new Object();

    /**
     * Returns the same content that load falls back to when nothing has been stored yet.
     */
    static JSONObject empty() throws JSONException {
        return new JSONObject("{\"schema\":1,\"revision\":0,\"profiles\":[],\"snoozes\":[]}");
    }
    /**
     * Mode 0 is Context.MODE_PRIVATE. Each call parses the stored text into a new object, so
     * changes reach storage only through put.
     */
    static JSONObject load(Context context) throws JSONException {
        return new JSONObject(context.getSharedPreferences("sereva", 0).getString("data", "{\"schema\":1,\"revision\":0,\"profiles\":[],\"snoozes\":[]}"));
    }
    /**
     * Raises the revision before serialising, so a document loaded at revision 4 is stored at 5.
     * commit() writes synchronously and returns false on failure, which becomes a JSONException.
     * The revision of d stays raised even then.
     */
    static void put(Context c, JSONObject d) throws JSONException {
        d.put("revision", d.optLong("revision") + 1);
        if (!c.getSharedPreferences("sereva", 0).edit().putString("data", d.toString()).commit()) throw new JSONException("Enregistrement impossible");
    }
    /**
     * Linear search for the first element whose "id" equals id. Elements that are not objects are
     * skipped, and null is returned when nothing matches.
     */
    static JSONObject find(JSONArray a, String id) { for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null && id.equals(o.optString("id"))) return o; } return null; }
    static JSONObject profile(JSONObject d, String id) { return find(d.optJSONArray("profiles"), id); }
    /**
     * Slot key stored in each intake's "key" field, for example "t1@1000". TreatmentGroups.done
     * builds the same format by hand, so the two must stay in step.
     */
    static String key(String treatmentId, long scheduled) { return treatmentId + "@" + scheduled; }
    static boolean done(JSONObject p, String treatmentId, long scheduled) { JSONArray a = p.optJSONArray("intakes"); for (int i = 0; i < a.length(); i++) if (key(treatmentId, scheduled).equals(a.optJSONObject(i).optString("key"))) return true; return false; }
    static void record(Context c, String profileId, String treatmentId, long scheduled, String status) throws JSONException {
        synchronized (LOCK) {
        JSONObject d = load(c); JSONObject p = profile(d, profileId);
        // Returns without writing when the profile or treatment is missing or the slot already has
        // an intake. A repeated call for the same slot therefore adds nothing and does not raise
        // the revision.
        if (p == null || find(p.getJSONArray("treatments"), treatmentId) == null || done(p, treatmentId, scheduled)) return;
        JSONObject t = find(p.getJSONArray("treatments"), treatmentId);
        // Copies the treatment's name, pathology, quantity, unit and dosage into the intake, so
        // the record keeps the values as they were at that time. Stock.consume is called only for
        // "taken"; any other status stores 0 as stockDebited.
        p.getJSONArray("intakes").put(new JSONObject().put("id", UUID.randomUUID().toString()).put("key", key(treatmentId, scheduled)).put("treatmentId", treatmentId).put("treatmentName", t.optString("name")).put("pathology", t.optString("pathology")).put("scheduled", scheduled).put("actual", System.currentTimeMillis()).put("status", status).put("quantity", t.optDouble("quantity")).put("unit", t.optString("unit")).put("dosage", t.optString("dosage")).put("stockDebited", "taken".equals(status) ? Stock.consume(t) : 0d));
        // The snoozes list is rebuilt into a new array; a missing array ends up saved as an empty
        // one.
        JSONArray old = d.optJSONArray("snoozes"), keep = new JSONArray();
        if (old != null) for (int i = 0; i < old.length(); i++) { JSONObject s = old.getJSONObject(i); // One state per slot: the snoozes of this slot are removed
            if (!profileId.equals(s.optString("profile")) || !treatmentId.equals(s.optString("treatment")) || scheduled != s.optLong("scheduled")) keep.put(s); }
        d.put("snoozes", keep); put(c, d); }
    }
    /**
     * signature must equal the value TreatmentGroups.signature computes now from the stored
     * profile, or nothing is recorded. If any grouped treatment's name, dosage, quantity, unit or
     * pathology has changed since the signature was taken, the call is refused. When no intake is
     * appended, the method returns before put, so storage and the revision stay unchanged.
     */
    static void recordGroup(Context c, String profileId, String pathology, long scheduled, List<String> ids, String signature) throws JSONException {
        synchronized (LOCK) { JSONObject d = load(c), p = profile(d, profileId); if (p == null) return;
            if (TreatmentGroups.appendSnapshot(p, pathology, scheduled, ids, signature, System.currentTimeMillis()) == 0) return;
            JSONArray old = d.optJSONArray("snoozes"), keep = new JSONArray();
            // Drops this profile's snoozes at this time for every treatment in ids, including ids
            // skipped because they were already recorded.
            if (old != null) for (int i = 0; i < old.length(); i++) { JSONObject s = old.getJSONObject(i); if (!profileId.equals(s.optString("profile")) || scheduled != s.optLong("scheduled") || !ids.contains(s.optString("treatment"))) keep.put(s); }
            d.put("snoozes", keep); put(c, d); }
    }
    /**
     * Validation messages are in French. Any getX call on a missing key or a wrong type also
     * throws a JSONException, which makes those keys mandatory.
     */
    static void validate(JSONObject d) throws Exception {
        if (d.optInt("schema") != 1) throw new Exception("Version de sauvegarde non compatible");
        JSONArray profiles = d.getJSONArray("profiles"); HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.getJSONObject(i); String id = p.getString("id");
            // ids.add returns false for a repeated profile id, so a duplicate fails here just like
            // an empty id or a blank name.
            if (id.isEmpty() || !ids.add(id) || p.getString("name").trim().isEmpty()) throw new Exception("Profil invalide");
            double h = p.optDouble("height", 0);
            // A height of 0, or no height at all, means unset. Any other value must lie in 30 to
            // 250 inclusive.
            if (h != 0 && (h < 30 || h > 250)) throw new Exception("Taille invalide");
            if (p.has("treatmentView") && !Arrays.asList("grouped", "individual").contains(p.getString("treatmentView"))) throw new Exception("Mode de traitement invalide");
            if (p.has("pathologies")) { HashSet<String> pathologies = new HashSet<>(); JSONArray items = p.getJSONArray("pathologies");
                // Labels are compared by their normalised key, so "Asthme" and " asthme" count as
                // duplicates.
                for (int j = 0; j < items.length(); j++) { String label = items.getString(j), stable = TreatmentGroups.key(label); if (stable.isEmpty() || label.length() > 100 || !pathologies.add(stable)) throw new Exception("Pathologie invalide ou en double"); } }
            if (p.has("appointments")) { JSONArray appointments = p.getJSONArray("appointments"); HashSet<String> appointmentIds = new HashSet<>(); for (int j = 0; j < appointments.length(); j++) { JSONObject a = appointments.getJSONObject(j);
                // The parse calls are made only for their exception: a malformed date or time
                // throws DateTimeParseException.
                if (a.getString("id").isEmpty() || !appointmentIds.add(a.getString("id"))) throw new Exception("Rendez-vous en double ou invalide"); LocalDate.parse(a.getString("date")); LocalTime.parse(a.getString("time"));
                if (a.getString("doctor").trim().isEmpty() || a.getString("doctor").length() > 150 || !Arrays.asList("confirmed", "cancelled").contains(a.getString("status"))) throw new Exception("Rendez-vous invalide");
                // "place" and "motif" may hold up to 300 characters and "note" up to 2000; an
                // absent field counts as empty.
                for (String v : new String[]{"place", "motif", "note"}) if (a.optString(v).length() > ("note".equals(v) ? 2000 : 300)) throw new Exception("Texte de rendez-vous trop long"); } }
            if (p.has("appointmentNotes")) { JSONObject n = p.getJSONObject("appointmentNotes"); Iterator<String> it = n.keys(); while (it.hasNext()) { Object v = n.get(it.next()); if (!(v instanceof String) || ((String) v).length() > 2000) throw new Exception("Note de rendez-vous invalide"); } }
            // The results are discarded; the calls make sure these four arrays exist.
            for (String name : new String[]{"treatments", "bp", "weights", "intakes"}) p.getJSONArray(name);
            HashSet<String> treatmentIds = new HashSet<>(); JSONArray treatments = p.getJSONArray("treatments");
            for (int j = 0; j < treatments.length(); j++) {
                JSONObject t = treatments.getJSONObject(j);
                // Written as !(quantity > 0) so that NaN is rejected too.
                if (!treatmentIds.add(t.getString("id")) || t.getString("name").trim().isEmpty() || !(t.getDouble("quantity") > 0)) throw new Exception("Traitement invalide");
                if (t.has("stock")) { JSONObject stock = t.getJSONObject("stock"); double rem = stock.getDouble("remaining"), ref = stock.getDouble("reference");
                    // remaining may be negative, but reference may not.
                    if (Double.isNaN(rem) || Double.isInfinite(rem) || Double.isNaN(ref) || Double.isInfinite(ref) || ref < 0) throw new Exception("Stock invalide"); }
                LocalDate start = LocalDate.parse(t.getString("start")); String end = t.optString("end");
                // An end date is optional, and an end equal to the start is accepted.
                if (!end.isEmpty() && LocalDate.parse(end).isBefore(start)) throw new Exception("Dates invalides");
                JSONArray times = t.getJSONArray("times"), days = t.getJSONArray("days");
                if (times.length() < 1 || days.length() < 1) throw new Exception("Horaires manquants");
                HashSet<String> slots = new HashSet<>();
                for (int k = 0; k < times.length(); k++) { String time = times.getString(k); LocalTime.parse(time); if (!slots.add(time)) throw new Exception("Horaire en double"); }
                // Days use the DayOfWeek.getValue numbering, from Monday = 1 to Sunday = 7, which
                // scheduledAll compares against.
                for (int k = 0; k < days.length(); k++) if (days.getInt(k) < 1 || days.getInt(k) > 7) throw new Exception("Jour invalide");
            }
            JSONArray bp = p.getJSONArray("bp");
            // Needs sys > dia > 0, a positive pulse and a positive "at" timestamp.
            for (int j = 0; j < bp.length(); j++) { JSONObject r = bp.getJSONObject(j); if (r.getDouble("sys") <= r.getDouble("dia") || r.getDouble("dia") <= 0 || r.getDouble("pulse") <= 0 || r.getLong("at") <= 0) throw new Exception("Relevé invalide"); }
            JSONArray weight = p.getJSONArray("weights");
            for (int j = 0; j < weight.length(); j++) if (!(weight.getJSONObject(j).getDouble("kg") > 0) || weight.getJSONObject(j).getLong("at") <= 0) throw new Exception("Poids invalide");
        }
    }
}
