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
        profile.getJSONArray("treatments").put(Fixtures.treatment("t1", "Doliprane", "08:00", "Douleur"));
        assertEquals("", bridge.save(data.toString()));
        bridge.report("p1", "{\"from\":\"2026-03-01\",\"to\":\"2026-03-31\",\"sections\":[\"bp\",\"weight\",\"treatments\"]}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShadowToast.getTextOfLatestToast(), Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        File target = File.createTempFile("rapport", ".pdf", activity.getCacheDir());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals("Rapport enregistré", ShadowToast.getTextOfLatestToast());
        String text = new PDFTextStripper().getText(Loader.loadPDF(Files.readAllBytes(target.toPath())));
        for (String expected : new String[]{"Marie Durand", "Tension artérielle et pouls",
                "Moyenne arithmétique : 128,0 / 82,0 mmHg", "Poids et indice de masse corporelle",
                "24,2", "Traitements enregistrés", "Doliprane"})
            assertTrue(expected, text.contains(expected));
    }
}
