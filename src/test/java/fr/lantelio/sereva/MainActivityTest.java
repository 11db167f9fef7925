package fr.lantelio.sereva;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The start, as a reminder's notification opens it. */
    @Test public void startShowsThePageReschedulesAndOpensTheProfile() throws Exception {
        Fixtures.store(Fixtures.profile("p1", "Marie", Fixtures.treatment("t1", "Doliprane", "08:00", "")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("profile", "p1").putExtra("appointments", true)).setup().get();
        assertEquals("file:///android_asset/index.html", shadowOf(activity.web).getLastLoadedUrl());
        assertEquals(1, shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("Sereva");
        JSONObject opened = new JSONObject(bridge.opened());
        assertEquals("p1", opened.getString("profile"));
        assertTrue(opened.getBoolean("appointments"));
        activity.refresh();
        assertEquals("refresh()", shadowOf(activity.web).getLastEvaluatedJavascript());
    }
}
