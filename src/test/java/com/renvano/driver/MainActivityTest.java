package com.renvano.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

    @After public void clearStatics() { TrackService.instance = null; TrackService.listener = null; }

    private MainActivity launch(Intent i) { return Robolectric.buildActivity(MainActivity.class, i).setup().get(); }

    private MainActivity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static WebView webOf(Activity a) { return (WebView) shadowOf(a).getContentView(); }

    private static ShadowWebView web(Activity a) { return shadowOf(webOf(a)); }

    private static MainActivity.Bridge bridge(Activity a) { return (MainActivity.Bridge) web(a).getJavascriptInterface("MKNative"); }

    private static List<String> asked(Activity a) {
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
        Intent ask = shadowOf(a).getNextStartedActivity();
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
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

    // J1: the start. Run it alone with: mvn -B test -Dtest=MainActivityTest#opensTheApp
    @Test public void opensTheApp() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = launch();
        System.out.println("MainActivity loaded " + web(a).getLastLoadedUrl()
                + " and started " + shadowOf(app).peekNextStartedService());
        assertEquals(SITE + "/app/", web(a).getLastLoadedUrl());
        assertServiceStarted(true);
        assertTrue(watchdogArmed());
    }

    @Test public void withoutLocationAsksAndTellsThePage() {
        MainActivity a = launch();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA), asked(a));
        assertEquals("window.MKNativeLocErr&&MKNativeLocErr(1)", web(a).getLastEvaluatedJavascript());
        assertServiceStarted(false);
    }
}
