package fr.lantelio.sereva;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Builds stored documents for the tests. */
final class Fixtures {
    static Application context() { return RuntimeEnvironment.getApplication(); }

    static JSONObject profile(String id, String name, JSONObject... treatments) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("treatmentView", "individual")
                .put("treatments", new JSONArray(java.util.Arrays.asList(treatments)))
                .put("bp", new JSONArray()).put("weights", new JSONArray())
                .put("intakes", new JSONArray()).put("appointments", new JSONArray());
    }

    /** Every day at the given time, since 2020, one comprimé a time. */
    static JSONObject treatment(String id, String name, String time, String pathology) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("dosage", "5 mg").put("quantity", 1)
                .put("unit", "comprimé").put("pathology", pathology).put("start", "2020-01-01").put("end", "")
                .put("times", new JSONArray().put(time)).put("days", new JSONArray("[1,2,3,4,5,6,7]"))
                .put("active", true);
    }

    /**
     * Sets the default zone to the offset at which the local time now is hour:minute, so that
     * reminders fall due now whatever the real time.
     */
    static void clock(int hour, int minute) {
        long now = System.currentTimeMillis() / 60_000 % 1440;
        long offset = Math.floorMod(hour * 60 + minute - now + 720, 1440) - 720;
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofTotalSeconds((int) offset * 60)));
    }

    /** Today's instant at the local time "HH:mm", in the default zone. */
    static long today(String time) {
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        return java.time.LocalDate.now(zone).atTime(java.time.LocalTime.parse(time)).atZone(zone).toInstant().toEpochMilli();
    }

    /** A one-page PDF made with PDFBox. */
    static byte[] pdf() throws Exception {
        try (org.apache.pdfbox.pdmodel.PDDocument document = new org.apache.pdfbox.pdmodel.PDDocument()) {
            document.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            document.save(output);
            return output.toByteArray();
        }
    }

    /** A small red JPEG. */
    static byte[] jpeg() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, 0xCC0000);
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", output);
        return output.toByteArray();
    }

    /** A file:// Uri to the bytes, as a picker hands back. */
    static android.net.Uri file(byte[] bytes) throws Exception {
        java.io.File file = java.io.File.createTempFile("picked", ".bin", context().getCacheDir());
        java.nio.file.Files.write(file.toPath(), bytes);
        return android.net.Uri.fromFile(file);
    }

    /** Stores the profiles as the whole document and returns it as stored. */
    static JSONObject store(JSONObject... profiles) throws Exception {
        JSONObject data = Store.empty().put("profiles", new JSONArray(java.util.Arrays.asList(profiles)));
        Store.put(context(), data);
        return Store.load(context());
    }
}
