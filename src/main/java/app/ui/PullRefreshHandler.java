/*
 * Supplies pull-to-refresh behaviour for the PtrClassicFrameLayout around a browser page.
 * checkCanDoRefresh lets a pull start only when the content view is already at its top.
 * onRefreshBegin reads the BrowserActivity held as controller.target. If that activity has a
 * current view, it either reloads the chosen web view or, when the page URL ends with a suffix
 * produced by decode and DecodeUtils.decodeText, loads the activity's currentUrl instead. In both
 * branches a ReloadTask is then posted on the frame one second later, whether or not a page was
 * touched.
 */
package app.ui;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import task.ReloadTask;
import app.web.WebHandler;

/**
 * Pull-to-refresh handler for one of two web views: variant 0 drives x5WebView, and any other value
 * drives systemWebView.
 */
public final class PullRefreshHandler implements PtrHandler {
    /**
     * Its target must be a BrowserActivity; onRefreshBegin casts it and would throw
     * ClassCastException for any other type.
     */
    public final WebHandler controller;
    public final int variant;
    /**
     * Set at construction. onRefreshBegin posts its follow-up task on the layout passed to it, not
     * through this field.
     */
    public final PtrClassicFrameLayout frame;

    public PullRefreshHandler(WebHandler controller, PtrClassicFrameLayout frame, int variant) {
        this.variant = variant;
        this.controller = controller;
        this.frame = frame;
        marker();
    }

    public static void noop(String first, String second) {
    }

    public static String marker() {
        return "kdgaty1nf8cdb2lws8khalvtcuni4";
    }

    // Returns the Base64 payload after the separator with escapes undone, or the input if it cannot be decoded.
    public static String decode(String encoded) {
        String payload;
        try {
            TimeUnit.values();
            // Flag 0 is Base64.DEFAULT. Invalid Base64 ends in the catch, which returns the input
            // unchanged.
            byte[] bytes = Base64.decode(encoded, 0);
            String text = new String(bytes);
            marker();
            Calendar.getInstance();
            String[] parts = text.split("\u00fa\u01da\u0107");
            SystemClock.elapsedRealtime();
            // A string without the separator splits into one part, so parts[1] throws and the
            // catch returns the input.
            payload = parts[1];
        } catch (Exception e) {
            marker();
            return encoded;
        }
        Collections.emptySet();
        marker();
        Resources.getSystem();
        marker();
        SystemClock.elapsedRealtime();
        String withQuotes = payload.replace("\\'", "'");
        ViewConfiguration.getPressedStateDuration();
        marker();
        ViewConfiguration.getLongPressTimeout();
        marker();
        Collections.emptySet();
        String withNewlines = withQuotes.replace("\\n", "\n");
        Parcel.obtain();
        marker();
        noop("\\r", "\\r");
        marker();
        noop("", "");
        // Runs last, so an escaped \r is dropped rather than becoming a carriage return.
        String result = withNewlines.replace("\\r", "");
        marker();
        return result;
    }

    @Override
    public final boolean checkCanDoRefresh(PtrFrameLayout ptrFrame, View view, View header) {
        switch (variant) {
            case 0:
                // canScrollVertically(-1) is true while the view can still scroll up, so a pull
                // only starts a refresh once the content sits at its top. Both variants use the
                // same check.
                return !view.canScrollVertically(-1);
            default:
                return !view.canScrollVertically(-1);
        }
    }

    @Override
    public final void onRefreshBegin(PtrFrameLayout runner) {
        String url;
        switch (variant) {
            case 0:
                BrowserActivity browserActivity = (BrowserActivity) this.controller.target;
                // With no current view, nothing is reloaded, but the delayed task below is still
                // posted.
                if (browserActivity.currentView != null) {
                    url = browserActivity.x5WebView.getUrl();
                    marker();
                    noop("YsecxIvDuseaxId4NVRIbXNTRnc3cG14SU56TVdrMUxtaDBiY082WnNTRHg1akhtTVNIw7rHmsSHx5zHmsSL", "YsecxIvDuseaxId4NVRIbXNTRnc3cG14SU56TVdrMUxtaDBiY082WnNTRHg1akhtTVNIw7rHmsSHx5zHmsSL");
                    // decode strips the Base64 wrapper, and DecodeUtils.decodeText then yields the
                    // suffix text. A URL ending in it gets a fresh load of currentUrl instead of
                    // reload, which would only load that same URL again.
                    if (url.endsWith(DecodeUtils.decodeText(decode("YsecxIvDuseaxId4NVRIbXNTRnc3cG14SU56TVdrMUxtaDBiY082WnNTRHg1akhtTVNIw7rHmsSHx5zHmsSL")))) {
                        browserActivity.x5WebView.loadUrl(browserActivity.currentUrl);
                    } else {
                        browserActivity.x5WebView.reload();
                    }
                }
                // Posted on the frame passed in, with code 8 and a 1000 ms delay; the
                // systemWebView branch posts code 9 instead.
                runner.postDelayed(new ReloadTask(8, this), 1000L);
                marker();
                return;
            default:
                BrowserActivity browser = (BrowserActivity) this.controller.target;
                if (browser.currentView != null) {
                    url = browser.systemWebView.getUrl();
                    marker();
                    noop("ZcecxInDuseaxIdZbWJFZzhPNlpzU0RjekZwTlM1b2RHM0R1bWJFZzJSanhJVT3DuseaxIfHmGXEiQ==", "ZcecxInDuseaxIdZbWJFZzhPNlpzU0RjekZwTlM1b2RHM0R1bWJFZzJSanhJVT3DuseaxIfHmGXEiQ==");
                    // Applies the same suffix test as the x5WebView branch, this time to
                    // systemWebView's URL.
                    if (url.endsWith(DecodeUtils.decodeText(decode("ZcecxInDuseaxIdZbWJFZzhPNlpzU0RjekZwTlM1b2RHM0R1bWJFZzJSanhJVT3DuseaxIfHmGXEiQ==")))) {
                        browser.systemWebView.loadUrl(browser.currentUrl);
                    } else {
                        browser.systemWebView.reload();
                    }
                }
                runner.postDelayed(new ReloadTask(9, this), 1000L);
                marker();
        }
    }
}
