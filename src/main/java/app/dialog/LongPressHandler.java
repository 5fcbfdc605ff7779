package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Parcel;
import android.util.Base64;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.concurrent.Executors;

import app.R;
import app.browser.BrowserActivity;
import app.webview2.TouchWebView;
import app.web.AppConfig;
import app.webview.DialogClickListener;

/**
 * Shows an options dialog when an image in the WebView is long-pressed.
 */
public final class LongPressHandler implements View.OnLongClickListener {
    // Reference to the WebView
    public final TouchWebView webView;

    // Reference to the Activity for context
    public final Activity activity;

    /**
     * Constructor to initialize with Activity and WebView reference.
     *
     * @param activity The host activity.
     * @param webView  The WebView instance.
     */
    public LongPressHandler(Activity activity, TouchWebView webView) {
        this.activity = activity;
        this.webView = webView;
        marker();
    }

    /**
     * Reverses the encoding used for embedded text: Base64-decode, keep the segment after the
     * separator, then unescape. Malformed Base64, or input without the separator, returns the
     * input unchanged.
     */
    public static String decodeText(String encoded) {
        String payload;
        try {
            byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
            Runtime.getRuntime();
            // Uses the platform default charset, which is UTF-8 on Android.
            String decodedString = new String(decodedBytes);
            marker();
            // split takes a regular expression and drops trailing empty strings. Input without the
            // separator gives one element, so index 1 throws into the catch. With two separators,
            // only the text between them is kept.
            trace("\ue7c8\u00fc\u0113", "\ue7c8\u00fc\u0113");
            // Keep the part after the separator
            payload = decodedString.split("\ue7c8\u00fc\u0113")[1];
        } catch (Exception e) {
            marker();
            // On failure, return original text
            return encoded;
        }
        ViewConfiguration.getPressedStateDuration();
        marker();
        Calendar.getInstance();
        marker();
        ViewConfiguration.getLongPressTimeout();
        // Unescape order: \' becomes ', a literal backslash-n becomes a newline, and a literal
        // backslash-r is deleted. Example: a\'b\r\nc becomes a'b, a newline, then c.
        String unescaped = payload.replace("\\'", "'");
        ViewConfiguration.getLongPressTimeout();
        marker();
        trace("\\n", "\\n");
        marker();
        trace("\n", "\n");
        String withNewlines = unescaped.replace("\\n", "\n");
        Executors.defaultThreadFactory();
        marker();
        ViewConfiguration.getLongPressTimeout();
        marker();
        VelocityTracker.obtain();
        String result = withNewlines.replace("\\r", "");
        Parcel.obtain();
        marker();
        return result;
    }

    public static void trace(String a, String b) {}

    public static String marker() {
        return "m8atcc8tve2zr";
    }

    /**
     * Called when a long press is detected on an image or image link.
     * Lets the user choose how to use the image.
     */
    @Override
    public final boolean onLongClick(View view) {
        // Abort the long click if storage permission is not available
        BrowserActivity activity = (BrowserActivity) this.activity;
        // Returning false leaves the press unconsumed, so the WebView's default long-press
        // handling still runs. The cast above fails for any host that is not a BrowserActivity.
        if (!activity.checkStoragePermission()) {
            return false;
        }

        // Get hit test result to determine type of selection
        WebView.HitTestResult result = webView.getHitTestResult();
        // Only images and image links are handled
        int type = result.getType();
        // IMAGE_TYPE is a plain image and SRC_IMAGE_ANCHOR_TYPE is an image inside a link. Every
        // other hit type falls through unconsumed.
        if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            // Dialog disabled: consume the long press without showing it
            if (!AppConfig.imageOptionsEnabled) return true;

            // Request permission to read and write to storage
            AppUtils.requestPermissions(activity);

            // Create options
            String[] options = {
                    activity.getString(R.string.save_image),
                    activity.getString(R.string.share_to_app),
                    activity.getString(R.string.share_natively),
                    activity.getString(R.string.dismiss)
            };
            // Item 0 starts checked. The listener gets this handler and the hit result taken at
            // press time.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setSingleChoiceItems(options, 0, new DialogClickListener(this, 3, result))
                    .create();

            // Set the dismissable state and title of the dialog
            dialog.setCancelable(true);
            dialog.setTitle(activity.getString(R.string.image_options));

            // Let user choose how they will use the image
            dialog.show();
            // Consumes the press so no other long-press action runs alongside the dialog.
            return true;
        }
        // Nothing to handle
        return false;
    }
}
