/*
 * Runs TrackService against a local UploadServer stub. setUp points the "renvano.api" system
 * property at the stub, grants fine location and enables the network provider, and tearDown stops
 * the stub and clears the property and TrackService's statics. Locations are injected through the
 * shadow LocationManager and delivered by idling the main looper. Uploads reach the stub from
 * other threads, so the tests poll with await and received. Trip state lives in "pin"/"van", duty
 * in "dpin"/"dvan", and pending_gps.txt in the files directory holds points that could not be
 * sent.
 */
package com.renvano.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.UploadServer;
import stubs.UploadServer.Position;

@RunWith(RobolectricTestRunner.class)
public class TrackServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("mk", Context.MODE_PRIVATE);
    /**
     * The tests check this file's existence and contents to see what the service queued while
     * offline.
     */
    private final File backlog = new File(app.getFilesDir(), "pending_gps.txt");
    private UploadServer server;

    @Before public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which port() then reports.
        server = new UploadServer(0);
        pointAt(server.port());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After public void tearDown() {
        server.stop();
        System.clearProperty("renvano.api");
        TrackService.instance = null;
        TrackService.listener = null;
    }

    /**
     * The system property is read as the upload endpoint, so switching it mid-test moves uploads
     * between the stub and a dead port.
     */
    private static void pointAt(int port) { System.setProperty("renvano.api", "http://127.0.0.1:" + port + "/exec"); }

    /** Points the uploads at a loopback port where nothing listens. */
    private static void goOffline() throws IOException {
        // The port is free once the socket closes, so uploads to it are refused and the service
        // has to queue points.
        try (ServerSocket gone = new ServerSocket(0)) { pointAt(gone.getLocalPort()); }
    }

    private void onTrip() { prefs.edit().putString("pin", "4711").putString("van", "V7").apply(); }

    private void onDuty() { prefs.edit().putString("dpin", "88").putString("dvan", "V2").apply(); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private ServiceController<TrackService> start() {
        // A start id of 1 is used here, and later calls on the same controller pass new ids to run
        // onStartCommand again.
        return Robolectric.buildService(TrackService.class).create().startCommand(0, 1);
    }

    /**
     * JUnit makes a new instance for each test, so the counter restarts at zero and each location
     * gets a later elapsed time.
     */
    private long fixes;

    private void fix(String provider, double lat, float acc, Float speed, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat); l.setLongitude(4.3); l.setAccuracy(acc); l.setTime(time);
        l.setElapsedRealtimeNanos(++fixes * 60_000_000_000L);  // past each provider's update interval
        if (speed != null) l.setSpeed(speed);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        idle();
    }

    /**
     * A GPS location with 10 m accuracy, no speed and the current wall time, which counts as
     * accurate in these tests.
     */
    private void fix(double lat) { fix(LocationManager.GPS_PROVIDER, lat, 10f, null, System.currentTimeMillis()); }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds. The assertion checks once more, so a
        // late success still passes.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(what, done.getAsBoolean());
    }

    /** Waits for n positions, and a little longer, so that one too many shows. */
    private List<Position> received(int n) throws InterruptedException {
        await(n + " positions", () -> server.positions().size() >= n);
        // The extra pause lets an unexpected further upload arrive before callers assert exact
        // sizes.
        Thread.sleep(300);
        return server.positions();
    }

    private static List<Double> lats(List<Position> ps) {
        List<Double> out = new ArrayList<>();
        for (Position p : ps) out.add(p.lat());
        return out;
    }

    private static String title(ServiceController<TrackService> s) {
        // The foreground notification's title is how the tests read which state the service
        // believes it is in.
        return shadowOf(s.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test public void notificationFollowsTripDutyOrReady() {
        ServiceController<TrackService> s = start();
        assertEquals("VANLINE · ready", title(s));
        onDuty();
        s.startCommand(0, 2);
        assertEquals("VANLINE · on duty", title(s));
        // The duty keys are still set, so the trip title winning shows that a trip takes
        // precedence over duty.
        onTrip();
        s.startCommand(0, 3);
        assertEquals("VANLINE · trip running", title(s));
    }

    @Test public void prefersGpsOverNetworkFixes() {
        start();
        List<Double> seen = new ArrayList<>();
        TrackService.listener = (lat, lng, acc, speed, time) -> seen.add(lat);
        fix(LocationManager.GPS_PROVIDER, 52.1, 10f, null, 100_000);
        fix(LocationManager.NETWORK_PROVIDER, 52.2, 30f, null, 110_000);
        fix(LocationManager.NETWORK_PROVIDER, 52.3, 30f, null, 125_000);
        fix(LocationManager.GPS_PROVIDER, 52.4, 10f, null, 126_000);
        // The network location right after the GPS one is dropped, while the later network
        // location, 25 s after the GPS time, is passed on. GPS locations always go through in this
        // sequence.
        assertEquals(List.of(52.1, 52.3, 52.4), seen);
    }

    @Test public void uploadsPositionsOnATrip() throws InterruptedException {
        onTrip();
        start();
        fix(LocationManager.GPS_PROVIDER, 52.1, 10f, 12.5f, System.currentTimeMillis());
        Position p = received(1).get(0);
        // The last field is the speed in km/h: 12.5 m/s × 3.6 = 45.
        assertEquals(new Position("position", "4711", "V7", p.ts(), 52.1, 4.3, 45), p);
    }

    @Test public void uploadsWithin30SecondsOnlyWhenMoved300Metres() throws InterruptedException {
        onTrip();
        start();
        fix(52.0);
        received(1);
        // 0.00108° of latitude is about 120 m at roughly 111 km per degree, too little to send
        // again within 30 seconds. 0.00315° is about 350 m and is sent.
        fix(52.00108);                     // 120 m
        fix(52.00315);                     // 350 m from the last sent
        assertEquals(List.of(52.0, 52.00315), lats(received(2)));
    }

    @Test public void uploadsOnlyOnTripOrDutyAndAccurateFixes() throws InterruptedException {
        start();
        // With neither a trip nor duty set, this location is not uploaded.
        fix(52.0);                         // neither trip nor duty
        onDuty();
        // 250 m accuracy is rejected, so only 52.2 arrives, tagged with the duty pin and van and
        // an empty speed because none was set.
        fix(LocationManager.GPS_PROVIDER, 52.1, 250f, null, System.currentTimeMillis());
        fix(52.2);
        List<Position> got = received(1);
        assertEquals(1, got.size());
        assertEquals(new Position("position", "88", "V2", got.get(0).ts(), 52.2, 4.3, ""), got.get(0));
    }

    @Test public void keepsABacklogOfflineAndSendsItAsABatch() throws Exception {
        onTrip();
        start();
        goOffline();
        fix(LocationManager.GPS_PROVIDER, 52.0, 10f, 10f, System.currentTimeMillis());
        // The failed upload is queued to the backlog file, and nothing reaches the stub.
        await("backlog written", backlog::exists);
        assertTrue(server.positions().isEmpty());
        pointAt(server.port());
        fix(52.004);
        // Once back online, the next location is sent live as "position" first. The queued point
        // follows as "position_batch" with its speed, 10 m/s × 3.6 = 36, and the file is removed.
        await("backlog sent", () -> !backlog.exists());
        List<Position> got = received(2);
        assertEquals(2, got.size());
        assertEquals(new Position("position", "4711", "V7", got.get(0).ts(), 52.004, 4.3, ""), got.get(0));
        Position queued = got.get(1);
        assertEquals(new Position("position_batch", "4711", "V7", queued.ts(), 52.0, 4.3, 36), queued);
    }

    private void writeBacklog(int lines) throws IOException {
        try (FileWriter w = new FileWriter(backlog)) {
            // Each line is a JSON-style array of time, latitude, longitude and speed. The times
            // are distinct so the batches can be checked for duplicates.
            for (int i = 0; i < lines; i++) w.write("[" + (1_700_000_000_000L + i) + ",52.00000,4.30000,\"\"]\n");
        }
    }

    @Test public void sendsALongBacklogInChunksEachPointOnce() throws Exception {
        writeBacklog(301);
        onTrip();
        start();
        fix(52.1);
        await("backlog sent", () -> !backlog.exists());
        // 301 queued points plus one live point make 302. The distinct count proves each backlog
        // point arrived exactly once, however the batches were split.
        List<Position> got = received(302);
        assertEquals(302, got.size());
        assertEquals(301, got.stream().filter(p -> p.action().equals("position_batch")).map(Position::ts).distinct().count());
    }

    @Test public void capsTheBacklogKeepingTheLatestHalf() throws Exception {
        // The file is expected to be cut to its newest 10,000 lines before the new point is
        // appended, giving 10,001 lines.
        writeBacklog(20_000);              // about 720 KB
        onTrip();
        start();
        goOffline();
        fix(52.1);
        await("point queued", () -> {
            try { return Files.readAllLines(backlog.toPath()).size() == 10_001; } catch (IOException e) { return false; }
        });
        List<String> kept = Files.readAllLines(backlog.toPath());
        // The oldest line kept is backlog index 10,000, so the first half was dropped and the
        // newest half kept. The new point sits last, written with five decimals.
        assertTrue(kept.get(0), kept.get(0).startsWith("[" + (1_700_000_000_000L + 10_000) + ","));
        assertTrue(kept.get(10_000), kept.get(10_000).contains(",52.10000,4.30000,"));
    }

    private boolean stopsWhenTheAppCloses() {
        // A fresh service each time, so the result depends only on the current preferences.
        TrackService s = start().get();
        s.appClosed();
        idle();
        return shadowOf(s).isStoppedBySelf();
    }

    @Test public void closingTheAppStopsTheTrackerUnlessATripOrRadioDutyRuns() {
        TrackService s = start().get();
        // Destroying MainActivity is expected to reach the running service and stop it when
        // nothing needs tracking.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        idle();
        assertTrue(shadowOf(s).isStoppedBySelf());
        onDuty();
        assertTrue("duty on a phone", stopsWhenTheAppCloses());
        prefs.edit().putBoolean("radio", true).apply();
        // Duty keeps the tracker alive after close only in radio mode. A trip keeps it alive even
        // with radio off.
        assertFalse("duty on a radio", stopsWhenTheAppCloses());
        prefs.edit().putBoolean("radio", false).apply();
        onTrip();
        assertFalse("trip", stopsWhenTheAppCloses());
    }

    @Test public void tripChangesStopTheTrackerOnlyOnceTheAppIsClosed() {
        TrackService open = start().get();
        // While the app is open, a trip change never stops the tracker.
        open.tripChanged();
        idle();
        assertFalse(shadowOf(open).isStoppedBySelf());
        onTrip();
        TrackService s = start().get();
        s.appClosed();
        idle();
        assertFalse(shadowOf(s).isStoppedBySelf());
        // With the app closed, emptying "pin" and signalling a trip change ends the trip, and the
        // tracker stops itself.
        prefs.edit().putString("pin", "").apply();
        s.tripChanged();
        idle();
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
