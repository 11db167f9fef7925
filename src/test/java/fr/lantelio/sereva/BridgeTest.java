package fr.lantelio.sereva;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    MainActivity activity;
    MainActivity.Bridge bridge;

    @Before public void start() throws Exception {
        Fixtures.store(Fixtures.profile("p1", "Marie Durand"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("Sereva");
    }

    /** Answers the activity started for a result with the bytes as the chosen file. */
    Intent answer(byte[] bytes) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Fixtures.file(bytes)));
        return started.intent;
    }

    /** Adds a prescription through the picker and returns its id. */
    String prescription(byte[] bytes) throws Exception {
        bridge.pickPrescription("p1");
        answer(bytes);
        JSONArray list = new JSONArray(bridge.prescriptions("p1"));
        return list.getJSONObject(list.length() - 1).getString("id");
    }

    @Test public void saveValidatesStoresAndReschedules() throws Exception {
        JSONObject data = new JSONObject(bridge.load());
        data.getJSONArray("profiles").getJSONObject(0).getJSONArray("treatments")
                .put(Fixtures.treatment("t1", "Doliprane", "08:00", ""));
        assertEquals("", bridge.save(data.toString()));
        assertEquals(1, shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        JSONObject stored = new JSONObject(bridge.load());
        stored.getJSONArray("profiles").getJSONObject(0).getJSONArray("treatments").getJSONObject(0)
                .put("times", new JSONArray());
        assertEquals("Horaires manquants", bridge.save(stored.toString()));
        assertEquals(bridge.load(), Store.load(activity).toString());
        assertEquals(1, new JSONObject(bridge.load()).getJSONArray("profiles").getJSONObject(0)
                .getJSONArray("treatments").getJSONObject(0).getJSONArray("times").length());
        // The first document's revision is no longer the stored one.
        assertTrue(bridge.save(data.toString()).startsWith("Les données ont changé"));
    }

    @Test public void insuranceCardIsImportedOpenedAndRemoved() throws Exception {
        bridge.pickInsurance("p1");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(Fixtures.pdf()).getAction());
        assertEquals("Carte de mutuelle enregistrée", ShadowToast.getTextOfLatestToast());
        JSONObject info = new JSONObject(bridge.insurance("p1"));
        assertTrue(info.getBoolean("present"));
        assertEquals("Carte de mutuelle.pdf", info.getString("name"));
        bridge.openInsurance("p1", false);
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(view.getData().toString().startsWith("content://fr.lantelio.sereva.documents/"));
        bridge.removeInsurance("p1");
        assertFalse(new JSONObject(bridge.insurance("p1")).getBoolean("present"));
    }

    @Test public void insuranceRefusesWhatIsNoReadablePdf() throws Exception {
        bridge.pickInsurance("p1");
        answer("Bonjour".getBytes());
        assertEquals("Import impossible : Choisissez un fichier PDF valide", ShadowToast.getTextOfLatestToast());
        bridge.pickInsurance("p1");
        answer("%PDF-1.7\n".getBytes());
        assertEquals("Import impossible : PDF illisible ou protégé par un mot de passe", ShadowToast.getTextOfLatestToast());
        assertFalse(new JSONObject(bridge.insurance("p1")).getBoolean("present"));
    }

    @Test public void reportIsWrittenWhereTheUserChooses() throws Exception {
        JSONObject data = Store.load(activity);
        JSONObject profile = data.getJSONArray("profiles").getJSONObject(0).put("height", 170);
        long at = java.time.LocalDate.of(2026, 3, 2).atTime(9, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        profile.getJSONArray("bp").put(new JSONObject().put("sys", 126).put("dia", 80).put("pulse", 70).put("at", at))
                .put(new JSONObject().put("sys", 130).put("dia", 84).put("pulse", 74).put("at", at + 86_400_000L));
        profile.getJSONArray("weights").put(new JSONObject().put("kg", 70).put("at", at));
        profile.getJSONArray("treatments").put(Fixtures.treatment("t1", "Doliprane", "08:00", "Douleur"))
                .put(Fixtures.treatment("t2", "Levothyrox", "07:00", ""));
        assertEquals("", bridge.save(data.toString()));
        bridge.report("p1", "{\"from\":\"2026-03-01\",\"to\":\"2026-03-31\",\"sections\":[\"bp\",\"weight\",\"treatments\"]}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShadowToast.getTextOfLatestToast(), Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        File target = File.createTempFile("rapport", ".pdf", activity.getCacheDir());
        // The activity is recreated while the user chooses, as on a rotation.
        Robolectric.buildActivity(MainActivity.class).setup().get()
                .onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals("Rapport enregistré", ShadowToast.getTextOfLatestToast());
        org.apache.pdfbox.pdmodel.PDDocument document = Loader.loadPDF(Files.readAllBytes(target.toPath()));
        float width = document.getPage(0).getMediaBox().getWidth();
        String text = new PDFTextStripper() {
            @Override protected void writeString(String line, java.util.List<org.apache.pdfbox.text.TextPosition> letters)
                    throws java.io.IOException {
                for (org.apache.pdfbox.text.TextPosition letter : letters)
                    assertTrue(line, letter.getX() + letter.getWidth() <= width);
                super.writeString(line, letters);
            }
        }.getText(document);
        for (String expected : new String[]{"Marie Durand", "Tension artérielle et pouls",
                "Moyenne arithmétique : 128,0 / 82,0 mmHg", "Poids et indice de masse corporelle",
                "24,2", "Traitements enregistrés", "Doliprane", "sans date de fin · Sans catégorie", "ne reconstitue pas les anciens horaires."})
            assertTrue(expected, text.contains(expected));
    }

    @Test public void prescriptionsAreAddedAndListed() throws Exception {
        byte[] jpeg = Fixtures.jpeg();
        String photo = prescription(jpeg);
        assertEquals("Ordonnance enregistrée", ShadowToast.getTextOfLatestToast());
        String pdf = prescription(Fixtures.pdf());
        JSONArray list = new JSONArray(bridge.prescriptions("p1"));
        assertEquals(2, list.length());
        assertEquals("image/jpeg", Prescriptions.find(activity, "p1", photo).getString("type"));
        assertEquals("application/pdf", Prescriptions.find(activity, "p1", pdf).getString("type"));
        File file = Prescriptions.file(activity, "p1", Prescriptions.find(activity, "p1", photo));
        assertTrue(file.getName().endsWith(".jpg"));
        assertArrayEquals(jpeg, Files.readAllBytes(file.toPath()));
        bridge.pickPrescription("p1");
        answer("Ordonnance".getBytes());
        assertEquals("Import impossible : Choisissez un fichier PDF ou JPEG valide", ShadowToast.getTextOfLatestToast());
        assertEquals(2, new JSONArray(bridge.prescriptions("p1")).length());
        // Deleting the profile deletes its prescriptions.
        assertEquals("", bridge.save(Store.load(activity).put("profiles", new JSONArray()).toString()));
        assertFalse(file.exists());
        assertEquals("[]", bridge.prescriptions("p1"));
    }

    static java.awt.image.BufferedImage image(JSONObject preview) throws Exception {
        return javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(
                android.util.Base64.decode(preview.getString("image"), 0)));
    }

    @Test public void previewRendersPhotosAndPdfPages() throws Exception {
        JSONObject photo = new JSONObject(bridge.preview("p1", prescription(Fixtures.jpeg()), 0));
        assertFalse(photo.getBoolean("pdf"));
        java.awt.Color shown = new java.awt.Color(image(photo).getRGB(20, 15));
        assertTrue(shown.toString(), shown.getRed() > 180 && shown.getGreen() < 60 && shown.getBlue() < 60);
        String pdf = prescription(Fixtures.pdf());
        JSONObject page = new JSONObject(bridge.preview("p1", pdf, 0));
        assertTrue(page.getBoolean("pdf"));
        assertEquals(1, page.getInt("pages"));
        assertEquals(0xFFFFFF, image(page).getRGB(0, 0) & 0xFFFFFF);
        assertEquals("", bridge.preview("p1", pdf, 5));
        assertEquals("Page introuvable", ShadowToast.getTextOfLatestToast());
    }

    @Test @org.robolectric.annotation.Config(shadows = PrintCapture.class)
    public void photoIsPrintedAsOnePdfPage() throws Exception {
        bridge.document("p1", prescription(Fixtures.jpeg()), true);
        android.print.PrintAttributes attributes = new android.print.PrintAttributes.Builder()
                .setMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new android.print.PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(android.print.PrintAttributes.Margins.NO_MARGINS).build();
        PrintCapture.adapter.onLayout(null, attributes, new android.os.CancellationSignal(),
                new android.print.PrintDocumentAdapter.LayoutResultCallback() { }, null);
        File output = File.createTempFile("impression", ".pdf", activity.getCacheDir());
        java.util.concurrent.CountDownLatch written = new java.util.concurrent.CountDownLatch(1);
        PrintCapture.adapter.onWrite(new android.print.PageRange[]{android.print.PageRange.ALL_PAGES},
                android.os.ParcelFileDescriptor.open(output, android.os.ParcelFileDescriptor.MODE_READ_WRITE),
                new android.os.CancellationSignal(), new android.print.PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(android.print.PageRange[] pages) { written.countDown(); }
                });
        assertTrue(written.await(20, java.util.concurrent.TimeUnit.SECONDS));
        try (org.apache.pdfbox.pdmodel.PDDocument document = Loader.loadPDF(Files.readAllBytes(output.toPath()))) {
            assertEquals(1, document.getNumberOfPages());
            assertTrue(document.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        }
    }

    @Test public void documentIsMailedOnlyToAMailApp() throws Exception {
        String pdf = prescription(Fixtures.pdf());
        bridge.document("p1", pdf, false);
        assertEquals("Envoi par mail indisponible : Aucune application mail compatible", ShadowToast.getTextOfLatestToast());
        android.content.ComponentName mail = new android.content.ComponentName("org.example.mail", "org.example.mail.Compose");
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(mail);
        android.content.IntentFilter mailto = new android.content.IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(mail, mailto);
        android.content.IntentFilter send = new android.content.IntentFilter(Intent.ACTION_SEND, "application/pdf");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(mail, send);
        bridge.document("p1", pdf, false);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.mail", sent.getPackage());
        assertTrue(sent.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://fr.lantelio.sereva.documents/"));
    }

    @Test public void errorShowsWhatAFailingReminderStored() throws Exception {
        // A snooze alarm for a profile that is gone fails.
        new ReminderReceiver().onReceive(activity, Reminders.intent(activity, "SNOOZE_DUE", null, "t1", 1L));
        assertTrue(bridge.error().startsWith("Erreur de rappel : "));
    }

    @Test public void shareCopiesAreServedReadOnly() throws Exception {
        File card = new File(activity.getFilesDir(), "carte.pdf");
        byte[] bytes = Fixtures.pdf();
        Files.write(card.toPath(), bytes);
        Uri uri = Insurance.shareCopy(activity, card);
        android.content.ContentResolver resolver = activity.getContentResolver();
        try (java.io.InputStream input = resolver.openInputStream(uri)) { assertArrayEquals(bytes, input.readAllBytes()); }
        try (android.database.Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Document_Sereva.pdf", cursor.getString(0));
            assertEquals(bytes.length, cursor.getLong(1));
        }
        assertThrows(java.io.FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        Files.copy(card.toPath(), new File(new File(activity.getCacheDir(), "mutuelle-partage"), "carte.pdf").toPath());
        assertThrows(java.io.FileNotFoundException.class, () ->
                resolver.openInputStream(Uri.parse("content://fr.lantelio.sereva.documents/carte.pdf")));
    }
}
