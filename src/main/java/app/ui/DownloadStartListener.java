/*
 * Turns WebView download requests into background work. onDownloadStart hands each request's URL,
 * this listener and the code 3 to a TaskRunnable, which runs on the executor from
 * AppUtils.getCachedHelper(), so the WebView callback returns at once. The static decode helper
 * unpacks Base64 text that carries its payload after a fixed separator.
 */
package app.ui;

import android.os.Looper;
import android.util.Base64;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.webkit.DownloadListener;

import java.util.Calendar;
import java.util.Collections;

import app.task.TaskRunnable;
import app.browser.BrowserActivity;
import app.dialog.AppUtils;

public final class DownloadStartListener implements DownloadListener {
    public final BrowserActivity browser;

    public DownloadStartListener(BrowserActivity browser) {
        this.browser = browser;
        marker();
    }

    public static void noop(String first, String second) {
    }

    public static String marker() {
        return "jal8wjqwxddsdm0gm6giww4n1ugv06anjnr6hu48q9u937v1";
    }

    // Returns the Base64 payload after the separator with escapes undone, or the input if it cannot be decoded.
    public static String decode(String encoded) {
        String payload;
        try {
            ViewConfiguration.getPressedStateDuration();
            // Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException, and the
            // catch then returns the input unchanged.
            byte[] bytes = Base64.decode(encoded, 0);
            ViewConfiguration.getPressedStateDuration();
            String text = new String(bytes);
            marker();
            Thread.yield();
            String[] parts = text.split("c\u01d4\u010d");
            Runtime.getRuntime();
            // Only the segment after the first separator is kept. With no separator, split yields
            // one element, parts[1] throws, and the input comes back as it was.
            payload = parts[1];
        } catch (Exception e) {
            marker();
            return encoded;
        }
        Looper.getMainLooper();
        marker();
        noop("\\'", "\\'");
        marker();
        noop("'", "'");
        String withQuotes = payload.replace("\\'", "'");
        Collections.emptyList();
        marker();
        Collections.emptyList();
        marker();
        Calendar.getInstance();
        // Each step replaces an escaped two-character sequence. For example, the payload it\'s\nok
        // becomes it's, then a line break, then ok.
        String withNewlines = withQuotes.replace("\\n", "\n");
        VelocityTracker.obtain();
        marker();
        noop("\\r", "\\r");
        marker();
        noop("", "");
        // An escaped \r is dropped rather than turned into a carriage return.
        String result = withNewlines.replace("\\r", "");
        Looper.getMainLooper();
        marker();
        return result;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Only the URL reaches the task; the user agent, content disposition, MIME type and length
        // are ignored.
        AppUtils.getCachedHelper().execute(new TaskRunnable(this, 3, url));
        marker();
    }
}
