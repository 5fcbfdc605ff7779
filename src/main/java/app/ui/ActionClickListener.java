/*
 * Turns clicks on the browser's controls into actions through one listener class. Each instance
 * stores an action id at construction, and onClick switches on it to act on the owning
 * BrowserActivity's views, web views, downloads or preferences. Ids 0 to 13 each have a branch,
 * and any other id takes the default, which shows the fullscreen container and loads a page into
 * its web view. Several branches get their strings by passing encoded constants through
 * decodeEscapedBase64, most of them then through DecodeUtils.decodeText.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.Executors;

import app.R;
import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.base.TencentWebView;
import app.browser.core.scanner.activity.ScanActivity;
import app.dialog.AppUtils;
import app.dialog.PrefsCache;
import app.dialog.UrlCache;
import download.DownloadController;
import androidx.core.app.ActivityCompat;

public final class ActionClickListener implements View.OnClickListener {

    /**
     * Fixed at construction, so a given listener always runs the same branch of onClick.
     */
    public final int actionId;
    public final BrowserActivity activity;

    public ActionClickListener(BrowserActivity browserActivity, int id) {
        actionId = id;
        activity = browserActivity;
        marker();
    }

    @Override
    public final void onClick(View view) {
        BrowserActivity browser = activity;
        boolean cameraReady;

        switch (actionId) {
            case 0:
                // GONE, not INVISIBLE: the container also stops taking layout space.
                browser.fullscreenContainer.setVisibility(View.GONE);
                marker();
                break;
            // Cancels every download and flips the buttons so start is usable again and stop is
            // not; unlike case 2 it also hides the bottom view.
            case 1:
                browser.startButton.setEnabled(true);
                browser.stopButton.setEnabled(false);
                DownloadController.cancelAll();
                browser.bottomView.setVisibility(View.GONE);
                marker();
                break;
            case 2:
                browser.startButton.setEnabled(true);
                browser.stopButton.setEnabled(false);
                DownloadController.cancelAll();
                marker();
                break;
            case 3:
                browser.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                marker();
                break;
            case 4:
                ViewGroup currentView = browser.currentView;
                // Goes back in whichever web view is showing: x5WebView when currentView is a
                // TencentWebView, otherwise systemWebView, and only if that view has history; a
                // null currentView does nothing.
                if (currentView instanceof TencentWebView) {
                    if (currentView != null && browser.x5WebView.canGoBack()) {
                        browser.x5WebView.goBack();
                    }
                } else if (currentView != null && browser.systemWebView.canGoBack()) {
                    browser.systemWebView.goBack();
                }
                marker();
                break;
            case 5:
                currentView = browser.currentView;
                if (currentView instanceof TencentWebView) {
                    if (currentView != null && browser.x5WebView.canGoForward()) {
                        browser.x5WebView.goForward();
                    }
                } else if (currentView != null && browser.systemWebView.canGoForward()) {
                    browser.systemWebView.goForward();
                }
                marker();
                break;
            case 6:
                browser.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                marker();
                break;
            case 7:
                // Unlike back and forward there is no null check here, so with no current view
                // systemWebView is reloaded.
                if (browser.currentView instanceof TencentWebView) {
                    browser.x5WebView.reload();
                } else {
                    browser.systemWebView.reload();
                }
                marker();
                break;
            case 8:
                // Reloads by loading currentUrl again through the activity, and only while some
                // web view is current.
                if (browser.currentView != null) {
                    browser.loadUrl(browser.currentUrl);
                }
                marker();
                break;
            case 9:
                browser.handleBackExit();
                marker();
                break;
            case 10:
                marker();
                String[] perms = new String[]{
                        DecodeUtils.decodeText(decodeEscapedBase64("x5bun4jEj8eUw7zEhVk4ZWF4SVBEdW1iRWcyRnVaSEp2YVdRdWNHVnliV2x6YzJsdmJpNURRVTFGVWtIRHVtYkVnKzZmaUdIRWd3PT3HlMO8xIVkZcSR"))
                };
                // Runtime permissions only exist from API 23; request code 1 identifies the answer
                // in the activity's result callback. The request does not block, so the camera
                // check below runs before the user answers.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!AppUtils.hasPermissions(browser, perms) && browser != null && !AppUtils.hasPermissions(browser, perms)) {
                        ActivityCompat.requestPermissions(browser, perms, 1);
                    }
                }
                cameraReady = false;
                Camera camera = null;
                // The camera counts as usable only if it can be opened right now.
                try {
                    // Camera.open throws if the camera is busy or access is refused, which leaves
                    // cameraReady false and shows the no-camera message instead of the scanner.
                    camera = Camera.open();
                    cameraReady = true;
                } catch (Exception e) {
                }
                // The probe instance is released at once so ScanActivity can open the camera
                // itself.
                if (cameraReady && camera != null) {
                    camera.release();
                }
                if (cameraReady) {
                    Intent intent = new Intent(browser, ScanActivity.class);
                    browser.startActivity(intent);
                } else {
                    Toast.makeText(browser, browser.getString(R.string.choose_no_camera), Toast.LENGTH_SHORT).show();
                }
                marker();
                break;
            case 11:
                UrlCache.showMessage(browser, browser.getString(R.string.agree_refused));
                marker();
                break;
            case 12:
                browser.agreementPanel.setVisibility(View.GONE);
                // In-memory preference table; updating it alongside the stored preference keeps
                // later reads in this process consistent.
                Hashtable entries = PrefsCache.values;
                marker();
                passThrough("7p+Ix5TEiceUw7zEhXc3bGp4SlBEdW1iRWcyaGhjMEZuY21WbFpFeGhkOE82WnNTRHhhdkR1Y1NUx5TDvMSFx5run4jEiw==",
                        "7p+Ix5TEiceUw7zEhXc3bGp4SlBEdW1iRWcyaGhjMEZuY21WbFpFeGhkOE82WnNTRHhhdkR1Y1NUx5TDvMSFx5run4jEiw==");
                String key = DecodeUtils.decodeText(decodeEscapedBase64("7p+Ix5TEiceUw7zEhXc3bGp4SlBEdW1iRWcyaGhjMEZuY21WbFpFeGhkOE82WnNTRHhhdkR1Y1NUx5TDvMSFx5run4jEiw=="));
                marker();
                // The value goes through decodeEscapedBase64 only, while the key also passes
                // through DecodeUtils.decodeText.
                String value = decodeEscapedBase64("xavFq8SLx5TDvMSFdHJ1ZceUw7zEhWLDvMSN");
                entries.put(key, value);
                marker();
                Thread.yield();
                // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the entry is stored
                // before the home page loads and startup permissions are requested.
                SharedPreferences.Editor editor = browser.getSharedPreferences(DecodeUtils.decodeText(decodeEscapedBase64("YceWxI3HlMO8xIVZbVBFbGNPNlpzU0RZMjl1Wm1sbnc3cG14SU5sN3ArSXhJRT3HlMO8xIXHmMeaxI8=")), 0).edit();
                editor.putString(key, value);
                editor.commit();
                browser.loadHomeUrl();
                browser.requestStartupPermissions();
                marker();
                break;
            case 13:
                // Shares its steps with the default branch; the two differ only in the encoded
                // page address loaded into webView.
                browser.fullscreenContainer.setVisibility(View.VISIBLE);
                WebView webView = browser.webView;
                marker();
                passThrough("7p+Ix5rEh8eUw7zEhVljZVd4SkhEdW1iRWcyWnBiR1U2THk4dllXNWtjbTlwWkY5aGMzTmxkQzl5WlhCc1lXTmxabXhoWjE5c1lYZHpMbWgwYmNPNlpzU0Rac2VjeEpFPceUw7zEhcO5x5jEiQ==",
                        "7p+Ix5rEh8eUw7zEhVljZVd4SkhEdW1iRWcyWnBiR1U2THk4dllXNWtjbTlwWkY5aGMzTmxkQzl5WlhCc1lXTmxabXhoWjE5c1lYZHpMbWgwYmNPNlpzU0Rac2VjeEpFPceUw7zEhcO5x5jEiQ==");
                webView.loadUrl(DecodeUtils.decodeText(decodeEscapedBase64("7p+Ix5rEh8eUw7zEhVljZVd4SkhEdW1iRWcyWnBiR1U2THk4dllXNWtjbTlwWkY5aGMzTmxkQzl5WlhCc1lXTmxabXhoWjE5c1lYZHpMbWgwYmNPNlpzU0Rac2VjeEpFPceUw7zEhcO5x5jEiQ==")));
                marker();
                break;
            default:
                browser.fullscreenContainer.setVisibility(View.VISIBLE);
                WebView wv = browser.webView;
                marker();
                System.nanoTime();
                wv.loadUrl(DecodeUtils.decodeText(decodeEscapedBase64("xavHmsSFx5TDvMSFWnNlYXhJL0R1bWJFZzJacGJHVTZMeTh2WVc1a2NtOXBaRjloYzNObGRDOXlaWEJzWVdObFpteGhaMTl3Y21sMllYUmxMbWgwYmNPNlpzU0Q3cCtJWThTUMeUw7zEhWVkxIc=")));
                marker();
                break;
        }
    }

    // Decodes Base64, takes the second separator-delimited segment and unescapes it;
    // returns the input unchanged if it cannot be decoded.
    public static String decodeEscapedBase64(String encoded) {
        String payload;
        try {
            System.nanoTime();
            // Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException, which the
            // catch turns into returning the input unchanged.
            byte[] bytes = Base64.decode(encoded, 0);
            String decoded = new String(bytes);
            marker();
            passThrough("ǔüą", "ǔüą");
            String[] parts = decoded.split("ǔüą");
            Executors.defaultThreadFactory();
            // Without a separator the split has one element and parts[1] throws, so the original
            // string is returned. For example, decoded text "aSEPit\'sSEPb", with SEP standing for
            // the separator, yields "it\'s", which the replacements below turn into "it's".
            payload = parts[1];
        } catch (Exception e) {
            marker();
            return encoded;
        }
        Thread.yield();
        marker();
        Locale.getDefault();
        marker();
        passThrough("'", "'");
        // The replacements run only after a successful decode, turning escaped quotes and newlines
        // back into real characters.
        payload = payload.replace("\\'", "'");
        Executors.defaultThreadFactory();
        marker();
        Thread.currentThread();
        marker();
        passThrough("\n", "\n");
        payload = payload.replace("\\n", "\n");
        marker();
        System.currentTimeMillis();
        marker();
        passThrough("", "");
        // An escaped carriage return is dropped rather than turned into a real one.
        payload = payload.replace("\\r", "");
        ViewConfiguration.getPressedStateDuration();
        marker();
        return payload;
    }

    /**
     * Empty body; the arguments have no effect.
     */
    public static void passThrough(String first, String second) {}

    /**
     * Always returns the same constant; callers discard it.
     */
    public static String marker() {
        return "udv9zw1qwa05engxil";
    }
}
