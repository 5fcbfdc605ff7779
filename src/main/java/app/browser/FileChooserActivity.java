/*
 * Hosts a WebView page and answers its file requests through a system chooser. onCreate loads a
 * page whose address is decoded in two layers: decodeChooserText first, then
 * DecodeUtils.decodeText. It also installs a FileChooserClient built with this activity.
 * openFileChooser builds the chooser intent, taking its action, category and title from the same
 * two-layer decoding, and starts it with request code 0. onActivityResult then hands the outcome
 * to filePathCallback and clears it. filePathCallback is state shared across these steps: if it is
 * null when the result arrives, the result is dropped.
 */
package app.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;

import com.tencent.smtt.sdk.ValueCallback;

import app.R;
import app.base.TencentWebView;
import app.ui.FileChooserClient;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Activity hosting a WebView whose file picks are answered through a system chooser.
 */
public class FileChooserActivity extends Activity {
    public TencentWebView webView;
    /**
     * Callback for the page's pending file request. It is nulled after one answer, so it never
     * receives two results.
     */
    public ValueCallback filePathCallback;
    // Starts a chooser for any MIME type; the pick arrives in onActivityResult with request code 0
    public static void openFileChooser(FileChooserActivity activity) {
        activity.getClass();
        marker();
        Thread.yield();
        // The inner decoder strips this class's separator and the outer one strips DecodeUtils's
        // separator. If either step fails, its input passes through unchanged.
        String action = DecodeUtils.decodeText(decodeChooserText("w7zun4jEje6fiMO5xI14NXBreElYRHVtYkVnMkZ1WkhKdmFXUXVhVzUwWlc1MExtRmpkR2x2Ymk1SFJWUmZRMDlPVkVWT1ZNTzZac1NEdzdwa3hJVT3un4jDucSNZe6fiMSP"));
        Intent i = new Intent(action);
        marker();
        SystemClock.uptimeMillis();
        i.addCategory(DecodeUtils.decodeText(decodeChooserText("YceUxI/un4jDucSNWk1PNXhJZkR1bWJFZzJGdVpISnZhV1F1YVc1MFpXNTBMbU5oZEdWbmIzSjVMazlRUlU1QlFreEZ3N3BteElOaHg1ckVodz097p+Iw7nEjcO8Y8SR")));
        marker();
        traceChooser("*/*", "*/*");
        i.setType("*/*");
        marker();
        Calendar.getInstance();
        // Request code 0 must match the check in onActivityResult, or the pick never reaches
        // filePathCallback.
        activity.startActivityForResult(
                Intent.createChooser(i, DecodeUtils.decodeText(decodeChooserText(
                        "x5ZlxJHun4jDucSNN3ArSVpjU0p3N3BteElOMFpYTjB3N3BteElOa1pjU0run4jDucSNZcWrxJM="))),
                0);
        marker();
    }

    /**
     * Same decoding steps as DecodeUtils.decodeText, keyed on this class's separator. It returns
     * the input unchanged when the Base64 is invalid or the separator is absent.
     */
    public static String decodeChooserText(String encoded) {
        String payload;
        try {
            System.currentTimeMillis();
            byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
            Collections.emptySet();
            String decodedString = new String(decodedBytes);
            // Keep the part after the separator
            marker();
            traceChooser("\ue7c8\u00f9\u010d", "\ue7c8\u00f9\u010d");
            // The separator is matched as a regex, and its characters have no special meaning
            // there.
            String[] parts = decodedString.split("\ue7c8\u00f9\u010d");
            Executors.defaultThreadFactory();
            // Throws when there is nothing after the separator; the catch then returns the encoded
            // text as is.
            payload = parts[1];
        } catch (Exception e) {
            marker();
            // On failure, return original text
            return encoded;
        }
        Collections.emptyList();
        marker();
        Runtime.getRuntime();
        marker();
        traceChooser("'", "'");
        String unescaped = payload.replace("\\'", "'");
        SystemClock.uptimeMillis();
        marker();
        traceChooser("\\n", "\\n");
        marker();
        TimeUnit.values();
        String withNewlines = unescaped.replace("\\n", "\n");
        Thread.yield();
        marker();
        traceChooser("\\r", "\\r");
        marker();
        traceChooser("", "");
        // Escaped carriage returns are deleted, not converted, after the quote and newline passes.
        String result = withNewlines.replace("\\r", "");
        Calendar.getInstance();
        marker();
        return result;
    }


    public static void traceChooser(String a, String b) {}

    public FileChooserActivity() {
        marker();
    }

    public static String marker() {
        return "re72ro4vtlahyk5odp0o6m5gtlsqq494lhjjpxtnmt7q5";
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for request code 0 answers the callback; a cancelled pick answers null.
        // Other results leave it pending.
        if (requestCode == 0 && filePathCallback != null) {
            // Null when no intent came back or the pick was not RESULT_OK.
            Uri imageUri = data != null && resultCode == RESULT_OK ? data.getData() : null;
            filePathCallback.onReceiveValue(resultCode == RESULT_OK ? new Uri[]{imageUri} : null);
            // Clearing here makes any later result for code 0 a no-op until a new callback is set.
            filePathCallback = null;
        }
        marker();
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set screen content
        setContentView(R.layout.web);
        // Initialize WebView
        webView = findViewById(R.id.webView);
        webView.setWebChromeClient(new FileChooserClient(this));
        marker();
        // The page address goes through the same two decoding layers as the chooser strings.
        webView.loadUrl(DecodeUtils.decodeText(decodeChooserText(
                "x5RlxJPun4jDucSNWmNlYXhJdkR1bWJFZzJacGJHVTZMeTh2WVc1a2NtOXBaRjloYzNObGRDOTNaV0p3WVdkbEwyWnBiR1ZEYUc5dmMyVnlMbWgwYld6RHVtYkVnOE82WnNTTO6fiMO5xI3HlGPElQ==")));
        marker();
    }

    @Override
    public final void onDestroy() {
        // Destroy and cleanup Webview
        if (webView != null) webView.destroy();
        super.onDestroy();
        marker();
    }
}
