/*
 * Runs a location-type foreground service that listens to GPS and network fixes, forwards each
 * accepted fix to an optional live-screen listener, and uploads throttled positions as JSON over
 * HTTP POST while a trip or duty pin/van pair is stored. Fixes arrive on the main looper through
 * onLocationChanged, which prefers GPS and then calls maybeSend. Each upload runs on its own
 * thread, and a failed upload appends a point to a backlog file that the next successful upload
 * sends in batches. The static fields are shared with other code, and the "mk" preferences decide
 * whether tracing happens, what the notification says and whether tripChanged or appClosed stop
 * the service.
 */
package com.renvano.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Live trip tracker: one GPS fix → (1) live map to the rider screen,
 * (2) upload to the cloud (30 s / 300 m, survives offline), while the driver
 * is on shift or on a trip. Foreground service = stays alive with screen off.
 */
public class TrackService extends Service implements LocationListener {

    /**
     * The endpoint every upload posts to; post opens a new connection to it for each body. The
     * system property renvano.api, where set, names another endpoint in its place.
     */
    static final String API = "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec";
    /**
     * Notification channel id, used both when creating the channel and when building the
     * notification on API 26+.
     */
    static final String CH = "trip";

    /**
     * Speed is in metres per second as Location delivers it, or -1 when the fix has no speed; time
     * is the fix's own timestamp.
     */
    interface Listener { void onLocation(double lat, double lng, float acc, float speed, long time); }
    /**
     * Set in onCreate and cleared in onDestroy; startIfDuty checks it so a running service is not
     * started again.
     */
    static volatile TrackService instance;      // the running service, or null
    static volatile Listener listener;          // live updates for the open Live screen
    static volatile boolean pageVisible;        // whether the Live screen is visible

    /**
     * Main-looper handler, so the stop checks and stopAll posted by tripChanged and appClosed run
     * on the same thread as the location callbacks.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private LocationManager lm;
    private PowerManager.WakeLock wake;
    /**
     * last is the most recent accepted fix, used for the provider preference and resend; lastSent
     * and lastSentAt hold the fix and wall-clock time of the last upload attempt for the throttle.
     */
    private Location last, lastSent;
    private long lastSentAt;
    /**
     * Starts true and is set again on every start command; only appClosed clears it, and while it
     * is true tripChanged never stops the service.
     */
    private boolean appOpen = true;
    /**
     * Static lock serialising every append, rewrite and delete of the backlog file across upload
     * threads.
     */
    private static final Object QLOCK = new Object();

    /** True on devices flagged as a radio, or on tablets (smallest width ≥ 600 dp). */
    static boolean isRadio(Context ctx) {
        // The stored flag wins outright; otherwise a smallestScreenWidthDp of 600 counts as a
        // radio and 599 does not.
        return ctx.getSharedPreferences("mk", MODE_PRIVATE).getBoolean("radio", false)
                || ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Start tracking if a van is set, the service isn't running, the device is a radio and location is permitted. */
    static void startIfDuty(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("mk", MODE_PRIVATE);
            // Either a duty van or a trip van is enough here; pins are not checked, unlike dutyOn.
            boolean has = !p.getString("dvan", "").isEmpty() || !p.getString("van", "").isEmpty();
            if (!has || instance != null || !isRadio(ctx)) return;
            if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) return;
            Intent i = new Intent(ctx, TrackService.class);
            // From API 26 this start must be followed promptly by startForeground, which onCreate
            // does through goForeground.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception ignored) {}
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            NotificationChannel ch = new NotificationChannel(CH, "Trip running", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // Both calls repeat in onStartCommand; startGps returns early once lm is set, so repeated
        // starts never register the listener twice.
        goForeground();
        startGps();
    }

    @Override
    public int onStartCommand(Intent i, int f, int id) {
        // Any new start command marks the app as open again, disabling the stop check in
        // tripChanged until appClosed runs.
        appOpen = true;
        goForeground();
        startGps();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    // ── "on shift or on a trip" decides whether we trace the route ──
    private boolean tripOn() {
        SharedPreferences p = getSharedPreferences("mk", MODE_PRIVATE);
        // A trip needs both pin and van; with only one stored it counts as off.
        return !p.getString("pin", "").isEmpty() && !p.getString("van", "").isEmpty();
    }
    private boolean dutyOn() {
        SharedPreferences p = getSharedPreferences("mk", MODE_PRIVATE);
        // For example, dpin and dvan set with pin empty gives dutyOn true and tripOn false.
        return tripOn() || (!p.getString("dpin", "").isEmpty() && !p.getString("dvan", "").isEmpty());
    }

    private Notification note() {
        Intent tap = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, tap, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The texts pick trip over duty over ready, so a running trip shows the trip text even
        // though dutyOn is also true.
        boolean trip = tripOn(), duty = dutyOn();
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        return b.setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(trip ? "VANLINE · trip running" : duty ? "VANLINE · on duty" : "VANLINE · ready")
                .setContentText(trip ? "Riders can see the van. Don't swipe away VANLINE."
                        : duty ? "Boss can see the van. Keep the app running."
                        : "GPS on – the trip starts by itself when the van moves.")
                .setOngoing(true).setContentIntent(pi).build();
    }

    private void goForeground() {
        try {
            // If startForeground throws, the service stops itself instead of running without its
            // notification.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(1, note(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(1, note());
        } catch (Exception e) { stopSelf(); }
    }

    private void startGps() {
        // lm doubles as the "already started" flag; stopAll clears it.
        if (lm != null) return;
        // Without fine location permission nothing is registered and lm stays null, so a later
        // start command tries again.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) return;
        try {
            // GPS every 4 s and network every 15 s, both with no minimum distance and delivered on
            // the main looper; a provider disabled now is skipped.
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 0f, this, Looper.getMainLooper());
        } catch (Exception ignored) {}
        try {
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 0f, this, Looper.getMainLooper());
        } catch (Exception ignored) {}
        try {
            // A cached GPS fix younger than 120000 ms is fed in at once, so the listener and
            // upload need not wait for the first live fix.
            Location gl = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gl != null && System.currentTimeMillis() - gl.getTime() < 120000) onLocationChanged(gl);
        } catch (Exception ignored) {}
        holdWake();
    }

    // The phone sleeps with the screen off → GPS would freeze. A partial wake lock
    // keeps the CPU (and therefore location) working.
    private void holdWake() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return;
        // Not reference counted, so a single release frees it however many times acquire ran.
        if (wake == null) { wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vanline:trip"); wake.setReferenceCounted(false); }
        // The timeout lets the lock lapse by itself; the isHeld check means a later call keeps the
        // existing expiry.
        if (!wake.isHeld()) wake.acquire(14 * 3600 * 1000L); // 14 h cap
    }

    @Override
    public void onLocationChanged(Location l) {
        // Keep whichever fix is best — GPS beats network unless it's stale.
        if (last != null) {
            // Example: a GPS fix at t=100000 ms then a network fix at t=110000 ms is dropped, 10 s
            // being under 20 s; at t=125000 ms it replaces the GPS fix. A GPS fix always replaces
            // what came before.
            if ("network".equals(l.getProvider()) && "gps".equals(last.getProvider())
                    && l.getTime() - last.getTime() < 20000) return;
        }
        last = l;
        // Read once into a local because the volatile field may be cleared between the null check
        // and the call.
        Listener L = listener;
        if (L != null) L.onLocation(l.getLatitude(), l.getLongitude(), l.getAccuracy(),
                l.hasSpeed() ? l.getSpeed() : -1f, l.getTime());
        // Every accepted fix reaches the listener, but uploads still pass maybeSend's own duty,
        // accuracy and throttle filters.
        maybeSend(l);
    }

    /** Re-delivers the last fix to the listener, if both exist. */
    void resend() { Location l = last; Listener L = listener; if (l != null && L != null)
        L.onLocation(l.getLatitude(), l.getLongitude(), l.getAccuracy(),
                l.hasSpeed() ? l.getSpeed() : -1f, l.getTime()); }

    // ── upload: 30 s / 300 m throttle, with an offline backlog ──
    private void maybeSend(Location l) {
        if (!dutyOn()) return;                       // not on shift or trip → don't trace
        if (l.getAccuracy() > 200) return;           // ignore wild network jumps
        long now = System.currentTimeMillis();
        // With no earlier upload the distance is treated as huge, so the first qualifying fix
        // always goes out.
        float moved = lastSent == null ? 1e9f : l.distanceTo(lastSent);
        // Sends when 30 s have passed or the van moved 300 m: 10 s and 350 m sends, 10 s and 120 m
        // waits.
        if (now - lastSentAt < 30000 && moved < 300) return;
        // The throttle advances before the result is known, so a failed upload still resets the 30
        // s / 300 m window.
        lastSentAt = now; lastSent = l;
        SharedPreferences p = getSharedPreferences("mk", MODE_PRIVATE);
        // A trip beats duty-only mode
        String pin = p.getString("pin", "").isEmpty() ? p.getString("dpin", "") : p.getString("pin", "");
        String van = p.getString("van", "").isEmpty() ? p.getString("dvan", "") : p.getString("van", "");
        // Speed becomes rounded km/h, e.g. 12.5 m/s gives 45, or an empty JSON string without
        // speed; Locale.US keeps a dot as decimal separator.
        String msg = String.format(Locale.US,
                "{\"action\":\"position\",\"pin\":\"%s\",\"van\":\"%s\",\"lat\":%.5f,\"lng\":%.5f,\"speed\":%s,\"src\":\"app\"}",
                esc(pin), esc(van), l.getLatitude(), l.getLongitude(),
                l.hasSpeed() ? String.valueOf(Math.round(l.getSpeed() * 3.6f)) : "\"\"");
        // The same fix in compact form for the backlog, stamped with the send time rather than the
        // fix time.
        String point = String.format(Locale.US, "[%d,%.5f,%.5f,%s]",
                now, l.getLatitude(), l.getLongitude(),
                l.hasSpeed() ? String.valueOf(Math.round(l.getSpeed() * 3.6f)) : "\"\"");
        // Network I/O cannot run on the main looper; after a success the backlog is sent under the
        // current pin and van.
        new Thread(() -> {
            if (!post(msg)) queueAdd(point);
            else flushQueue(pin, van);
        }).start();
    }

    // offline backlog queue: append "[ts,lat,lng,spd]\n"
    private File qFile() { return new File(getFilesDir(), "pending_gps.txt"); }

    private void queueAdd(String point) {
        synchronized (QLOCK) {
            try {
                File f = qFile();
                // Once the file passes 600000 bytes the older half of its lines is dropped before
                // appending.
                if (f.length() > 600000) {          // cap ~600 KB ≈ keep latest
                    List<String> ls = readLines(f);
                    writeLines(f, ls.subList(ls.size() / 2, ls.size()));
                }
                try (FileWriter w = new FileWriter(f, true)) { w.write(point + "\n"); }
            } catch (Exception ignored) {}
        }
    }

    private static List<String> readLines(File f) throws IOException {
        List<String> ls = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            // Lines of four characters or fewer are skipped, which drops blank lines.
            String s; while ((s = r.readLine()) != null) if (s.length() > 4) ls.add(s);
        }
        return ls;
    }
    private static void writeLines(File f, List<String> ls) throws IOException {
        try (FileWriter w = new FileWriter(f, false)) {
            for (String s : ls) { w.write(s); w.write('\n'); }
        }
    }

    // flush in chunks of 150; stop at the first failure
    private void flushQueue(String pin, String van) {
        synchronized (QLOCK) {
            try {
                File f = qFile();
                if (!f.exists() || f.length() == 0) return;
                List<String> ls = readLines(f);
                int i = 0;
                while (i < ls.size()) {
                    // Example: 320 queued lines go out as batches 0–149, 150–299 and 300–319.
                    int end = Math.min(ls.size(), i + 150);
                    StringBuilder pts = new StringBuilder();
                    for (int k = i; k < end; k++) { if (pts.length() > 0) pts.append(','); pts.append(ls.get(k)); }
                    String batch = "{\"action\":\"position_batch\",\"pin\":\"" + esc(pin) + "\",\"van\":\"" + esc(van)
                            + "\",\"src\":\"app\",\"points\":[" + pts + "]}";
                    // Only unsent lines are written back, so accepted batches are not resent and
                    // the next success resumes there.
                    if (!post(batch)) { writeLines(f, ls.subList(i, ls.size())); return; }
                    i = end;
                }
                // Reached only when every batch succeeded.
                f.delete();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Backslashes are escaped first so the backslash added before a quote is not doubled again.
     */
    private static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    private static boolean post(String body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(System.getProperty("renvano.api", API)).openConnection();
            c.setConnectTimeout(20000); c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(true);
            c.setDoOutput(true); c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/plain;charset=utf-8");
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
            int code = c.getResponseCode();
            // Any 2xx or 3xx status counts as delivered; any exception, including a 20 s timeout,
            // returns false so the caller queues the point.
            return code >= 200 && code < 400;
        } catch (Exception e) { return false; }
        finally { if (c != null) c.disconnect(); }
    }

    /** Refreshes the notification and stops if the app is closed and nothing keeps the service running. */
    void tripChanged() {
        h.post(() -> {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Reusing id 1 replaces the foreground notification so its text follows the new trip
            // or duty state.
            if (nm != null) nm.notify(1, note());
            if (!appOpen && !tripOn() && !(dutyOn() && isRadio(this))) stopAll();
        });
    }

    /** Stops unless a trip runs, or duty is on and this is a radio device. */
    void appClosed() {
        // Cleared before the posted check so later tripChanged calls may also stop the service.
        appOpen = false;
        h.post(() -> { if (!tripOn() && !(dutyOn() && isRadio(this))) stopAll(); });
    }

    private void stopAll() {
        if (lm != null) { try { lm.removeUpdates(this); } catch (Exception ignored) {} lm = null; }
        if (wake != null && wake.isHeld()) wake.release();
        // stopForeground(true) also removes the notification; stopSelf then leads to onDestroy.
        stopForeground(true);
        stopSelf();
    }

    @Override public void onProviderEnabled(String s) {}
    @Override public void onProviderDisabled(String s) {}
    @Override public void onStatusChanged(String s, int i, Bundle b) {}

    @Override public void onDestroy() {
        if (lm != null) { try { lm.removeUpdates(this); } catch (Exception ignored) {} }
        if (wake != null && wake.isHeld()) wake.release();
        // Cleared last so startIfDuty can start a fresh service.
        instance = null;
        super.onDestroy();
    }
}
