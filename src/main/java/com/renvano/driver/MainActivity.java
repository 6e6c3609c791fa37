/*
 * Hosts the website in a full-screen WebView and links it to the native side in both directions.
 * TrackService reports fixes through the Listener callback onLocation, which pushes them into the
 * page as calls to window.MKNativeLoc; the injected GEO_JS script turns those calls into
 * navigator.geolocation callbacks. In the other direction, the page writes trip, duty, radio and
 * times values into the "mk" preferences through the MKNative bridge, then nudges TrackService or
 * AlarmReceiver. startTracker runs at creation, after the permission result, on resume and on each
 * new intent, but starts the service only once FINE location is held. File-chooser and microphone
 * requests from the page wait in fileCb and pendingMic until the matching result comes back.
 */
package com.renvano.driver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/** Native shell around the website: hosts it in a WebView, feeds it native GPS fixes and keeps
 *  TrackService running. */
public class MainActivity extends Activity implements TrackService.Listener {

    /**
     * HOST is matched against URI hosts to decide which links stay in the WebView and which deep
     * links get loaded. SITE builds the start URLs and is the only origin given the document-start
     * script.
     */
    static final String HOST = "fleet-app.example";
    static final String SITE = "https://" + HOST;
    private WebView web;
    /**
     * The page's file-input callback that is still waiting for an answer. It must be answered
     * exactly once, with null on cancel, so a newer chooser request first answers the old one.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * Content URI given to the camera app as EXTRA_OUTPUT. It becomes the result when the
     * returning app reports RESULT_OK with no data of its own.
     */
    private Uri camUri;
    /**
     * These request codes route results in onActivityResult and onRequestPermissionsResult.
     */
    private static final int REQ_PERMS = 11, REQ_FILE = 12, REQ_MIC = 13;
    private PermissionRequest pendingMic;          // waiting on RECORD_AUDIO
    private boolean visible;

    /** Replaces navigator.geolocation with one fed by native location fixes
     *  (window.MKNativeLoc / window.MKNativeLocErr). */
    private static final String GEO_JS =
        "(function(){if(window.__mkGeo)return;window.__mkGeo=1;"
        + "var W={},E={},n=1,L=null;"
        + "function pos(){return{coords:{latitude:L.lat,longitude:L.lng,accuracy:L.acc,speed:L.spd<0?null:L.spd,altitude:null,altitudeAccuracy:null,heading:null},timestamp:L.t}}"
        + "window.MKNativeLoc=function(a,b,c,d,t){L={lat:a,lng:b,acc:c,spd:d,t:t};for(var k in W){try{W[k](pos())}catch(e){}}};"
        + "window.MKNativeLocErr=function(code){for(var k in E){try{E[k]({code:code,message:'GPS off'})}catch(e){}}};"
        + "var g={watchPosition:function(s,e){var id=n++;W[id]=s;if(e)E[id]=e;if(L)setTimeout(function(){if(W[id])s(pos())},0);return id},"
        + "clearWatch:function(id){delete W[id];delete E[id]},"
        + "getCurrentPosition:function(s,e,o){if(L&&Date.now()-L.t<60000){setTimeout(function(){s(pos())},0);return}"
        + "var id=n++,to=setTimeout(function(){delete W[id];delete E[id];if(e)e({code:3,message:'timeout'})},(o&&o.timeout)||20000);"
        + "W[id]=function(p){clearTimeout(to);delete W[id];delete E[id];s(p)};"
        + "if(e)E[id]=function(x){clearTimeout(to);delete W[id];delete E[id];e(x)}}};"
        + "try{Object.defineProperty(navigator,'geolocation',{get:function(){return g},configurable:true})}catch(e){}"
        + "})();";

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "RequiresFeature"})
    @Override
    protected void onCreate(Bundle st) {
        super.onCreate(st);
        // The screen stays on for as long as this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Opened by an alarm: wake + show over the keyguard
        wakeForAlarm(getIntent());
        // The WebView is built in code and used as the whole content view, with no layout file.
        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        // Media on the page can start playing without a tap first.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        // A marker token is appended to the default user agent rather than replacing it, so the
        // WebView's own identification stays intact.
        s.setUserAgentString(s.getUserAgentString() + " MKApp/1");
        // On API 26 and up the renderer keeps important priority, and the false argument keeps
        // that priority even while the view is not visible.
        if (Build.VERSION.SDK_INT >= 26)
            web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);

        // Bridge is exposed as window.MKNative to every page loaded here. Its methods run off the
        // UI thread, which is why the ones touching UI or startTracker go through runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "MKNative");
        // Run GEO_JS before any page JS on our site's pages when supported
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
            WebViewCompat.addDocumentStartJavaScript(web, GEO_JS, Collections.singleton(SITE));

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return openOutside(r.getUrl());   // false = load in WebView, true = external app
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                // This fallback path runs only when document-start scripts are unsupported, and by
                // then page scripts may already have run.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
                    v.evaluateJavascript(GEO_JS, null);
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Install the location shim again in case the earlier injection missed,
                // then have the service resend the current fix.
                v.evaluateJavascript(GEO_JS, null);
                // Once the shim exists, resending the current fix lets watchers registered during
                // page load get a position right away.
                if (TrackService.instance != null) TrackService.instance.resend();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // The website can ask for GPS itself. Allow it — otherwise the WebView auto-denies the request.
            @Override public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback cb) { cb.invoke(origin, true, false); }

            // Microphone requests need the Android RECORD_AUDIO permission first
            @Override public void onPermissionRequest(PermissionRequest req) {
                boolean mic = false;
                for (String res : req.getResources())
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) mic = true;
                // Only our site's pages (HOST or a subdomain, over https) get media; any other
                // origin, such as an embedded third-party frame, is denied.
                Uri o = req.getOrigin();
                boolean ours = o != null && "https".equals(o.getScheme()) && ourHost(o.getHost());
                // Only audio capture triggers a runtime permission check here. When no microphone
                // is requested, or RECORD_AUDIO is already held, every requested resource is
                // granted as is.
                if (!ours) {
                    req.deny();
                } else if (mic && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Android asks one permission at a time, so while one request waits for the
                    // answer, a second one is denied and the first keeps the answer to come.
                    if (pendingMic != null) req.deny();
                    else {
                        pendingMic = req;
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
                    }
                } else {
                    req.grant(req.getResources());
                }
            }

            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                // Returning true means the chooser now owns cb. pickFile returns false only after
                // it has already answered cb with null.
                return pickFile(p);
            }
        });

        askPermissions();
        askBackground();
        AlarmReceiver.keepAlive(this);
        TrackService.listener = this;
        startTracker();

        web.loadUrl(startUrl(getIntent()));
    }

    /** Wake the screen and show the app over the lock screen when opened by an alarm. */
    private void wakeForAlarm(Intent i) {
        if (i == null || !i.getBooleanExtra("alarm", false)) return;
        // API 27 added the activity methods; older versions use the equivalent window flags
        // instead.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                               | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    private String startUrl(Intent i) {
        Uri d = i == null ? null : i.getData();
        // Only an exact host match is loaded as a deep link. For example, a link to HOST with path
        // /trip/5 loads as is, while a subdomain link falls through to the default page.
        if (d != null && HOST.equals(d.getHost())) return d.toString();
        // Without a matching link, an alarm intent opens /trip/ and anything else opens /app/.
        if (i != null && i.getBooleanExtra("alarm", false))
            return SITE + "/trip/";            // alarm: straight to the trip page
        return SITE + "/app/";
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // This reuses the existing WebView and its history instead of building a new page.
        Uri d = i.getData();
        if (d != null && HOST.equals(d.getHost())) web.loadUrl(d.toString());
        wakeForAlarm(i);
        // Opened by an alarm: go to the trip page unless already there
        if (d == null && i.getBooleanExtra("alarm", false)
                && web != null && (web.getUrl() == null || !web.getUrl().contains("/trip/")))
            web.loadUrl(SITE + "/trip/");
        startTracker();
    }

    /* link opening policy: our domain stays in the WebView, anything else goes to an external app.
       intent:// URIs are parsed and started directly, with the browser fallback URL or the
       market page as fallbacks when no app handles them. */
    private boolean openOutside(Uri u) {
        // A missing scheme becomes "", so the comparisons below never see null.
        String scheme = u.getScheme() == null ? "" : u.getScheme();
        String host = u.getHost();
        // Both http and https on HOST or any subdomain stay inside. The "." prefix stops a host
        // such as "x" + HOST without a dot from matching, while "a." + HOST does match.
        if (("https".equals(scheme) || "http".equals(scheme)) && ourHost(host)) return false;
        try {
            if ("intent".equals(scheme)) {
                // parseUri can throw on a malformed URI. The outer catch handles that and still
                // returns true, so the WebView never tries to load the intent URI itself.
                Intent it = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                // only let web links reach browsable activities, never explicit components
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                it.setComponent(null);
                it.setSelector(null);
                try { startActivity(it); }
                catch (ActivityNotFoundException e) {
                    // When no app can take the intent, the page-supplied fallback URL wins.
                    // Otherwise, if the intent names a package, the market page for that package
                    // opens.
                    String fb = it.getStringExtra("browser_fallback_url");
                    if (fb != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fb)));
                    else if (it.getPackage() != null)
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "market://details?id=" + it.getPackage())));
                }
                return true;
            }
            // Every other scheme or host is handed to the system as ACTION_VIEW. If no app accepts
            // it, the exception is swallowed and the WebView navigation stays cancelled.
            startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch (Exception ignored) {}
        return true;
    }

    /** HOST or one of its subdomains: the rule for links that stay inside and for media requests. */
    private static boolean ourHost(String host) {
        return host != null && (host.equals(HOST) || host.endsWith("." + HOST));
    }

    /* <input type=file> photo/video picker, with camera capture offered when allowed */
    private boolean pickFile(WebChromeClient.FileChooserParams p) {
        try {
            Intent base = p.createIntent();
            // Multiple selection is requested only when the input asked for MODE_OPEN_MULTIPLE.
            base.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
            ArrayList<Intent> caps = new ArrayList<>();
            String accept = p.getAcceptTypes() != null ? TextUtils.join(",", p.getAcceptTypes()) : "";
            boolean wantVid = accept.contains("video");
            boolean wantImg = accept.isEmpty() || accept.contains("image") || accept.contains("*");
            // Capture options are added only when CAMERA is already granted; otherwise the chooser
            // offers picking only.
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                if (wantImg) {
                    File d = new File(getCacheDir(), "cam"); d.mkdirs();
                    // The authority string must match the FileProvider declared for this app. A
                    // timestamped name keeps each capture in its own file under cache/cam.
                    camUri = FileProvider.getUriForFile(this, "com.renvano.driver.files",
                        new File(d, "p" + System.currentTimeMillis() + ".jpg"));
                    Intent ci = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    ci.putExtra(MediaStore.EXTRA_OUTPUT, camUri);
                    ci.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    caps.add(ci);
                }
                if (wantVid) caps.add(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
            }
            Intent chooser = Intent.createChooser(base, "Photo / Video");
            // EXTRA_INITIAL_INTENTS lists the camera and video capture intents alongside the
            // regular pickers in the chooser.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, caps.toArray(new Intent[0]));
            startActivityForResult(chooser, REQ_FILE);
            return true;
        } catch (Exception e) {
            // If building or starting the chooser fails, the page is answered with null so its
            // file input does not hang.
            if (fileCb != null) { fileCb.onReceiveValue(null); fileCb = null; }
            return false;
        }
    }

    @Override protected void onActivityResult(int code, int res, Intent data) {
        super.onActivityResult(code, res, data);
        // This ignores other request codes and results that arrive after fileCb was already
        // answered.
        if (code != REQ_FILE || fileCb == null) return;
        Uri[] out = null;
        if (res == RESULT_OK) {
            // Multi-select results arrive as ClipData, and that branch is checked before the
            // single getData URI.
            if (data != null && data.getClipData() != null) {
                int n = data.getClipData().getItemCount(); out = new Uri[n];
                for (int i = 0; i < n; i++) out[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data != null && data.getData() != null) out = new Uri[]{ data.getData() };
            else if (camUri != null) out = new Uri[]{ camUri };
        }
        // A cancelled or failed pick sends null, which the WebView treats as no file chosen.
        fileCb.onReceiveValue(out);
        // Both fields are cleared so the next chooser starts without a stale callback or photo
        // URI.
        fileCb = null; camUri = null;
    }

    /* permissions — location, notifications and camera. Background location is asked for on its
       own, since Android allows BACKGROUND only after FINE is granted. */
    private void askPermissions() {
        ArrayList<String> need = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // FINE and COARSE are requested together in the same dialog.
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
            need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Notification permission exists as a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.CAMERA);
        // All missing permissions go out in one request, so there is a single REQ_PERMS result.
        if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), REQ_PERMS);
    }

    /** Clear the asked-once flag and ask for background location again. */
    void askBackgroundNow() {
        // apply updates the in-memory preferences at once, so askBackground below already reads
        // the flag as false.
        getSharedPreferences("mk", MODE_PRIVATE).edit().putBoolean("askedBg", false).apply();
        askBackground();
    }

    private void askBackground() {
        // Separate background location permission exists only from API 29.
        if (Build.VERSION.SDK_INT < 29) return;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences sp = getSharedPreferences("mk", MODE_PRIVATE);
        if (sp.getBoolean("askedBg", false)) return;       // ask only once
        // The flag is stored before asking, so a dismissed or declined dialog is not shown again
        // unless askBackgroundNow resets it.
        sp.edit().putBoolean("askedBg", true).apply();
        requestPermissions(new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 14);
        // Android routes this to an "Allow all the time" dialog or the app's Location settings,
        // depending on the version. If the user declines there they can switch it on in Settings later.
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] results) {
        super.onRequestPermissionsResult(code, p, results);
        // FINE may have just been granted, so the tracker is retried and background location is
        // asked next, since it needs FINE first.
        if (code == REQ_PERMS) { startTracker(); askBackground(); }
        if (code == REQ_MIC && pendingMic != null) {
            // RECORD_AUDIO was the only permission in this request, so results[0] is its answer;
            // an empty result counts as a denial.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                pendingMic.grant(pendingMic.getResources());
            else pendingMic.deny();
            pendingMic = null;
        }
    }

    private void startTracker() {
        // Never start the location service without FINE location.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Tell the page GPS is off (permission denied) instead of letting its
            // getCurrentPosition() call wait for a fix that can't come.
            if (web != null) web.evaluateJavascript("window.MKNativeLocErr&&MKNativeLocErr(1)", null);
            return;
        }
        // On API 26 and up the service is started as a foreground service. Failures such as start
        // restrictions are swallowed, and a later call retries.
        Intent i = new Intent(this, TrackService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
        } catch (Exception ignored) {}
    }

    /**
     * This can be called off the UI thread, so it posts to the WebView. For example, a fix with
     * lat 52.1, lng 4.3, acc 8.0 and spd -1.0 becomes MKNativeLoc(52.1,4.3,8.0,-1.0,t), and the
     * shim reports that negative speed as null. The window.MKNativeLoc&& guard skips the call
     * before the shim is installed.
     */
    @Override public void onLocation(double lat, double lng, float acc, float spd, long t) {
        if (web == null) return;
        web.post(() -> web.evaluateJavascript(
            "window.MKNativeLoc&&MKNativeLoc(" + lat + "," + lng + "," + acc + "," + spd + "," + t + ")", null));
    }

    /**
     * TrackService.pageVisible follows whether the page is on screen, and resuming retries the
     * tracker in case a permission was granted in Settings.
     */
    @Override protected void onResume() { super.onResume(); visible = true; TrackService.pageVisible = true; startTracker(); }
    @Override protected void onStop()   { super.onStop();   visible = false; TrackService.pageVisible = false; }
    @Override protected void onDestroy() {
        // The listener is cleared only if it still points at this instance, so a newer activity
        // that registered itself is left alone.
        if (TrackService.listener == this) TrackService.listener = null;
        TrackService.pageVisible = false;
        if (TrackService.instance != null) TrackService.instance.appClosed();
        // The WebView is destroyed after the listener is cleared, so no fix is posted to a
        // destroyed view.
        if (web != null) web.destroy();
        super.onDestroy();
    }

    @Override public boolean onKeyDown(int code, KeyEvent e) {
        // Back first walks the WebView history; at the root the task moves to the background
        // instead of finishing.
        if (code == KeyEvent.KEYCODE_BACK && web.canGoBack()) { web.goBack(); return true; }
        // back at root = send to background, never exit
        if (code == KeyEvent.KEYCODE_BACK) { moveTaskToBack(true); return true; }
        return super.onKeyDown(code, e);
    }

    /* page → native bridge: persists the trip state in the "mk" preferences for TrackService */
    class Bridge {
        /**
         * Null arguments are stored as "", so readers of the "mk" preferences always get strings.
         */
        @JavascriptInterface public void trip(String pin, String van) {
            getSharedPreferences("mk", MODE_PRIVATE).edit()
                .putString("pin", pin == null ? "" : pin).putString("van", van == null ? "" : van).apply();
            // A running service is told to reread the trip; otherwise startTracker runs on the UI
            // thread, since it may touch the WebView.
            if (TrackService.instance != null) TrackService.instance.tripChanged();
            else runOnUiThread(MainActivity.this::startTracker);
        }
        /**
         * Duty values use their own keys, dpin and dvan, but trigger the same service refresh as
         * trip.
         */
        @JavascriptInterface public void duty(String pin, String van) {
            getSharedPreferences("mk", MODE_PRIVATE).edit()
                .putString("dpin", pin == null ? "" : pin).putString("dvan", van == null ? "" : van).apply();
            if (TrackService.instance != null) TrackService.instance.tripChanged();
            else runOnUiThread(MainActivity.this::startTracker);
        }
        @JavascriptInterface public void radio(boolean on) {
            // The flag is stored whether it is on or off, but only turning it on schedules
            // keepAlive and asks again for background location.
            getSharedPreferences("mk", MODE_PRIVATE).edit().putBoolean("radio", on).apply();
            if (on) {
                AlarmReceiver.keepAlive(MainActivity.this);
                // ask for background location now
                runOnUiThread(MainActivity.this::askBackgroundNow);
            }
        }
        /**
         * The answer comes from TrackService.isRadio rather than from the flag written above.
         */
        @JavascriptInterface public boolean isRadio() { return TrackService.isRadio(MainActivity.this); }
        @JavascriptInterface public void setTimes(String t) {
            // The raw times string is stored first, and scheduleAll then rebuilds the alarms from
            // the stored value.
            getSharedPreferences("mk", MODE_PRIVATE).edit().putString("times", t == null ? "" : t).apply();
            AlarmReceiver.scheduleAll(MainActivity.this);
        }
        /** Ask Android to exempt the app from battery optimizations, or open the app's settings. */
        @JavascriptInterface public void battery() {
            // Settings screens are launched on the UI thread because bridge calls arrive on
            // another thread.
            runOnUiThread(() -> {
                try {
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + getPackageName()));
                        startActivity(i);
                    } else {                       // already allowed: open the app's settings
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                        startActivity(i);
                    }
                } catch (Exception e) {
                    // If the exemption screen cannot be opened, the app details screen is tried;
                    // any failure there is ignored.
                    try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) {}
                }
            });
        }
        /**
         * These fixed values are returned as is to the page, and they change only with a new
         * build.
         */
        @JavascriptInterface public int apk() { return 5; }
        @JavascriptInterface public int version() { return 4; }
        @JavascriptInterface public boolean isApp() { return true; }
    }
}
