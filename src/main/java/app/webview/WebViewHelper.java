/*
 * Sets up a Tencent X5 browser view for a BrowserActivity and drives its page-load progress bar.
 * The constructor registers a JavaScript bridge and restores the text zoom from shared
 * preferences, keeping it at 50 or above. It then applies the script, zoom, cache, storage and
 * rendering settings and passes option hints to the X5 extension. Last, it styles the progress bar
 * and attaches the web and chrome clients, which both receive this helper. The static
 * AppUtils.textZoom and AppUtils.prefs are shared with other code. animateProgress replaces
 * progressAnimator each time it runs.
 */
package app.webview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.browser.AppFlags;
import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.webview2.ChildWebView;
import app.web.AppConfig;
import app.dialog.AppUtils;
import app.ui.BrowserWebClient;

public final class WebViewHelper {

    /**
     * All five final fields are assigned once in the constructor and exposed publicly to the
     * clients and listeners that hold this helper.
     */
    public final BrowserActivity host;
    public final ChildWebView webView;
    public final ProgressBar progressBar;
    public final Activity activity;
    public final WebSettings settings;

    /**
     * Public and mutable; this class never assigns these three, so they stay null until other code
     * sets them.
     */
    public IX5WebChromeClient.CustomViewCallback customViewCallback;
    public View customView;
    public View placeholderView;

    /**
     * Holds the latest progress animation; animateProgress cancels it if it is still running
     * before creating a new one.
     */
    public ValueAnimator progressAnimator;
    /**
     * Starts at 0; nothing in this class reads or changes it.
     */
    public int progress = 0;

    /**
     * Requires AppFlags.context to be non-null; otherwise it throws IllegalStateException after
     * the bridge is registered but before any zoom or page setting is applied.
     */
    public WebViewHelper(BrowserActivity host,
                         final ChildWebView webView,
                         ProgressBar progressBar,
                         Activity activity) {
        new ArrayList<>();
        // Both clients are built before the fields are assigned but are attached only at the end,
        // once every setting is in place.
        BrowserWebClient webClient = new BrowserWebClient(1, this);
        BrowserChromeClient chromeClient = new BrowserChromeClient(this);

        this.host = host;
        this.webView = webView;
        this.progressBar = progressBar;
        this.activity = activity;
        this.settings = webView.getSettings();

        final X5JsBridge bridge = new X5JsBridge(this);
        emptyStrings();
        noOpPair("", "");
        String iface = DecodeUtils.decodeText(decodeBase64Text(""));

        // The bridge is exposed to page scripts under the name produced by decodeBase64Text then
        // DecodeUtils.decodeText.
        webView.addJavascriptInterface(bridge, iface);

        settings.setBlockNetworkImage(false);

        Context appCtx = AppFlags.context;
        if (appCtx == null) {
            throw new IllegalStateException();
        }

        // The current static zoom serves as the fallback when the preference has no stored value.
        int zoom = AppUtils.textZoom;
        SharedPreferences prefs = AppUtils.prefs;
        emptyStrings();
        Collections.emptyList();
        // Preferences are opened lazily and cached in the static AppUtils.prefs, so later reads
        // and the save below reuse one instance.
        if (prefs == null) {
            AppUtils.prefs = appCtx.getSharedPreferences("", Context.MODE_MULTI_PROCESS);
        }
        prefs = AppUtils.prefs;
        emptyStrings();
        noOpPair("", "");
        zoom = prefs.getInt("", zoom);
        AppUtils.textZoom = zoom;

        // A stored text zoom below 50 is reset to 100 and saved back.
        if (AppUtils.textZoom < 50) {
            AppUtils.textZoom = 100;
            appCtx = AppFlags.context;
            if (appCtx == null) {
                throw new IllegalStateException();
            }
            int value = AppUtils.textZoom;
            if (AppUtils.prefs == null) {
                AppUtils.prefs = appCtx.getSharedPreferences("", Context.MODE_MULTI_PROCESS);
            }
            // commit() writes synchronously, so a stored 30 is already persisted as 100 before
            // setTextZoom runs.
            AppUtils.prefs.edit().putInt("", value).commit();
        }

        settings.setTextZoom(AppUtils.textZoom);

        WebSettings web = webView.getSettings();
        web.setJavaScriptEnabled(true);
        web.setJavaScriptCanOpenWindowsAutomatically(true);
        web.setAllowFileAccess(true);
        web.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Zoom is disabled both by gesture and by controls, while wide viewport plus overview mode
        // fit pages to the screen width.
        web.setSupportZoom(false);
        web.setBuiltInZoomControls(false);
        web.setDisplayZoomControls(false);
        web.setUseWideViewPort(true);
        web.setSupportMultipleWindows(false);
        web.setLoadWithOverviewMode(true);
        web.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        String ua = AppConfig.userAgent;
        emptyStrings();
        Thread.currentThread();
        if (!"".equals(ua)) {
            web.setUserAgentString(AppConfig.userAgent);
        }

        // -1 and 2 are the WebSettings LOAD_DEFAULT and LOAD_NO_CACHE values, so a false
        // cacheEnabled makes loads bypass the cache; the app cache below follows the same flag.
        if (AppConfig.cacheEnabled) {
            webView.getContext();
            web.setCacheMode(-1);
        } else {
            web.setCacheMode(2);
        }

        web.setDatabaseEnabled(true);
        web.setDomStorageEnabled(true);
        web.setGeolocationEnabled(true);
        web.setPluginState(WebSettings.PluginState.ON_DEMAND);
        web.setAppCacheEnabled(AppConfig.cacheEnabled);
        // Long.MAX_VALUE leaves the app cache without a practical size cap.
        web.setAppCacheMaxSize(Long.MAX_VALUE);

        Context cacheCtx = webView.getContext().getApplicationContext();
        emptyStrings();
        VelocityTracker.obtain();
        String appCachePath = DecodeUtils.decodeText(decodeBase64Text(""));
        // getDir creates the directory if it is missing, so the app cache path always exists
        // before it is handed to the view.
        web.setAppCachePath(cacheCtx.getDir(appCachePath, Context.MODE_MULTI_PROCESS).getPath());

        Context dbCtx = webView.getContext();
        emptyStrings();
        Executors.defaultThreadFactory();
        String databasePath = DecodeUtils.decodeText(decodeBase64Text(""));
        // The database directory comes from the view's own context, while the app cache uses the
        // application context.
        web.setDatabasePath(dbCtx.getDir(databasePath, Context.MODE_MULTI_PROCESS).getPath());

        web.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setLoadsImagesAutomatically(true);
        web.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Hints are sent only when the X5 extension is available: two boolean entries and one int
        // entry, passed with a decoded method name to invokeMiscMethod.
        if (webView.getX5WebViewExtension() != null) {
            Bundle hints = new Bundle();
            emptyStrings();
            noOpPair("", "");
            String txtKey = DecodeUtils.decodeText(decodeBase64Text(""));
            hints.putBoolean(txtKey, true);
            emptyStrings();
            noOpPair("", "");
            txtKey = DecodeUtils.decodeText(decodeBase64Text(""));
            hints.putBoolean(txtKey, false);
            emptyStrings();
            Resources.getSystem();
            txtKey = DecodeUtils.decodeText(decodeBase64Text(""));
            hints.putInt(txtKey, 1);

            IX5WebViewExtension ext = webView.getX5WebViewExtension();
            emptyStrings();
            noOpPair("", "");
            String def = DecodeUtils.decodeText(decodeBase64Text(""));
            ext.invokeMiscMethod(def, hints);
        }

        // The extension is fetched again, so this step also runs when the hint block above was
        // skipped.
        IX5WebViewExtension ext = webView.getX5WebViewExtension();
        if (ext != null) {
            ext.setScrollBarFadingEnabled(false);
        }

        webView.setEnabled(true);
        webView.requestFocus();
        webView.requestFocus(View.FOCUS_DOWN);
        webView.requestFocusFromTouch();
        // Range is 0 to 100 with both progress values cleared; the negative horizontal padding
        // lets the bar reach past its own edges.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setBackgroundColor(Color.rgb(86, 146, 165));
        progressBar.setPadding(-5, 0, -5, 0);
        progressBar.setSecondaryProgress(0);

        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(chromeClient);

        emptyStrings();
    }

    /**
     * Returns a constant and changes nothing; every caller discards the result.
     */
    public static String emptyStrings() {
        return "";
    }

    /**
     * Empty body, so calls to it have no effect.
     */
    public static void noOpPair(String a, String b) {
    }

    /**
     * Base64-decodes raw, takes the second piece of a split, and then rewrites escaped quotes and
     * separators. Any failure before that point, such as invalid Base64 or fewer than two pieces,
     * returns raw unchanged.
     */
    public static String decodeBase64Text(String raw) {
        String encoded;
        try {
            Parcel.obtain();
            byte[] decodedBytes = Base64.decode(raw, 0);

            Parcel.obtain();
            // Without a charset argument the bytes are read with the platform default charset.
            String combined = new String(decodedBytes);

            emptyStrings();
            noOpPair("", "");
            String[] parts = combined.split("");

            System.currentTimeMillis();
            encoded = parts[1];
        } catch (Exception ignored) {

            emptyStrings();
            return raw;
        }

        SystemClock.elapsedRealtime();
        emptyStrings();

        Executors.defaultThreadFactory();
        emptyStrings();

        Thread.currentThread();
        // The post-processing sits outside the try, so from here the decoded piece is returned and
        // never raw.
        String replaced = encoded.replace("\\'", "'");

        ViewConfiguration.getLongPressTimeout();
        emptyStrings();

        System.nanoTime();
        emptyStrings();

        TimeUnit.values();
        replaced = replaced.replace("", "\n");

        Parcel.obtain();
        emptyStrings();

        noOpPair("", "");
        emptyStrings();

        Collections.emptySet();
        replaced = replaced.replace("", "");

        Calendar.getInstance();
        emptyStrings();

        return replaced;
    }

    /**
     * Starts a decelerating integer animation from `from` to `to`, reported to this helper through
     * the two listeners.
     */
    public final void animateProgress(int from, int to, int durationMs) {
        if (progressAnimator != null && progressAnimator.isRunning()) {
            // Update listeners are removed before cancel so the old animation sends no further
            // values. Its end listener stays attached, and cancel still notifies it.
            progressAnimator.removeAllUpdateListeners();
            progressAnimator.cancel();
        }

        // For example, animateProgress(30, 100, 400) counts from 30 to 100 over 400 ms, rising
        // quickly at first and then slowing.
        progressAnimator = ValueAnimator.ofInt(from, to);
        progressAnimator.addUpdateListener(new ProgressUpdateListener(1, this));
        progressAnimator.addListener(new ProgressEndListener(1, this));

        // A negative duration makes ValueAnimator throw IllegalArgumentException, so callers must
        // pass zero or more.
        progressAnimator.setDuration(durationMs);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();

        emptyStrings();
    }
}
