/*
 * Tests how trip alarms and the keepalive watchdog are scheduled, using Robolectric's shadow
 * AlarmManager. Each test writes a "times" preference, calls AlarmReceiver.scheduleAll or
 * keepAlive, and then reads the shadow's queue. Trip alarms and the watchdog are told apart by
 * their saved intent: trip alarms carry a "t" extra holding the slot label, and the watchdog has
 * the action "keepalive". Firing an alarm through the shadow and then idling the main looper runs
 * the receiver. The tests then check the notification, the started activity or service, and the
 * re-armed queue.
 */
package com.renvano.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    /**
     * The "mk" preferences and the alarm shadow are shared by every helper, so a later step sees
     * what an earlier step stored or scheduled.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("mk", Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Only alarms whose saved intent has a "t" extra count as trips, so the watchdog never
     * inflates the counts asserted below.
     */
    private List<ScheduledAlarm> trips() {
        return alarms.getScheduledAlarms().stream()
                .filter(al -> shadowOf(al.operation).getSavedIntent().hasExtra("t")).collect(Collectors.toList());
    }

    /**
     * Returns null when no keepalive alarm is queued, so callers can assert on its presence.
     */
    private ScheduledAlarm watchdog() {
        return alarms.getScheduledAlarms().stream()
                .filter(al -> "keepalive".equals(shadowOf(al.operation).getSavedIntent().getAction())).findFirst().orElse(null);
    }

    /**
     * apply() updates the in-memory preferences at once, so scheduleAll reads the new string in
     * the same step. The result holds the queue after scheduling, including any cancellations.
     */
    private List<ScheduledAlarm> schedule(String times) {
        prefs.edit().putString("times", times).apply();
        AlarmReceiver.scheduleAll(app);
        return trips();
    }

    private static String label(ScheduledAlarm al) { return shadowOf(al.operation).getSavedIntent().getStringExtra("t"); }

    /** Asserts the alarm fires within the next day, lead minutes before its trip time. */
    private static void assertLead(int lead, ScheduledAlarm al) {
        // The window runs from now to one day plus a minute of slack ahead. A slot whose time has
        // already passed today must land tomorrow, not in the past.
        long now = System.currentTimeMillis();
        assertTrue(al.triggerAtTime > now && al.triggerAtTime <= now + 24 * 3600_000L + 60_000);
        Calendar trip = Calendar.getInstance();
        // Adding the lead back recovers the trip time in local time. For example, lead 45 and
        // trigger 06:45 give 07:30, which must equal the alarm's label. Locale.US keeps the digits
        // ASCII.
        trip.setTimeInMillis(al.triggerAtTime + lead * 60_000L);
        assertEquals(label(al), String.format(Locale.US, "%02d:%02d", trip.get(Calendar.HOUR_OF_DAY), trip.get(Calendar.MINUTE)));
    }

    /**
     * Delivers queued main-looper work, such as a fired alarm's broadcast, before the assertions
     * run.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void assertServiceStarted(boolean started) {
        // getNextStartedService consumes one entry, so successive calls see successive starts and
        // get null once none are left.
        Intent i = shadowOf(app).getNextStartedService();
        if (started) assertEquals(TrackService.class.getName(), i.getComponent().getClassName());
        else assertNull(i);
    }

    @Test public void armsEachTripTimeItsLeadBeforeMovingPassedOnesToTomorrow() {
        Calendar now = Calendar.getInstance();
        // The current minute is no longer in the future by the time scheduleAll runs, so that slot
        // must move to tomorrow. With lead 45 it fires about 23 h 15 min from now, which is inside
        // assertLead's window.
        String passed = String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // The "|45" suffix sets the lead for every slot in the list.
        List<ScheduledAlarm> armed = schedule("07:30,14:05," + passed + "|45");
        assertEquals(3, armed.size());
        for (ScheduledAlarm al : armed) assertLead(45, al);
        // Both sides are sorted because the shadow's queue order is not part of the contract.
        assertEquals(List.of("07:30", "14:05", passed).stream().sorted().collect(Collectors.toList()),
                armed.stream().map(AlarmReceiverTest::label).sorted().collect(Collectors.toList()));
    }

    @Test public void leadDefaultsTo30AndStaysWithin5To120() {
        // No suffix and the non-numeric "soon" both fall back to 30. 500 is clamped down to 120,
        // and 1 is raised to 5.
        assertLead(30, schedule("14:05").get(0));
        assertLead(30, schedule("14:05|soon").get(0));
        assertLead(120, schedule("14:05|500").get(0));
        assertLead(5, schedule("14:05|1").get(0));
    }

    @Test public void cancelsRemovedSlotsAndSkipsWhatIsNotATime() {
        assertEquals(2, schedule("07:30,14:05").size());
        // Rescheduling with only 14:05 must cancel the 07:30 alarm left from the step before,
        // leaving one labelled alarm.
        assertEquals(List.of("14:05"), schedule("14:05").stream().map(AlarmReceiverTest::label).collect(Collectors.toList()));
        // Malformed entries are skipped rather than failing. This also cancels the 14:05 alarm
        // still armed from the previous step, as does the empty string after it.
        assertEquals(0, schedule("7.30,noon,14:x").size());
        assertEquals(0, schedule("").size());
    }

    @Test public void exactWhenAllowedElseInexact() {
        // The shadow denies exact alarms by default, so the expected alarm is inexact but still
        // allowed while idle, with no alarm-clock info.
        ScheduledAlarm inexact = schedule("14:05").get(0);
        assertTrue(inexact.allowWhileIdle);
        assertNull(inexact.getAlarmClockInfo());
        // Once exact alarms are allowed, the alarm is set as an alarm clock whose show intent
        // opens MainActivity.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ScheduledAlarm exact = schedule("14:05").get(0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(exact.getAlarmClockInfo().getShowIntent()).getSavedIntent().getComponent().getClassName());
    }

    @Test public void firedAlarmShowsTheTripAndReArms() {
        alarms.fireAlarm(schedule("14:05").get(0));
        idle();
        // 114 is the notification id the receiver is expected to post for a trip alarm.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(114);
        assertNotNull(n);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).contains("Trip at 14:05"));
        assertNotNull("the icon resolves from the app's resources", n.getSmallIcon().loadDrawable(app));
        // The full-screen intent and the directly started activity both open MainActivity with the
        // "alarm" flag, which MainActivityTest shows leads to the trip page.
        Intent open = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("alarm", false));
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("alarm", false));
        // After firing, exactly one trip alarm remains: the slot is re-armed for the next day with
        // the default 30-minute lead.
        assertEquals(1, trips().size());
        assertLead(30, trips().get(0));
    }

    @Test public void watchdogStartsTheTrackerForAVanOnARadioWithLocation() {
        AlarmReceiver.keepAlive(app);
        prefs.edit().putString("dvan", "V2").putBoolean("radio", true).apply();
        // Three rounds narrow the conditions. A van alone without location permission starts
        // nothing, permission with radio off starts nothing, and both together start TrackService.
        alarms.fireAlarm(watchdog());
        idle();
        assertServiceStarted(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.edit().putBoolean("radio", false).apply();
        alarms.fireAlarm(watchdog());
        idle();
        assertServiceStarted(false);
        prefs.edit().putBoolean("radio", true).apply();
        alarms.fireAlarm(watchdog());
        idle();
        assertServiceStarted(true);
        // The watchdog re-arms itself about 15 minutes ahead. The lower bound of 14 minutes leaves
        // room for time spent running the test.
        long in15 = watchdog().triggerAtTime - System.currentTimeMillis();
        assertTrue(in15 > 14 * 60_000L && in15 <= 15 * 60_000L);
    }

    @Test public void bootReArmsAlarmsAndWatchdogAndStartsTheTrackerOnDuty() {
        prefs.edit().putString("times", "07:30").putString("dvan", "V2").putBoolean("radio", true).apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The boot broadcast alone must restore both the trip alarm and the watchdog, and it
        // starts the tracker because a duty van, radio mode and location permission are all
        // present.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(1, trips().size());
        assertNotNull(watchdog());
        assertServiceStarted(true);
    }
}
