/*
 * Builds a multi-page A4 PDF from one profile JSON object and a request giving a date range and
 * the sections to include, and returns its bytes. create drives everything: it sets the header
 * text, opens the first page, then for each selected section filters and sorts records into the
 * range and emits paragraphs, charts and tables. The drawing helpers share one Paint, the current
 * page and canvas, and a vertical cursor y. Each helper draws at y, advances it, and calls space
 * to start a new page when the next block would pass the lower limit. newPage finishes only the
 * previous page, so create adds the last page's footer and finishes that page itself.
 */
package fr.lantelio.sereva;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;

/** Generates a personal-tracking PDF report on A4 pages. */
public final class Report {
    /**
     * Day first, then 24-hour time; chart keeps the first ten characters of this format to get the
     * date alone, so the leading day-month-year part must stay ten characters long.
     */
    static DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.FRANCE);

    /**
     * One document per Report instance; create writes it out and closes it, so an instance yields
     * a single PDF.
     */
    PdfDocument document = new PdfDocument();
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final int teal = 0xFF075658;
    final int gold = 0xFFA38045;
    final int ink = 0xFF183F40;
    final int muted = 0xFF637777;
    /**
     * left and right bound the content area on a 595-point-wide page; their 511-point gap is the
     * width that fit and paragraph measure against.
     */
    final float left = 42;
    final float right = 553;
    /**
     * page and canvas stay null until the first newPage, and every drawing helper needs them set.
     */
    PdfDocument.Page page;
    Canvas canvas;
    /**
     * Baseline for the next drawn line, in points from the top: newPage resets it to 157 below the
     * header, and space treats 777 as the lowest allowed position, above the footer rule at 796.
     */
    float y;
    /**
     * Pre-incremented in newPage, so the first page is numbered 1; footer prints the current
     * value.
     */
    int count = 0;
    /**
     * person and period feed the header of every page, so both must be set before the first
     * newPage.
     */
    String person;
    String period;

    /**
     * Formats epoch milliseconds in the device's default time zone with STAMP.
     */
    static String at(long time) {
        return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).format(STAMP);
    }

    /**
     * Accepts only ISO yyyy-MM-dd text; LocalDate.parse throws on anything else, which aborts the
     * whole report.
     */
    static String day(String value) {
        return LocalDate.parse(value).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /**
     * One decimal with a French comma, so 12.34 gives 12,3.
     */
    static String number(double value) {
        return String.format(Locale.FRANCE, "%.1f", value);
    }

    /**
     * Sets colour, size and typeface on the shared Paint before each draw, so callers need not
     * restore state left by earlier helpers.
     */
    void text(String value, float x, float base, float size, int color, boolean bold) {
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        canvas.drawText(value, x, base, paint);
    }

    /** Shortens the text with an ellipsis until it fits the given width in bold. */
    String fit(String value, float size, float maxWidth) {
        // Measures in bold at the given size, matching how newPage then draws the name, so the
        // measured width is the drawn width.
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        if (paint.measureText(value) <= maxWidth) return value;
        // Drops one trailing character per pass until the text plus an ellipsis fits; at least one
        // character is always kept, so a very narrow width can still overflow.
        while (value.length() > 1 && paint.measureText(value + "…") > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "…";
    }

    /**
     * Draws a hairline rule across the full content width at the given vertical position.
     */
    void line(float y) {
        paint.setColor(0xFFE2E5DD);
        paint.setStrokeWidth(0.6f);
        canvas.drawLine(left, y, right, y, paint);
    }

    void newPage() {
        // A page must get its footer and be finished before the next one starts, since PdfDocument
        // keeps only one page open at a time.
        if (page != null) {
            footer();
            document.finishPage(page);
        }
        // 595 by 842 points is A4 at 72 points per inch.
        page = document.startPage(
                new PdfDocument.PageInfo.Builder(595, 842, ++count).create());
        canvas = page.getCanvas();
        canvas.drawColor(Color.WHITE);
        paint.setColor(teal);
        canvas.drawRect(0, 0, 595, 8, paint);
        text("SÉRÉVA", left, 48, 23, teal, true);
        text("RAPPORT DE SUIVI PERSONNEL", left, 69, 8, gold, true);
        // The name is clipped to the 511-point content width at 18 points bold so it stays on one
        // line.
        text(fit(person, 18, 511), left, 101, 18, ink, true);
        text(period, left, 120, 9, muted, false);
        line(135);
        // The first content baseline sits 22 points below the header rule.
        y = 157;
    }

    void footer() {
        // Must run while the page is still open; count still holds this page's number here.
        line(796);
        text("SÉRÉVA · Données déclarées par l’utilisateur · Généré le "
                + LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                left, 813, 8, muted, false);
        text("Page " + count, 510, 813, 8, muted, false);
    }

    void space(float height) {
        // Only reserves room: if a block of this height would end below 777, a new page starts. y
        // is not advanced.
        if (y + height > 777) newPage();
    }

    void section(String title) {
        // Reserving 58 points keeps a title from landing at the foot of a page with no room for
        // content under it; the title block then advances y by 44 in total.
        space(58);
        y += 12;
        text(title, left, y, 16, teal, true);
        y += 12;
        line(y);
        y += 20;
    }

    /** Draws wrapped text, breaking at the last space or at line feeds. */
    void paragraph(String value) {
        paint.setTextSize(10);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        // part holds the current line; each character is measured appended to it, so wrapping is
        // greedy, one character at a time.
        String part = "";
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            // A line feed, or a character that would push the line past 511 points, flushes the
            // current line.
            if (character == '\n' || paint.measureText(part + character) > 511) {
                int lastSpace = part.lastIndexOf(' ');
                String rest = "";
                // On overflow, the unfinished word after the last space carries to the next line:
                // with part "lorem ipsu" the drawn line is "lorem" and "ipsu" continues. With no
                // space past index 0 the word is cut mid-way. A line feed flushes part as it is,
                // so consecutive line feeds draw empty lines.
                if (character != '\n' && lastSpace > 0) {
                    rest = part.substring(lastSpace + 1);
                    part = part.substring(0, lastSpace);
                }
                space(16);
                text(part, left, y, 10, ink, false);
                // Wrapped lines are spaced 15 points apart; the final line below uses 17 to leave
                // a gap after the paragraph.
                y += 15;
                part = rest;
            }
            // The character that caused the overflow is kept and extends the carried text; line
            // feeds themselves are never drawn.
            if (character != '\n') part += character;
        }
        // Empty input draws nothing and leaves y unchanged.
        if (!part.isEmpty()) {
            space(16);
            text(part, left, y, 10, ink, false);
            y += 17;
        }
    }

    /**
     * positions holds the x of each column and needs at least as many entries as values; heading
     * rows are bold and smaller, on a tinted band.
     */
    void columns(String[] values, float[] positions, boolean heading) {
        space(28);
        if (heading) {
            paint.setColor(0xFFEEF2ED);
            // The band spans from 15 points above to 9 below the baseline; rows advance 23 points,
            // and a plain row gets a rule 11 points under its baseline.
            canvas.drawRect(left - 5, y - 15, right + 5, y + 9, paint);
        }
        for (int i = 0; i < values.length; i++) {
            text(values[i], positions[i], y, heading ? 8 : 9,
                    heading ? teal : ink, heading);
        }
        y += 23;
        if (!heading) line(y - 12);
    }

    void table(List<String[]> rows, String[] headings, float[] positions) {
        columns(headings, positions, true);
        // The header row is drawn even for an empty table, followed by a placeholder sentence.
        if (rows.isEmpty()) {
            paragraph("Aucune donnée enregistrée sur cette période.");
            return;
        }
        for (String[] row : rows) {
            // Checks 29 points, one more than columns reserves, so the page break happens here and
            // the headings are repeated at the top of the new page.
            if (y + 29 > 777) {
                newPage();
                columns(headings, positions, true);
            }
            columns(row, positions, false);
        }
    }

    /**
     * Keeps records whose time under key lies in the half-open range [start, end) and sorts them
     * ascending by that time; a missing key reads as 0, and a non-object entry makes getJSONObject
     * throw.
     */
    List<JSONObject> filter(JSONArray values, long start, long end, String key)
            throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            long time = value.optLong(key);
            if (time >= start && time < end) result.add(value);
        }
        result.sort(Comparator.comparingLong(value -> value.optLong(key)));
        return result;
    }

    void chart(List<JSONObject> values, String[] keys, String[] names) throws Exception {
        // A line needs at least two points; with fewer, nothing is drawn and y is unchanged.
        if (values.size() < 2) return;
        // 183 points covers the 115-point plot, the axis dates, the legend, and the 181 points y
        // advances at the end.
        space(183);
        float top = y;
        float bottom = y + 115;
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (JSONObject value : values) {
            for (String key : keys) {
                double number = value.getDouble(key);
                min = Math.min(min, number);
                max = Math.max(max, number);
            }
        }
        // Widens the range to multiples of 5 with 5 extra on each side, so readings from 118 to
        // 142 give 110 to 150. The span is therefore at least 10, and the point mapping never
        // divides by zero, even when all readings are equal.
        min = Math.floor(min / 5) * 5 - 5;
        max = Math.ceil(max / 5) * 5 + 5;
        long start = values.get(0).getLong("at");
        long end = values.get(values.size() - 1).getLong("at");
        // Four grid lines label the range in thirds; with 110 to 150 the labels read 110,0, 123,3,
        // 136,7 and 150,0. i * 115 / 3 is integer arithmetic, so the lines sit 0, 38, 76 and 115
        // points above the bottom.
        for (int i = 0; i <= 3; i++) {
            float gridY = bottom - i * 115 / 3;
            paint.setColor(0xFFE2E5DD);
            paint.setStrokeWidth(0.5f);
            canvas.drawLine(left + 26, gridY, right - 8, gridY, paint);
            text(number(min + (max - min) * i / 3), left - 3, gridY + 3, 7, muted, false);
        }
        for (int k = 0; k < keys.length; k++) {
            Path path = new Path();
            boolean first = true;
            for (JSONObject value : values) {
                // Time maps linearly onto 477 points starting 26 right of the margin, which leaves
                // room for the value labels; Math.max(1, ...) avoids dividing by zero when all
                // points share one time, which stacks them at the left.
                float x = left + 26 + (float) (value.getLong("at") - start)
                        / Math.max(1, end - start) * 477;
                // Maps the value so that min sits on the bottom line and max 115 points above it.
                float point = bottom - (float) ((value.getDouble(keys[k]) - min) / (max - min)) * 115;
                if (first) {
                    path.moveTo(x, point);
                    first = false;
                } else path.lineTo(x, point);
            }
            // The first series is teal and any later one gold; legend entries sit 180 points
            // apart.
            paint.setColor(k == 0 ? teal : gold);
            paint.setStrokeWidth(1.7f);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            // The style goes back to FILL so later rectangles and text are filled rather than
            // stroked.
            paint.setStyle(Paint.Style.FILL);
            text(names[k], left + k * 180, top + 153, 9, k == 0 ? teal : gold, false);
        }
        // The first ten characters of the STAMP format are the date alone.
        text(at(start).substring(0, 10), left + 26, bottom + 17, 7, muted, false);
        text(at(end).substring(0, 10), right - 58, bottom + 17, 7, muted, false);
        y = bottom + 66;
    }

    /**
     * profile supplies a name, an optional birth date and height, and the record arrays; request
     * supplies from and to as ISO days and a sections array whose entries bp, weight and
     * treatments select content. A missing required field throws and abandons the document.
     */
    static byte[] create(JSONObject profile, JSONObject request) throws Exception {
        Report report = new Report();
        report.person = profile.getString("name");
        report.period = "Période : du " + day(request.getString("from"))
                + " au " + day(request.getString("to"));
        // Header data is set first because newPage draws it.
        report.newPage();
        long start = LocalDate.parse(request.getString("from")).atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        // end is the midnight that starts the day after to, so with filter's exclusive bound every
        // record on the to day is included.
        long end = LocalDate.parse(request.getString("to")).plusDays(1)
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        Set<String> selected = new HashSet<>();
        JSONArray sections = request.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) selected.add(sections.getString(i));
        // The birth date and height lines appear whichever sections are selected.
        if (!profile.optString("birth").isEmpty()) {
            report.paragraph("Date de naissance : " + day(profile.getString("birth")));
        }
        if (profile.optDouble("height", 0) > 0) {
            report.paragraph("Taille actuelle : " + number(profile.getDouble("height")) + " cm");
        }
        if (selected.contains("bp")) {
            report.section("Tension artérielle et pouls");
            List<JSONObject> values = report.filter(profile.getJSONArray("bp"), start, end, "at");
            // Averages are plain arithmetic means over the filtered readings; the empty case is
            // skipped so no division by zero occurs.
            if (!values.isEmpty()) {
                double sys = 0;
                double dia = 0;
                double pulse = 0;
                for (JSONObject value : values) {
                    sys += value.getDouble("sys");
                    dia += value.getDouble("dia");
                    pulse += value.getDouble("pulse");
                }
                report.paragraph(values.size() + " relevé(s) · Moyenne arithmétique : "
                        + number(sys / values.size()) + " / "
                        + number(dia / values.size()) + " mmHg · Pouls moyen : "
                        + number(pulse / values.size()) + " bpm.");
                report.chart(values, new String[]{"sys", "dia"},
                        new String[]{"Systolique (mmHg)", "Diastolique (mmHg)"});
            }
            // The table is built even when no reading falls in the range, so table prints its
            // placeholder.
            List<String[]> rows = new ArrayList<>();
            for (JSONObject value : values) {
                rows.add(new String[]{at(value.getLong("at")), value.optString("sys"),
                        value.optString("dia"), value.optString("pulse")});
            }
            report.table(rows, new String[]{"Date et heure", "Systolique (mmHg)",
                    "Diastolique (mmHg)", "Pouls (bpm)"}, new float[]{42, 214, 340, 474});
            for (JSONObject value : values) {
                if (!value.optString("note").isEmpty()) {
                    report.paragraph(at(value.getLong("at")) + " : " + value.getString("note"));
                }
            }
        }
        if (selected.contains("weight")) {
            report.section("Poids et indice de masse corporelle");
            List<JSONObject> values = report.filter(profile.getJSONArray("weights"), start, end, "at");
            // Height is stored in centimetres and converted to metres; it is 0 when absent, which
            // turns off every BMI value below.
            double height = profile.optDouble("height", 0) / 100;
            if (values.size() > 0) {
                // Records are sorted by time, so this is the last weighing minus the first; a
                // single weighing gives 0,0.
                double difference = values.get(values.size() - 1).getDouble("kg")
                        - values.get(0).getDouble("kg");
                report.paragraph("Évolution sur les pesées de la période : "
                        + number(difference) + " kg.");
            }
            report.chart(values, new String[]{"kg"}, new String[]{"Poids (kg)"});
            List<String[]> rows = new ArrayList<>();
            for (JSONObject value : values) {
                rows.add(new String[]{at(value.getLong("at")), number(value.getDouble("kg")),
                        height > 0 ? number(value.getDouble("kg") / (height * height)) : "Non calculé"});
            }
            report.table(rows, new String[]{"Date et heure", "Poids (kg)", "IMC (kg/m²)"},
                    new float[]{42, 260, 418});
            if (height > 0) {
                report.paragraph("IMC = poids (kg) / taille (m)², calculé avec la taille actuelle de "
                        + number(height * 100) + " cm. Indicateur descriptif sans interprétation automatique.");
                // BMI points are rebuilt as objects holding at and bmi so that chart can read them
                // with its own keys.
                List<JSONObject> bmi = new ArrayList<>();
                for (JSONObject value : values) {
                    bmi.add(new JSONObject().put("at", value.getLong("at"))
                            .put("bmi", value.getDouble("kg") / (height * height)));
                }
                report.chart(bmi, new String[]{"bmi"}, new String[]{"IMC (kg/m²)"});
            }
            for (JSONObject value : values) {
                if (!value.optString("note").isEmpty()) {
                    report.paragraph(at(value.getLong("at")) + " : " + value.getString("note"));
                }
            }
        }
        if (selected.contains("treatments")) {
            report.section("Traitements enregistrés");
            report.paragraph("Programme actuel des traitements dont les dates recouvrent la période. Ce document n’est pas une ordonnance. Une modification du programme ne reconstitue pas les anciens horaires.");
            JSONArray treatments = profile.getJSONArray("treatments");
            int active = 0;
            for (int i = 0; i < treatments.length(); i++) {
                JSONObject treatment = treatments.getJSONObject(i);
                // Days are compared as ISO strings, whose lexical order matches date order; a
                // treatment is shown when it starts on or before to and either has no end or ends
                // on or after from.
                if (treatment.getString("start").compareTo(request.getString("to")) <= 0
                        && (treatment.optString("end").isEmpty()
                            || treatment.getString("end").compareTo(request.getString("from")) >= 0)) {
                    active++;
                    // Starts a new page when fewer than 68 points remain; the paragraphs below can
                    // still split across pages, since each reserves only its own line.
                    report.space(68);
                    report.paragraph(treatment.getString("name") + " · "
                            + treatment.optString("dosage") + " · "
                            + treatment.optString("quantity") + " "
                            + treatment.optString("unit") + " par prise"
                            + (treatment.optBoolean("active", true) ? "" : " (en pause)"));
                    report.paragraph("Horaires : " + join(treatment.getJSONArray("times"))
                            + " · Jours : " + days(treatment.getJSONArray("days")));
                    report.paragraph("Du " + day(treatment.getString("start"))
                            + (treatment.optString("end").isEmpty()
                                ? " sans date de fin"
                                : " au " + day(treatment.getString("end")))
                            + " · " + (treatment.optString("pathology").isEmpty()
                                ? "Sans catégorie" : treatment.getString("pathology")));
                    if (!treatment.optString("notes").isEmpty()) {
                        report.paragraph("Consignes : " + treatment.getString("notes"));
                    }
                    report.y += 8;
                }
            }
            if (active == 0) report.paragraph("Aucun traitement enregistré pour cette période.");
            report.section("Historique des confirmations");
            report.paragraph("Une prise sans confirmation n’est pas considérée automatiquement comme prise ou oubliée. Les heures ci-dessous sont les déclarations enregistrées.");
            // Intakes are filtered and sorted by their scheduled time, not by their confirmation
            // time.
            List<JSONObject> intakes = report.filter(profile.getJSONArray("intakes"), start, end, "scheduled");
            for (JSONObject intake : intakes) {
                JSONObject treatment = Store.find(treatments, intake.optString("treatmentId"));
                report.space(58);
                // A stored treatmentName takes precedence; only when it is absent is the name
                // looked up in the treatment list, with Traitement archivé shown when no match is
                // found.
                report.paragraph(intake.optString("treatmentName",
                        treatment == null ? "Traitement archivé" : treatment.optString("name"))
                        + " · " + ("taken".equals(intake.optString("status")) ? "Pris" : "Non pris"));
                report.paragraph("Prévu : " + at(intake.getLong("scheduled"))
                        + " · Confirmation : " + at(intake.getLong("actual")));
                if (!intake.optString("batchId").isEmpty()) {
                    report.paragraph("Validation groupée · " + intake.optString("pathology"));
                }
                report.y += 7;
            }
            if (intakes.isEmpty()) report.paragraph("Aucune confirmation enregistrée sur cette période.");
        }
        // space(62) keeps the closing disclaimer with room below it, and 12 extra points separate
        // it from the content above.
        report.space(62);
        report.y += 12;
        report.paragraph("Document personnel destiné au suivi et aux échanges avec un professionnel de santé. Les mesures sont saisies par l’utilisateur et ne constituent pas un diagnostic.");
        // newPage finishes only earlier pages, so the last one needs its footer and finishPage
        // here before writing.
        report.footer();
        report.document.finishPage(report.page);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        report.document.writeTo(output);
        // Closing after the bytes are copied to the stream ends the document, so this Report
        // cannot be reused.
        report.document.close();
        return output.toByteArray();
    }

    static String join(JSONArray values) throws Exception {
        StringJoiner result = new StringJoiner(", ");
        // Joins string entries with a comma and a space; an empty array gives an empty string.
        for (int i = 0; i < values.length(); i++) result.add(values.getString(i));
        return result.toString();
    }

    /** Joins ISO day-of-week numbers (1 = Monday) as short French day names. */
    static String days(JSONArray values) throws Exception {
        // Index 0 is a placeholder so that ISO numbers 1 to 7 index directly; any other number
        // throws ArrayIndexOutOfBoundsException.
        String[] names = {"", "lun.", "mar.", "mer.", "jeu.", "ven.", "sam.", "dim."};
        StringJoiner result = new StringJoiner(", ");
        for (int i = 0; i < values.length(); i++) result.add(names[values.getInt(i)]);
        return result.toString();
    }
}
