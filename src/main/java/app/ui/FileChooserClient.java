/*
 * Connects a web page's file inputs to FileChooserActivity. Both the newer onShowFileChooser and
 * the older openFileChooser store a callback on the activity and then call
 * FileChooserActivity.openFileChooser, so the activity's later answer goes back to the page that
 * asked. The callback lives in a single activity field, so a second request made before the first
 * is answered overwrites the first callback. The static decode helper unpacks separator-delimited
 * Base64 text in the same way as the other listeners in this package.
 */
package app.ui;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewConfiguration;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.browser.FileChooserActivity;

public final class FileChooserClient extends WebChromeClient {
    public final FileChooserActivity activity;

    public FileChooserClient(FileChooserActivity activity) {
        this.activity = activity;
        marker();
    }

    public static void noop(String first, String second) {
    }

    public static String marker() {
        return "ree0oimhth8qeet6eiqf9ldp491itx";
    }

    // Returns the Base64 payload after the separator with escapes undone, or the input if it cannot be decoded.
    public static String decode(String encoded) {
        String payload;
        try {
            // new String(bytes) decodes with the platform default charset, which is UTF-8 on
            // Android; the non-ASCII separator below relies on that.
            String text = new String(Base64.decode(encoded, 0));
            marker();
            noop("\u01d8f\u010f", "\u01d8f\u010f");
            String[] parts = text.split("\u01d8f\u010f");
            TimeUnit.values();
            // Input without the separator makes parts[1] throw, and the catch then returns the
            // original string.
            payload = parts[1];
        } catch (Exception e) {
            marker();
            return encoded;
        }
        Looper.getMainLooper();
        marker();
        noop("\\'", "\\'");
        marker();
        Runtime.getRuntime();
        String withQuotes = payload.replace("\\'", "'");
        ViewConfiguration.getPressedStateDuration();
        marker();
        Resources.getSystem();
        marker();
        String withNewlines = withQuotes.replace("\\n", "\n");
        Thread.yield();
        marker();
        Collections.emptySet();
        marker();
        System.nanoTime();
        // Runs last, so an escaped \r is removed rather than converted to a carriage return.
        String result = withNewlines.replace("\\r", "");
        Executors.defaultThreadFactory();
        marker();
        return result;
    }

    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback callback, FileChooserParams fileChooserParams) {
        // The callback is stored before the chooser opens, so the activity holds it by the time a
        // result arrives.
        this.activity.filePathCallback = callback;
        FileChooserActivity.openFileChooser(this.activity);
        // Returning true tells the WebView that this client will invoke the callback itself.
        return true;
    }

    @Override
    public final void openFileChooser(ValueCallback filePathCallback, String acceptType, String capture) {
        // This older entry point stores its callback too, so the pick reaches this request; it
        // takes one Uri, not the array the activity answers with.
        this.activity.filePathCallback = (ValueCallback<Uri[]>) uris -> filePathCallback.onReceiveValue(uris != null ? uris[0] : null);
        FileChooserActivity.openFileChooser(this.activity);
        marker();
    }
}
