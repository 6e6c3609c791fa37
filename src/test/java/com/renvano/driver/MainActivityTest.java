/*
 * Tests MainActivity under Robolectric. Each test launches the activity, takes its WebView from
 * the content view, and inspects the shadow WebView for loaded URLs, evaluated JavaScript, the
 * installed clients and the object registered as "MKNative". Permission dialogs are simulated by
 * reading the pending request intent and feeding back a result. Bridge methods are called directly
 * to check what reaches the "mk" preferences, the alarm queue, started activities and
 * TrackService. TrackService's static instance and listener outlive any one activity, so they are
 * reset after each test to keep the tests independent.
 */
package com.renvano.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = MainActivity.SITE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("mk", Context.MODE_PRIVATE);

    /**
     * A live TrackService.instance would make later tests take the refresh path instead of
     * starting the service, and a stale listener could push JavaScript into a destroyed WebView.
     */
    @After public void clearStatics() { TrackService.instance = null; TrackService.listener = null; }

    /**
     * setup() drives the activity through create, start, resume and visible, so onCreate's
     * permission requests, page load and service start have all happened when this returns.
     */
    private MainActivity launch(Intent i) { return Robolectric.buildActivity(MainActivity.class, i).setup().get(); }

    private MainActivity launch() {
        // The launcher intent carries no data and no "alarm" extra, so the activity opens its
        // default page.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static WebView webOf(Activity a) { return (WebView) shadowOf(a).getContentView(); }

    private static ShadowWebView web(Activity a) { return shadowOf(webOf(a)); }

    /**
     * The bridge is fetched back from the shadow under the name the page uses, so these tests call
     * the same object the page's JavaScript would.
     */
    private static MainActivity.Bridge bridge(Activity a) { return (MainActivity.Bridge) web(a).getJavascriptInterface("MKNative"); }

    private static List<String> asked(Activity a) {
        // Throws if nothing was requested. Tests that expect no request use
        // getLastRequestedPermission directly with assertNull.
        return Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    private void grant(String... p) { shadowOf(app).grantPermissions(p); }

    /** Grants what the launch asks for, so that it asks nothing. */
    private void grantLaunch() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
    }

    /** Answers the activity's pending permission request as the system's dialog does. */
    private static void answer(Activity a, int result) {
        // Robolectric models requestPermissions as a started activity carrying the requested
        // names. Consuming it here also keeps it out of later getNextStartedActivity checks.
        Intent ask = shadowOf(a).getNextStartedActivity();
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // A RESULT_OK reply with the names and results extras is routed by Activity to
        // onRequestPermissionsResult. Every name gets the same result.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private boolean watchdogArmed() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .anyMatch(al -> "keepalive".equals(shadowOf(al.operation).getSavedIntent().getAction()));
    }

    private void assertServiceStarted(boolean started) {
        Intent i = shadowOf(app).getNextStartedService();
        if (started) assertEquals(TrackService.class.getName(), i.getComponent().getClassName());
        else assertNull(i);
    }

    // The start. Run it alone with: mvn -B test -Dtest=MainActivityTest#opensTheApp
    @Test public void opensTheApp() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = launch();
        // peekNextStartedService does not consume the entry, so assertServiceStarted below still
        // sees the start.
        System.out.println("MainActivity loaded " + web(a).getLastLoadedUrl()
                + " and started " + shadowOf(app).peekNextStartedService());
        // With fine location granted, the launch loads SITE plus "/app/", starts TrackService and
        // arms the keepalive watchdog.
        assertEquals(SITE + "/app/", web(a).getLastLoadedUrl());
        assertServiceStarted(true);
        assertTrue(watchdogArmed());
    }

    @Test public void withoutLocationAsksAndTellsThePage() {
        MainActivity a = launch();
        // With nothing granted, all four permissions are asked for in one request, in this order.
        // The page is told at once through MKNativeLocErr(1), and no tracker starts.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA), asked(a));
        assertEquals("window.MKNativeLocErr&&MKNativeLocErr(1)", web(a).getLastEvaluatedJavascript());
        assertServiceStarted(false);
    }

    @Test public void opensDeepLinksAndAlarms() {
        MainActivity alarm = launch(new Intent().putExtra("alarm", true));
        assertEquals(SITE + "/trip/", web(alarm).getLastLoadedUrl());
        // An "alarm" launch opens the trip page and is allowed to show over the lock screen.
        assertTrue(shadowOf(alarm).getShowWhenLocked());

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/trip/5"))).setup();
        assertEquals(SITE + "/trip/5", web(c.get()).getLastLoadedUrl());
        // An alarm arriving while a trip page is already shown leaves that page in place instead
        // of reloading "/trip/".
        c.newIntent(new Intent().putExtra("alarm", true));
        assertEquals("already on a trip page", SITE + "/trip/5", web(c.get()).getLastLoadedUrl());
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/van/7")));
        assertEquals(SITE + "/van/7", web(c.get()).getLastLoadedUrl());
        // A view link to another host is ignored, so the van page stays loaded.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/trip/1")));
        assertEquals(SITE + "/van/7", web(c.get()).getLastLoadedUrl());
        // From a non-trip page, the same alarm intent does switch to "/trip/".
        c.newIntent(new Intent().putExtra("alarm", true));
        assertEquals(SITE + "/trip/", web(c.get()).getLastLoadedUrl());
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET request with a gesture, which is enough for
        // shouldOverrideUrlLoading to decide by URL alone.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void keepsOwnLinksAndSendsOthersOut() {
        grantLaunch();
        MainActivity a = launch();
        WebViewClient client = web(a).getWebViewClient();
        // A false return keeps the page in the WebView. This holds for the site's own paths and
        // for a subdomain of HOST, even over plain http, and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(webOf(a), request(SITE + "/app/list")));
        assertFalse(client.shouldOverrideUrlLoading(webOf(a), request("http://depot." + MainActivity.HOST + "/")));
        assertNull(shadowOf(a).getNextStartedActivity());
        // "x" + HOST only ends with the host's text and is not a subdomain, so like the tel: link
        // it is handed to the system as ACTION_VIEW and the method returns true.
        for (String out : new String[]{"https://x" + MainActivity.HOST + "/", "tel:+3120555"}) {
            assertTrue(client.shouldOverrideUrlLoading(webOf(a), request(out)));
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(out, view.getDataString());
        }
    }

    @Test public void intentLinksFallBackToTheBrowserOrMarket() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("https");
        f.addDataScheme("market");
        // The fake browser handles only https and market links. checkActivities(true) makes
        // startActivity throw for intents nothing resolves, so the zxing intent itself can never
        // open.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, f);
        shadowOf(app).checkActivities(true);
        grantLaunch();
        MainActivity a = launch();
        WebViewClient client = web(a).getWebViewClient();
        String scan = "intent://scan/#Intent;scheme=zxing;package=org.example.scan;";
        // With S.browser_fallback_url, the URL-decoded fallback opens in the browser.
        assertTrue(client.shouldOverrideUrlLoading(webOf(a),
                request(scan + "S.browser_fallback_url=https%3A%2F%2Fscan.example%2Fget;end")));
        assertEquals("https://scan.example/get", shadowOf(a).getNextStartedActivity().getDataString());
        // Without a fallback, the package name from the intent link becomes a market details link.
        assertTrue(client.shouldOverrideUrlLoading(webOf(a), request(scan + "end")));
        assertEquals("market://details?id=org.example.scan", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test public void feedsNativeFixesToThePage() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = launch();
        // The activity registers as TrackService's listener, so locations the service reports
        // reach the page as JavaScript calls.
        Robolectric.buildService(TrackService.class).create();
        Location l = new Location("gps");
        l.setLatitude(52.1); l.setLongitude(4.3); l.setAccuracy(8f); l.setTime(1000);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        idle();
        // The arguments are latitude, longitude, accuracy, speed and time. The location has no
        // speed set, and the expected call carries -1.0 for it.
        String fix = "window.MKNativeLoc&&MKNativeLoc(52.1,4.3,8.0,-1.0,1000)";
        assertEquals(fix, web(a).getLastEvaluatedJavascript());
        // When a page finishes loading, a guarded script is injected first, and the last location
        // is sent again after the looper idles so the new page has a position too.
        web(a).getWebViewClient().onPageFinished(webOf(a), SITE + "/app/");
        assertTrue(web(a).getLastEvaluatedJavascript().startsWith("(function(){if(window.__mkGeo)return;"));
        idle();
        assertEquals(fix, web(a).getLastEvaluatedJavascript());
    }

    private static WebChromeClient.FileChooserParams params(int mode, String... accept) {
        // createIntent uses only the first accept type, which is enough for the activity to wrap
        // it in a chooser.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept[0]); }
        };
    }

    @Test public void fileChooserWithCameraAnswersThePageOnce() {
        // With CAMERA granted, the chooser offers a capture intent as its first initial intent,
        // writing to a content URI under the "com.renvano.driver.files" authority.
        grant(Manifest.permission.CAMERA);
        MainActivity a = launch();
        WebChromeClient chrome = web(a).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(webOf(a), got::add, params(0, "image/*")));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent cam = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri photo = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.renvano.driver.files", photo.getAuthority());
        assertTrue(photo.getPath(), photo.getPath().startsWith("/cam/p"));
        // A RESULT_OK reply with no data means the camera wrote the photo, so the page receives
        // the capture URI. The duplicate reply is ignored, leaving one callback.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(1, got.size());
        assertArrayEquals(new Uri[]{photo}, got.get(0));

        Uri one = Uri.parse("content://media/1"), two = Uri.parse("content://media/2");
        chrome.onShowFileChooser(webOf(a), got::add, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "video/*"));
        chooser = shadowOf(a).getNextStartedActivity();
        // In open-multiple mode the wrapped intent sets EXTRA_ALLOW_MULTIPLE, and picked items
        // come back from the clip data in their order.
        assertTrue(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{one, two}, got.get(1));

        chrome.onShowFileChooser(webOf(a), got::add, params(0, "image/*"));
        // A single pick returned as the intent's data is delivered as a one-element array.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, got.get(2));

        chrome.onShowFileChooser(webOf(a), got::add, params(0, "image/*"));
        // Opening a second chooser answers the first pending callback with null, so the page never
        // waits on a callback that was dropped. That null is got.get(3).
        chrome.onShowFileChooser(webOf(a), got::add, params(0, "image/*"));
        assertNull("a newer chooser answers the older one", got.get(3));
        // A cancelled chooser also answers null, so every onShowFileChooser call ends with exactly
        // one callback. That makes five entries in all.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(5, got.size());
        assertNull(got.get(4));
    }

    private static class PageRequest extends PermissionRequest {
        /**
         * answer stays null until the activity grants or denies, so a null value means the request
         * is still pending. origin defaults to the site and can be changed before the request is
         * made.
         */
        final String[] resources; String answer, origin = SITE;
        PageRequest(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { answer = "granted " + String.join(",", r); }
        @Override public void deny() { answer = "denied"; }
    }

    @Test public void microphoneWaitsForRecordAudio() {
        grantLaunch();
        MainActivity a = launch();
        WebChromeClient chrome = web(a).getWebChromeClient();
        PageRequest mic = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Audio capture needs the RECORD_AUDIO runtime permission, so the page's request is held
        // unanswered while the system dialog is shown.
        chrome.onPermissionRequest(mic);
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), asked(a));
        assertNull(mic.answer);
        answer(a, PackageManager.PERMISSION_GRANTED);
        assertEquals("granted " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, mic.answer);

        PageRequest again = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(again);
        // A denied dialog leads to deny() on the pending request.
        answer(a, PackageManager.PERMISSION_DENIED);
        assertEquals("denied", again.answer);

        PageRequest video = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // Video capture is granted at once because grantLaunch already gave CAMERA.
        chrome.onPermissionRequest(video);
        assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, video.answer);

        PageRequest frame = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        frame.origin = "https://other-site.example";
        // The same camera request from an origin other than the site is denied without asking.
        chrome.onPermissionRequest(frame);
        assertEquals("another site's frame gets no camera", "denied", frame.answer);
    }

    @Test public void backgroundLocationAskedOnceAfterFineThenAgainForRadio() {
        MainActivity a = launch();
        // Permissions are granted in the shadow before the pending dialog is answered, so the
        // result handler sees them held, as on a device.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        answer(a, PackageManager.PERMISSION_GRANTED);
        assertServiceStarted(true);
        // Background location is asked for separately, only after fine location is granted.
        assertEquals(List.of(Manifest.permission.ACCESS_BACKGROUND_LOCATION), asked(a));
        MainActivity second = launch();
        // A second launch asks for nothing, so the background request is made once across
        // launches.
        assertNull("asked once", shadowOf(second).getLastRequestedPermission());
        // Turning radio mode on asks for background location again, even after the one-time ask.
        bridge(second).radio(true);
        assertEquals(List.of(Manifest.permission.ACCESS_BACKGROUND_LOCATION), asked(second));
    }

    @Test public void tripStartsTheTrackerOrRefreshesIt() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = launch();
        // Clears the launch's own service start so the next assertion only sees the start caused
        // by trip().
        shadowOf(app).clearStartedServices();
        // trip() stores the pin and van under "pin" and "van", then starts TrackService.
        bridge(a).trip("4711", "V7");
        assertEquals("4711", prefs.getString("pin", null));
        assertEquals("V7", prefs.getString("van", null));
        assertServiceStarted(true);

        // Once a service instance exists, trip() refreshes it instead of starting it again. The
        // service's notification, id 1, then shows the trip title.
        Robolectric.buildService(TrackService.class).create();
        bridge(a).trip("4711", "V7");
        idle();
        assertServiceStarted(false);
        assertEquals("VANLINE · trip running", title(1));
    }

    private String title(int id) {
        // getNotification returns null for an unknown id, so a missing notification fails here
        // with an exception.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test public void dutyIsStoredApartAndRefreshesTheTracker() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = launch();
        Robolectric.buildService(TrackService.class).create();
        // duty() writes "dpin" and "dvan", which are kept apart from the trip keys and leave "pin"
        // empty. The running service's notification switches to the duty title.
        bridge(a).duty("88", "V2");
        idle();
        assertEquals("88", prefs.getString("dpin", null));
        assertEquals("V2", prefs.getString("dvan", null));
        assertEquals("", prefs.getString("pin", ""));
        assertEquals("VANLINE · on duty", title(1));
    }

    @Test public void radioFlagIsStored() {
        MainActivity a = launch();
        // The flag starts false on a phone and follows radio() in both directions through the
        // "radio" preference.
        assertFalse(bridge(a).isRadio());
        bridge(a).radio(true);
        assertTrue(prefs.getBoolean("radio", false));
        assertTrue(bridge(a).isRadio());
        bridge(a).radio(false);
        assertFalse(bridge(a).isRadio());
    }

    @Config(qualifiers = "sw600dp")
    @Test public void tabletsCountAsRadio() {
        assertTrue(bridge(launch()).isRadio());
    }

    @Test public void tripTimesAreStoredAndArmed() {
        bridge(launch()).setTimes("07:30,14:05|45");
        // The raw string is stored unchanged. Only the two times become trip alarms, while "|45"
        // sets their lead.
        assertEquals("07:30,14:05|45", prefs.getString("times", null));
        long trips = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(al -> shadowOf(al.operation).getSavedIntent().hasExtra("t")).count();
        assertEquals(2, trips);
    }

    @Test public void batteryAsksForTheExemptionOrOpensSettings() {
        MainActivity a = launch();
        // Without the exemption, battery() asks for it with a package: URI. Once exempt, it opens
        // the app's details settings instead.
        bridge(a).battery();
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:com.renvano.driver", ask.getDataString());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        bridge(a).battery();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void tellsThePageWhatItRunsIn() {
        MainActivity.Bridge b = bridge(launch());
        // The page reads these values to know it runs inside the app. 5 and 4 are the values the
        // bridge reports.
        assertEquals(5, b.apk());
        assertEquals(4, b.version());
        assertTrue(b.isApp());
    }

    @Test public void backWalksHistoryThenLeavesTheTask() {
        MainActivity a = launch();
        web(a).setCanGoBack(true);
        // Back is consumed both times. With history it goes back once, and without history it
        // moves the task to the back instead of finishing.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web(a).getGoBackInvocations());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        web(a).setCanGoBack(false);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web(a).getGoBackInvocations());
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }
}
