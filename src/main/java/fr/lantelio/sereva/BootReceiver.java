/*
 * Rebuilds all reminder alarms through Reminders.scheduleAll whenever this receiver gets a
 * broadcast, whatever its action.
 */
package fr.lantelio.sereva;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) { Reminders.scheduleAll(c); }
}
