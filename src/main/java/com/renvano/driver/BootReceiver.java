/*
 * On any broadcast it receives, re-arms every stored trip alarm and the 15-minute watchdog, then
 * starts the tracker service if on duty.
 */
package com.renvano.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-schedules alarms and the watchdog, and restarts the tracker if on duty. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        AlarmReceiver.scheduleAll(c);
        AlarmReceiver.keepAlive(c);
        TrackService.startIfDuty(c);
    }
}
