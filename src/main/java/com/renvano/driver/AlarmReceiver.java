/*
 * Raises a full-screen alarm notification a set number of minutes before each stored trip time,
 * and keeps a 15-minute watchdog that restarts the tracker while on duty. scheduleAll reads the
 * trip list from shared preferences and arms one broadcast per slot. Each broadcast lands in
 * onReceive, which shows the alarm through show and then calls scheduleAll again, so slots that
 * have fired move to the next day. Keepalive broadcasts are told apart by their action and only
 * re-arm themselves.
 */
package com.renvano.driver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import java.util.Calendar;

/** Fires a set number of minutes before each trip time -> prompts the driver to open the app (tap to start). */
public class AlarmReceiver extends BroadcastReceiver {
    static final String CH = "remind";
    /**
     * Channel id used both for the alarm channel and for the notification builder in show.
     * Re-creating an existing channel keeps its original sound, so that setting only takes effect
     * the first time.
     */
    static final String ALARM_CH = "alarm";

    @Override
    public void onReceive(Context c, Intent i) {
        // Watchdog ping -> make sure the tracker service is running while on duty
        if ("keepalive".equals(i.getAction())) {
            // Keepalive broadcasts carry no trip label, so they skip the alarm and only re-arm the
            // watchdog for another 15 minutes.
            TrackService.startIfDuty(c);
            keepAlive(c);
            return;
        }
        // Trip alarms carry the trip time as "HH:MM" in extra "t". Without it nothing is shown,
        // but all slots are still re-armed. The slot that just fired is now in the past, so
        // scheduleAll moves it to the next day.
        String label = i.getStringExtra("t");
        if (label != null) show(c, label);
        scheduleAll(c); // reschedule all trip alarms
    }

    private static void show(Context c, String label) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            // ALARM channel: alarm sound, vibration, visible on the lock screen.
            NotificationChannel ch = new NotificationChannel(ALARM_CH, "Trip alarm", NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            ch.enableVibration(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        // The same intent feeds both the full-screen PendingIntent and the direct launch below.
        // Request code 1 with FLAG_UPDATE_CURRENT means every alarm reuses one PendingIntent.
        Intent open = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("alarm", true);
        PendingIntent full = PendingIntent.getActivity(c, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Also try to launch the app directly, so it opens even if the notification is missed
        try { c.startActivity(open); } catch (Exception ignore) {}
        // The hour comes from the label, so "14:05" gives 14. A label that can't be parsed leaves
        // 0, which picks the morning greeting and notification id 100.
        int hour = 0; try { hour = Integer.parseInt(label.split(":")[0]); } catch (Exception ignore) {}
        String head = (hour < 12 ? "Good morning" : "Good afternoon") + "! Tap here. Phone on holder & charging. The app starts the trip by itself.";
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, ALARM_CH)
                : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_stat)
                .setCategory(Notification.CATEGORY_ALARM)
                .setFullScreenIntent(full, true)
                .setContentTitle("\uD83D\uDE90 Trip at " + label + " – open FLEETGO")
                .setContentText(head)
                .setAutoCancel(true)
                .setContentIntent(full);
        if (Build.VERSION.SDK_INT < 26)
            b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        // Notification id derived from the trip hour
        int nid = 100 + hour;
        // With id 100 + hour ("07:30" gives 107), two trips in the same hour share an id, and the
        // later notification replaces the earlier one. A SecurityException, such as a missing
        // notification permission, is swallowed so the receiver does not crash.
        try { nm.notify(nid, b.build()); }
        catch (SecurityException ignore) {}
    }

    /** Watchdog: schedules a broadcast in 15 min that restarts the tracker service if on duty and re-arms itself. */
    static void keepAlive(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent p = PendingIntent.getBroadcast(c, 199,
                new Intent(c, AlarmReceiver.class).setAction("keepalive"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // All watchdog alarms use request code 199 with FLAG_UPDATE_CURRENT, so each call replaces
        // the single pending watchdog instead of adding another.
        long at = System.currentTimeMillis() + 15 * 60_000L;
        try {
            // From API 31, exact alarms need the user's grant. Without it an inexact while-idle
            // alarm is used, and a SecurityException from the exact call falls back the same way.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
            else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
        }
    }

    /** Schedules up to six alarms, each a configurable number of minutes (default 30) before a stored trip time. */
    static void scheduleAll(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Stored format is comma-separated "HH:MM" times, optionally followed by "|" and the lead
        // minutes. "07:30,14:05|45" gives slots 07:30 and 14:05 with early 45. The lead is clamped
        // to 5..120 and stays 30 if it is missing or can't be parsed.
        String list = c.getSharedPreferences("mk", Context.MODE_PRIVATE).getString("times", "");
        int early = 30;
        int bar = list.indexOf('|');
        if (bar >= 0) { try { early = Math.max(5, Math.min(120, Integer.parseInt(list.substring(bar + 1).trim()))); } catch (Exception ignore) {} list = list.substring(0, bar); }
        String[] arr = list.isEmpty() ? new String[0] : list.split(",");
        // Cancel old + fresh schedule
        for (int pos = 0; pos < 6; pos++) {
            Intent bare = new Intent(c, AlarmReceiver.class);
            // FLAG_NO_CREATE only looks up an existing PendingIntent. Extras are ignored when
            // intents are matched, so this bare intent finds and cancels the slot's earlier alarm.
            // Slots past the end of the list are cancelled and then skipped, which clears trips
            // that were removed.
            PendingIntent old = PendingIntent.getBroadcast(c, 200 + pos, bare, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (old != null) am.cancel(old);
            if (pos >= arr.length) continue;
            String[] p = arr[pos].trim().split(":");
            // Entries without exactly one colon, or with parts that aren't numbers, are skipped,
            // and their slot stays cancelled.
            if (p.length != 2) continue;
            int hh, mm;
            try { hh = Integer.parseInt(p[0]); mm = Integer.parseInt(p[1]); } catch (Exception e) { continue; }
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hh); cal.set(Calendar.MINUTE, mm); cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.MINUTE, -early); // fire "early" minutes BEFORE trip starts
            // If the alarm time has passed (or is under a minute away), move it to tomorrow
            if (cal.getTimeInMillis() <= System.currentTimeMillis() + 60_000) cal.add(Calendar.DAY_OF_MONTH, 1);
            Intent i = new Intent(c, AlarmReceiver.class);
            // Zero-padded label (7 and 5 become "07:05"), which show later parses the hour from.
            i.putExtra("t", (hh < 10 ? "0" : "") + hh + ":" + (mm < 10 ? "0" : "") + mm);
            PendingIntent pi = PendingIntent.getBroadcast(c, 200 + pos, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
                } else {
                    // setAlarmClock is exact and shows the status-bar alarm icon
                    PendingIntent show = PendingIntent.getActivity(c, 300 + pos,
                            new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // The show intent opens MainActivity from the system's next-alarm display.
                    // Each slot gets its own request code, 300 + pos.
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(), show), pi);
                }
            } catch (SecurityException e) {
                // Fallback (permission revoked) -> inexact-while-idle
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
            }
        }
    }
}
