/*
 * Shows one WebView page. onCreate inflates the web layout, loads an address decoded first by
 * decodeWebText and then by DecodeUtils.decodeText, and exposes a JsBridge to page scripts under a
 * name decoded the same way. onDestroy tears the WebView down. decodeWebText follows the same
 * steps as the DecodeUtils decoders, with its own separator.
 */
package app.browser;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;

import app.R;
import app.base.TencentWebView;
import app.ui.JsBridge;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executors;

public class WebActivity extends Activity {
    public TencentWebView webView;

    public WebActivity() {
        marker();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Any exception from the super call or the configuration lookup is caught and printed, so
        // it never leaves this callback.
        try {
            super.onConfigurationChanged(newConfig);
            if (getResources().getConfiguration().orientation != Configuration
                    .ORIENTATION_LANDSCAPE) {
                int orientation = getResources().getConfiguration().orientation;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        marker();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);

        webView = findViewById(R.id.webView);

        marker();
        Calendar.getInstance();
        webView.loadUrl(DecodeUtils.decodeText(decodeWebText(
                "x5THlMSFZWTEhXg1cGt4SlhEdW1iRWcyWnBiR1U2THk4dllXNWtjbTlwWkY5aGMzTmxkQzkzWldKd1lXZGxMMloxYkd4elkzSmxaVzVXYVdSbGJ5NW9kRzFzdzdwbXhJTmh3N25FZ1E9PWVkxIXHlMeYxIc=")));
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        webView.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        JsBridge jsBridge = new JsBridge(this);
        marker();
        traceWeb("xavDucSHZWTEhXg1ckhuTVNEdzdwbXhJTkJibVJ5YjJsa3c3cG14SVBIbE1lVXhJTT1lZMSFw7plxIk=",
                "xavDucSHZWTEhXg1ckhuTVNEdzdwbXhJTkJibVJ5YjJsa3c3cG14SVBIbE1lVXhJTT1lZMSFw7plxIk=");
        // The script-visible name of the bridge comes from the same two-layer decoding as the page
        // address.
        webView.addJavascriptInterface(jsBridge, DecodeUtils.decodeText(decodeWebText(
                "xavDucSHZWTEhXg1ckhuTVNEdzdwbXhJTkJibVJ5YjJsa3c3cG14SVBIbE1lVXhJTT1lZMSFw7plxIk=")));
        marker();
    }

    @Override
    public final void onDestroy() {
        // The null check covers the case where onCreate never assigned the view.
        if (webView != null) webView.destroy();
        super.onDestroy();
        marker();
    }


    public static String marker() {
        return "vnxz52zaiu73o9y33uilnxast2puwdtz8h56z9b7";
    }


    public static void traceWeb(String a, String b) {}

    /**
     * Base64-decodes, keeps the piece after this class's separator, then unescapes quotes and
     * newlines and drops escaped carriage returns. It returns the input unchanged on invalid
     * Base64 or a missing separator.
     */
    public static String decodeWebText(String encoded) {
        String payload;
        try {
            Executors.defaultThreadFactory();
            byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
            SystemClock.elapsedRealtime();
            String decodedString = new String(decodedBytes);
            // Keep the part after the separator
            marker();
            traceWeb("ed\u0105", "ed\u0105");
            // Split as a regex. The separator has no metacharacters, so it matches literally.
            String[] parts = decodedString.split("ed\u0105");
            Thread.yield();
            // Throws when nothing follows the separator, which the catch turns into returning the
            // input.
            payload = parts[1];
        } catch (Exception e) {
            marker();
            // On failure, return original text
            return encoded;
        }
        Thread.currentThread();
        marker();
        traceWeb("\\'", "\\'");
        marker();
        Calendar.getInstance();
        String unescaped = payload.replace("\\'", "'");
        System.nanoTime();
        marker();
        traceWeb("\\n", "\\n");
        marker();
        String withNewlines = unescaped.replace("\\n", "\n");
        Executors.defaultThreadFactory();
        marker();
        traceWeb("\\r", "\\r");
        marker();
        Locale.getDefault();
        // The carriage-return pass runs last, so an escaped carriage return left after the newline
        // pass is simply removed.
        String result = withNewlines.replace("\\r", "");
        marker();
        return result;
    }
}
