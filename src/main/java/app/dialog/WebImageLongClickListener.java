/*
 * Handles long presses on a ChildWebView by offering an image menu. Nothing happens unless the
 * hosting BrowserActivity reports storage permission. For image hits it requests the app's runtime
 * permissions and shows a single-choice list of save, set as wallpaper, copy URL and cancel. The
 * choice is handled by ImageMenuClickListener, which gets this listener and the hit result.
 * decodeString is a separate Base64 helper that unescapes the decoded text.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;

import com.tencent.smtt.sdk.WebView;

import java.util.Collections;
import java.util.concurrent.Executors;

import app.R;
import app.browser.BrowserActivity;
import app.web.AppConfig;
import app.webview2.ChildWebView;

public final class WebImageLongClickListener implements View.OnLongClickListener {

    public final Activity activity;
    public final ChildWebView webView;

    public WebImageLongClickListener(final Activity activity, final ChildWebView webView) {
        this.activity = activity;
        this.webView = webView;
        junkId();
    }

    public static String junkId() {
        return "f5r6kn9g6icw06n036k3x1u5nayyz";
    }

    public static void logPair(String key, String value) {
    }

    /**
     * Base64-decodes the input, keeps the text after the fixed separator, turns escaped quotes and
     * \n into real characters and removes \r; any failure returns the input unchanged.
     */
    public static String decodeString(String string) {
        String str;
        try {
            Runtime.getRuntime();
            byte[] data = Base64.decode(string, Base64.DEFAULT);
            Looper.getMainLooper();
            String text = new String(data);
            junkId();
            // Index 1 is the piece after the first separator; with no separator this throws and
            // the input is returned.
            str = text.split("ef\u0113")[1];
            SystemClock.uptimeMillis();
        } catch (Exception e) {
            junkId();
            return string;
        }
        Executors.defaultThreadFactory();
        junkId();
        Collections.emptyList();
        junkId();
        Thread.yield();
        str = str.replace("\\'", "'");
        Collections.emptySet();
        junkId();
        ViewConfiguration.getLongPressTimeout();
        junkId();
        System.nanoTime();
        str = str.replace("\\n", "\n");
        Thread.currentThread();
        junkId();
        logPair("\\r", "\\r");
        junkId();
        logPair("", "");
        str = str.replace("\\r", "");
        junkId();
        return str;
    }

    @Override
    public final boolean onLongClick(View v) {
        final Activity activity = this.activity;
        // The activity must be a BrowserActivity or the cast fails; without storage permission
        // false is returned and the press is not consumed.
        if (!((BrowserActivity) activity).checkStoragePermission()) {
            return false;
        }
        WebView.HitTestResult result = this.webView.getHitTestResult();
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            // With image options off, returning true still consumes the press, so no other
            // long-click handling runs.
            if (!AppConfig.imageOptionsEnabled) {
                return true;
            }
            AppUtils.requestPermissions(activity);
            CharSequence[] contextMenu = new String[]{activity.getString(R.string.save_title), activity.getString(R.string.set_as_wallpaper), activity.getString(R.string.copy_url), activity.getString(R.string.cancel)};
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Item 0 starts checked, and ImageMenuClickListener uses the hit result to act on the
            // pressed image.
            AlertDialog alertDialog = builder.setSingleChoiceItems(contextMenu, 0, new ImageMenuClickListener(this, result)).create();
            alertDialog.setCancelable(true);
            alertDialog.setTitle(activity.getString(R.string.contextmenu_title));
            alertDialog.show();
            return true;
        }
        // Non-image hits are left unconsumed for default handling.
        return false;
    }
}
