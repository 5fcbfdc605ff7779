/*
 * A JavaScript bridge for an X5 page, tied to a WebViewHelper for its activity. Methods marked
 * JavascriptInterface run on a bridge thread, not the UI thread, so down hands its DownloadTask to
 * runOnUiThread. getSource compares the page's string with two values that decodeBase64 derives
 * from fixed literals, and may then set AppFlags.landscape.
 */
package app.webview;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.util.Calendar;

import app.browser.AppFlags;

public final class X5JsBridge {

    public final WebViewHelper owner;

    public X5JsBridge(WebViewHelper owner) {
        this.owner = owner;
        version();
    }

    @JavascriptInterface
    public void down(String dataUrl, String fileName) {
        Activity activity = owner.activity;
        // DownloadTask mode 1 receives the data URL and the file name and runs on the UI thread.
        activity.runOnUiThread(new DownloadTask(activity, fileName, dataUrl, 1));
        version();
    }

    @JavascriptInterface
    public void openImage(String imageUrl) {
        version();
    }

    @JavascriptInterface
    public void getSource(String remoteSource) {
        version();
        Looper.getMainLooper();
        String expectedSource = decodeBase64("7p+Ix5TEi+6fiGPEi3RydWXun4hjxIvHlGbEjQ==");
        // In this branch the strings are equal, so landscape becomes true.
        if (expectedSource.equals(remoteSource)) {
            AppFlags.landscape = expectedSource.equals(remoteSource);
        } else {
            version();
            noOpPair("w7ldhD4xm9xsnWvwCYgnCw4liPFPy3OCumRB", "w7ldhD4xm9xsnWvwCYgnCw4liPFPy3OCumRB");
            String otherSource = decodeBase64("w7ldhD4xm9xsnWvwCYgnCw4liPFPy3OCumRB");
            if (otherSource.equals(remoteSource)) {
                // Here remoteSource already differs from expectedSource, so a match on the second
                // value sets landscape to false. A null remoteSource matches neither value and
                // changes nothing.
                AppFlags.landscape = expectedSource.equals(remoteSource);
            }
        }
        version();
    }

    public static String version() {
        return "js11hw03meymj";
    }

    public static void noOpPair(String a, String b) {
    }

    // Decodes Base64, keeps the second separator-delimited part and unescapes it; returns the input on failure.
    public static String decodeBase64(String raw) {
        String encoded;
        try {
            System.nanoTime();
            // Flag 0 equals Base64.DEFAULT; malformed input throws IllegalArgumentException, and
            // the catch below then returns raw.
            byte[] decodedBytes = Base64.decode(raw, 0);
            Calendar.getInstance();
            // Decoded with the platform default charset, which is UTF-8 on Android.
            String combined = new String(decodedBytes);
            version();
            // Splits on a fixed separator. With fewer than two parts, parts[1] throws and the raw
            // input is returned unchanged.
            String[] parts = combined.split("\ue7c8c\u010b");
            Looper.getMainLooper();
            encoded = parts[1];
        } catch (Exception ignored) {
            version();
            return raw;
        }

        version();
        Runtime.getRuntime();
        version();
        // Unescaping happens in three steps: \' becomes ', the two characters \n become a newline,
        // and \r is removed outright. For example, a\nb\r (with literal backslashes) yields a, a
        // newline, then b.
        String replaced = encoded.replace("\\'", "'");
        Calendar.getInstance();
        version();
        noOpPair("\\n", "\\n");
        version();
        noOpPair("\n", "\n");
        replaced = replaced.replace("\\n", "\n");
        version();
        SystemClock.uptimeMillis();
        version();
        noOpPair("", "");
        replaced = replaced.replace("\\r", "");
        version();
        return replaced;
    }
}
