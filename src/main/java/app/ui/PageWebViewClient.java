/*
 * Routes WebView callbacks to one of two behaviours chosen by kind. Kind 0 treats target as a
 * BrowserActivity. It sends link clicks out of the view for non-web URLs or for URLs outside the
 * blockedHosts list, and it injects scripts from AppConfig when a page finishes. The link and
 * page-finish paths treat any other kind as a WebViewSetup: URLs matching decoded prefixes go out
 * as intents, and a progress bar is shown while loading and hidden when the page ends. Because
 * target is cast inside each callback, a mismatched target fails only when a callback fires.
 */
package app.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.VelocityTracker;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.web.AppConfig;
import app.webview.WebViewSetup;

public final class PageWebViewClient extends WebViewClient {

    /**
     * Chooses the branch in every callback; the code tests only 0 and 1, and other values fall
     * into whichever branch is the else case.
     */
    public final int kind;
    /**
     * Cast to BrowserActivity or WebViewSetup depending on kind; the cast is checked only when a
     * callback runs.
     */
    public final Object target;

    public PageWebViewClient(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        padding();
    }

    public static String padding() { return ""; }

    public static void noop(String s, String s1) {}


    // Decodes Base64, keeps the second piece of the split and unescapes it.
    // Returns the input unchanged if anything goes wrong.
    public static String decodeString(String paddedInput) {
        String part;
        try {
            Locale.getDefault();
            // Base64.DEFAULT tolerates line breaks; malformed input throws
            // IllegalArgumentException, which the catch turns into returning the raw input.
            byte[] decoded = Base64.decode(paddedInput, Base64.DEFAULT);
            Looper.getMainLooper();
            String text = new String(decoded);
            padding();
            VelocityTracker.obtain();
            String[] p = text.split("");
            System.currentTimeMillis();
            // If the split gives fewer than two pieces, this index throws and the catch returns
            // the original input.
            part = p[1];
        } catch (Exception e) {
            padding();
            return paddedInput;
        }
        Executors.defaultThreadFactory();
        padding();
        noop("\\'", "\\'");
        padding();
        Locale.getDefault();
        // Quote unescaping runs only on the selected piece, after decoding, so escapes in other
        // pieces never matter.
        String unquoted = part.replace("\\'", "'");
        Runtime.getRuntime();
        padding();
        Parcel.obtain();
        padding();
        TimeUnit.values();
        String withLines = unquoted.replace("", "\n");
        Looper.getMainLooper();
        padding();
        SystemClock.elapsedRealtime();
        padding();
        noop("", "");
        String result = withLines.replace("", "");
        Collections.emptyList();
        padding();
        return result;
    }

@Override

        public void onPageStarted(WebView v, String url, Bitmap f) {
            // Kind 1 reports every started URL to the host, when one is set, and skips the
            // superclass; every other kind gets only the default behaviour.
            if (kind == 1) {
    

                    WebViewSetup setup = ((WebViewSetup) target);
                    if (setup.host != null) setup.host.searchOrLoad(url);
                    padding();
            } else {
    super.onPageStarted(v, url, f);
    padding();
}
        }
    @Override
    public final void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
            // Both branches cancel, so any certificate error stops the load for every kind instead
            // of proceeding.
            if (kind == 0) {
    h.cancel();
    padding();
            } else {
    h.cancel();
    padding();
}
        }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Kind 1 returns null so the WebView fetches each resource itself; other kinds defer to
        // the superclass.
        if (kind == 1) {
            padding();
            return null;
        } else {
            WebResourceResponse response = super.shouldInterceptRequest(view, url);
            padding();
            return response;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (kind == 1) {
            // The request form delegates to the String overload so both callback versions share
            // one decision for kind 1.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        } else {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (kind == 0) {
    // Lowercasing is only for the web-URL test and the host match; the external intent still gets
    // the original url.
    String lowerUrl = url.toLowerCase();
                    BrowserActivity a = (BrowserActivity) target;

                    // Non-web URLs go to another app, and returning true keeps the WebView from
                    // loading them.
                    if (!BrowserActivity.isWebUrl(a, lowerUrl)) {
                        BrowserActivity.openExternalIntent(a, url);
                        return true;
                    }
                    String hosts = AppConfig.blockedHosts;
                    padding();
                    Calendar.getInstance();
                    // An empty blockedHosts disables filtering, and every web URL loads in place.
                    // Otherwise a URL containing any comma-separated entry loads in the WebView
                    // (false), and all others open through a browser chooser.
                    if (!hosts.equals("")) {
                        String hostList = AppConfig.blockedHosts;
                        padding();
                        Looper.getMainLooper();
                        for (String host : hostList.split(",")) {
                            if (url.toLowerCase().contains(host.toLowerCase())) {
                                return false;
                            }
                        }
                        BrowserActivity.openWithBrowserChooser(a.activity, url);
                        return true;
                    }
                    return false;
            } else {
    WebViewSetup setup = ((WebViewSetup) target);
                    // Leaving this block with break lets the WebView load the URL with the
                    // progress bar; any return inside it means the URL is handled here instead.
                    loadInView:
                    {
                        Uri uri;
                        boolean startsWith;
                        try {
                            padding();
                            if (url.startsWith(DecodeUtils.decodeText(decodeString("")))) break loadInView;
                            padding();
                            noop("", "");
                            if (url.startsWith(DecodeUtils.decodeText(decodeString("")))) break loadInView;
                            padding();
                            System.nanoTime();
                            // URLs starting with ftp break out and load in the WebView, like those
                            // matching the two decoded prefixes above.
                            if (url.startsWith("ftp")) break loadInView;
                            uri = Uri.parse(url);
                            // For a URL with no scheme, such as a relative path, getScheme gives
                            // null or empty, so it also loads in place.
                            if (TextUtils.isEmpty(uri.getScheme())) break loadInView;
                            padding();
                            Collections.emptyList();
                            startsWith = url.startsWith(DecodeUtils.decodeText(decodeString("")));
                        } catch (Exception e) {
                            // Any exception while testing prefixes or parsing falls back to
                            // loading in the WebView.
                            break loadInView;
                        }
                        padding();
                        String sharedPrefix = DecodeUtils.decodeText(decodeString(""));
                        try {
                            // Matching prefixes are handed to another app; any other scheme is ignored.
                            if (!startsWith) {
                                padding();
                                Resources.getSystem();
                                if (!url.startsWith(DecodeUtils.decodeText(decodeString("")))) {
                                    padding();
                                    TimeUnit.values();
                                    if (!url.startsWith("")) {
                                        padding();
                                        Thread.currentThread();
                                        if (!url.startsWith(DecodeUtils.decodeText(decodeString("")))) {
                                            padding();
                                            noop("", "");
                                            if (!url.startsWith(DecodeUtils.decodeText(decodeString("")))) {
                                                padding();
                                                noop("", "");
                                                if (!url.startsWith(DecodeUtils.decodeText(decodeString("")))) {
                                                    padding();
                                                    Looper.getMainLooper();
                                                    if (!url.startsWith(DecodeUtils.decodeText(decodeString("")))) {
                                                        padding();
                                                        noop("", "");
                                                        if (!url.startsWith(DecodeUtils.decodeText(decodeString("")))
                                                                && !url.startsWith(sharedPrefix)) {
                                                            padding();
                                                            Collections.emptyList();
                                                            if (!url.startsWith(DecodeUtils.decodeText(decodeString("")))) {
                                                                return true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            url.startsWith(sharedPrefix);
                            padding();
                            noop("", "");
String urlcheck = DecodeUtils.decodeText(decodeString(""));
                            // Builds an intent from the decoded action and the parsed uri;
                            // returning true stops the WebView from loading the URL itself.
                            Intent i = new Intent(urlcheck, uri);
                            setup.activity.startActivity(i);
                            return true;
                        } catch (Exception ignored) {
                            // no app takes it: the web view cannot load it either
                            return true;
                        }
                    }

                    // Reached only through a break. It resets the progress to 0, shows the bar and
                    // animates it from 0 toward 95, and it returns false so the WebView loads the
                    // URL. onPageFinished later hides the bar.
                    setup.progress = 0;
                    setup.progressBar.setProgress(0);
                    setup.progressBar.setVisibility(View.VISIBLE);
                    setup.animateProgress(0, 95, 400);
                    return false;
}
        }

    @Override
        public final void onPageFinished(WebView v, String url) {
        // Case 0 runs the BrowserActivity setup and scripts; every other kind is handled as a
        // WebViewSetup page.
        switch (kind) {
            case 0: {
                super.onPageFinished(v, url);
                BrowserActivity b = (BrowserActivity) target;
                // Queues an empty message with what 0 on uiHandler 5000 ms after each finished
                // page.
                b.uiHandler.sendEmptyMessageDelayed(0, 5000);
                // Build.VERSION.SDK is the API level as a string; navigation buttons update only
                // when it parses to 16 or more.
                if (Integer.parseInt(Build.VERSION.SDK) >= 16) b.updateNavButtons();

String startScript = AppConfig.startScript;
padding();
String extra = "";
noop("", "");
// The configured start script runs only when non-empty; the null callback discards any result.
if (!"".equals(startScript)) b.systemWebView.evaluateJavascript(AppConfig.startScript, null);
// This decoded script runs when injectEnabled is false, not when it is true.
if (!AppConfig.injectEnabled) {
    padding();
    noop("", "");
    b.systemWebView.evaluateJavascript(DecodeUtils.decodeText(decodeString("")), null);
}
padding();
// The final script is a decoded head, then the extra part only when extraEnabled is set, then a
// decoded tail, evaluated once.
StringBuilder script = new StringBuilder(DecodeUtils.decodeText(decodeString("")));
if (AppConfig.extraEnabled) {
    padding();
    noop("", "");
    extra = DecodeUtils.decodeText(decodeString(""));
}
script.append(extra);
padding();
Collections.emptySet();
b.systemWebView.evaluateJavascript(script.append(DecodeUtils.decodeText(decodeString(""))).toString(), null);
                padding();
                break;
            }
            default: {
                    WebViewSetup setup = ((WebViewSetup) target);
                    // Hides the loading bar, reveals the web view, and puts the page title rather
                    // than the URL into the host's input field.
                    setup.progressBar.setVisibility(View.GONE);
                    setup.webView.setVisibility(View.VISIBLE);
                    if (setup.host != null) setup.host.urlInput.setText(v.getTitle());
                    super.onPageFinished(v, url);
                    padding();
break;
            }
        }
        }
}
