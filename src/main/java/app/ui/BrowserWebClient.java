/*
 * Routes WebView navigation and page-lifecycle callbacks to one of two owners chosen by mode: mode
 * 0 expects a BrowserActivity and mode 1 a WebViewHelper. For the activity, URL loads are checked
 * against the host entries in AppConfig and are either kept in the WebView or handed to a chooser
 * or an external intent. When an activity page finishes, it schedules a UI message, refreshes the
 * navigation buttons and runs the configured scripts. For the helper, URLs with known prefixes are
 * sent to the system as an intent, and other loads reset and animate its progress bar, which the
 * finish callback hides. Mode and owner are fixed at construction, and each callback casts owner
 * to the type its mode expects.
 */
package app.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executors;

import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.dialog.AppUtils;
import app.web.AppConfig;
import app.webview.WebViewHelper;

public final class BrowserWebClient extends WebViewClient {
    // 0: owner is a BrowserActivity, otherwise owner is a WebViewHelper
    public final int mode;
    /**
     * Each callback casts this field to BrowserActivity or WebViewHelper according to mode, so a
     * mismatched pair throws ClassCastException at the first callback that casts.
     */
    public final Object owner;

    /**
     * Both values are stored without checks; nothing is validated until a callback casts owner.
     */
    public BrowserWebClient(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
        emptyString();
    }

    public static String emptyString() {
        return "";
    }

    public static void noop(String first, String second) {}

    /**
     * Base64-decodes part, turns the bytes into text with the platform default charset, splits it
     * and keeps the element at index 1, then unescapes backslash-quote. Any exception in those
     * steps returns part unchanged, such as input that is not Base64 or text that splits into
     * fewer than two pieces.
     */
    public static String decodeBase64Part(String part) {
        String section;
        try {
            Locale.getDefault();
            byte[] decoded = Base64.decode(part, Base64.DEFAULT);
            Locale.getDefault();
            String text = new String(decoded);
            emptyString();
            Thread.currentThread();
            String[] parts = text.split("");
            Executors.defaultThreadFactory();
            // An array with fewer than two elements throws here, and the catch below returns the
            // original input.
            section = parts[1];
        } catch (Exception e) {
            emptyString();
            return part;
        }
        ViewConfiguration.getLongPressTimeout();
        emptyString();
        Looper.getMainLooper();
        emptyString();
        noop("'", "'");
        // Turns an escaped \' sequence into a plain quote, so the text a\'b becomes a'b.
        String unescaped = section.replace("\\'", "'");
        ViewConfiguration.getPressedStateDuration();
        emptyString();
        noop("", "");
        emptyString();
        noop("\n", "\n");
        String withBreaks = unescaped.replace("", "\n");
        Thread.currentThread();
        emptyString();
        SystemClock.uptimeMillis();
        emptyString();
        SystemClock.elapsedRealtime();
        String result = withBreaks.replace("", "");
        emptyString();
        return result;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        switch (this.mode) {
            case 0:
                // The lowercased copy is used only for the isWebUrl test; the host-list match
                // below lowercases the original url and each entry separately.
                String fixedUrl = url.toLowerCase();
                if (BrowserActivity.isWebUrl((BrowserActivity) this.owner, fixedUrl)) {
                    emptyString();
                    Calendar.getInstance();
                    // An empty list keeps every web URL in place, since the chooser hand-off is
                    // reached only inside this branch.
                    if (!AppConfig.blockedHosts.equals("")) {
                        emptyString();
                        // URLs matching a listed entry load in place; any other web URL is handed off
                        for (String entry : AppConfig.blockedHosts.split(",")) {
                            if (url.toLowerCase().contains(entry.toLowerCase())) {
                                return false;
                            }
                        }
                        // No entry matched, so the URL opens through a chooser and the WebView
                        // load is cancelled by returning true.
                        BrowserActivity.openWithBrowserChooser(((BrowserActivity) this.owner).activity, url);
                        return true;
                    }
                    return false;
                } else {
                    // A URL that isWebUrl rejects goes to an external intent, and the true
                    // returned below stops the WebView from trying it.
                    BrowserActivity.openExternalIntent((BrowserActivity) this.owner, url);
                }
                return true;
            default:
                WebViewHelper helper = (WebViewHelper) this.owner;
                // Leaving this block loads the URL in the WebView; known prefixes are sent to the system instead
                loadInWebView:
                {
                    Uri uri;
                    boolean matchesExternalPrefix;
                    try {
                        emptyString();
                        noop("", "");
                        // Each early break ends in the progress-bar reset after the block and a
                        // WebView load.
                        if (url.startsWith(DecodeUtils.decodeText(decodeBase64Part("")))) {
                            break loadInWebView;
                        }
                        emptyString();
                        noop("", "");
                        if (url.startsWith(DecodeUtils.decodeText(decodeBase64Part("")))) {
                            break loadInWebView;
                        }
                        emptyString();
                        System.currentTimeMillis();
                        if (url.startsWith("ftp")) {
                            break loadInWebView;
                        }
                        uri = Uri.parse(url);
                        // A relative string such as page.html has no scheme, so it stays in the
                        // WebView.
                        if (TextUtils.isEmpty(uri.getScheme())) {
                            break loadInWebView;
                        }
                        emptyString();
                        noop("", "");
                        // Computed inside the try so that uri is assigned before the intent path
                        // needs it, and any decoding failure falls back to a WebView load.
                        matchesExternalPrefix = url.startsWith(DecodeUtils.decodeText(decodeBase64Part("")));
                    } catch (Exception e) {
                        break loadInWebView;
                    }
                    emptyString();
                    noop("", "");
                    // Decoded once because it is tested both in the chain below and again after
                    // it.
                    String lastExternalPrefix = DecodeUtils.decodeText(decodeBase64Part(""));
                    try {
                        // If the url matches none of the prefixes tested in this chain, the
                        // innermost return true drops it: it is neither loaded nor launched. A
                        // match at any level skips the rest of the chain and goes on to the
                        // intent.
                        if (!matchesExternalPrefix) {
                            emptyString();
                            noop("", "");
                            if (!url.startsWith(DecodeUtils.decodeText(decodeBase64Part("")))) {
                                emptyString();
                                ViewConfiguration.getLongPressTimeout();
                                if (!url.startsWith("")) {
                                    emptyString();
                                    noop("", "");
                                    if (!url.startsWith(DecodeUtils.decodeText(decodeBase64Part("")))) {
                                        emptyString();
                                        Resources.getSystem();
                                        if (!url.startsWith(DecodeUtils.decodeText(decodeBase64Part("")))) {
                                            emptyString();
                                            noop("", "");
                                            if (!url.startsWith(DecodeUtils.decodeText(decodeBase64Part("")))) {
                                                emptyString();
                                                ViewConfiguration.getLongPressTimeout();
                                                if (!url.startsWith(DecodeUtils.decodeText(decodeBase64Part("")))) {
                                                    emptyString();
                                                    ViewConfiguration.getLongPressTimeout();
                                                    if (!url.startsWith(DecodeUtils.decodeText(decodeBase64Part("")))
                                                            && !url.startsWith(lastExternalPrefix)) {
                                                        emptyString();
                                                        noop("", "");
                                                        if (!url.startsWith(DecodeUtils.decodeText(decodeBase64Part("")))) {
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
                        url.startsWith(lastExternalPrefix);
                        emptyString();
                        noop("", "");
                        String action = DecodeUtils.decodeText(decodeBase64Part(""));
                        // The intent carries the parsed uri from above with a decoded action, and
                        // it is started from the helper's activity.
                        Intent intent = new Intent(action, uri);
                        helper.activity.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        // no app takes it: the WebView cannot load it either
                        return true;
                    }
                }
                // Resets the helper before the WebView loads the url: progress returns to 0, the
                // bar is shown and animated from 0 toward 95. The bar is hidden again by
                // onPageFinished in this mode.
                helper.progress = 0;
                ProgressBar progressBar = helper.progressBar;
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                helper.animateProgress(0, 95, 400);
                return false;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (this.mode) {
            case 1:
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            default:
                return super.shouldOverrideUrlLoading(view, request);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        switch (this.mode) {
            case 1:
                // The started url is passed to the host activity's searchOrLoad; a helper without
                // a host skips this step.
                BrowserActivity host = ((WebViewHelper) this.owner).host;
                if (host != null) {
                    host.searchOrLoad(url);
                }
                emptyString();
                return;
            default:
                super.onPageStarted(view, url, favicon);
                emptyString();
                return;
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        switch (this.mode) {
            case 0:
                super.onPageFinished(view, url);
                String startupCode = AppConfig.startupCode;
                emptyString();
                System.nanoTime();
                String extraScript = "";
                // The status bar colour is sampled from pixel (100, 3) of the drawing cache only
                // when no startup code is configured, and only if a cache bitmap exists.
                if ("".equals(startupCode)) {
                    Bitmap b = view.getDrawingCache();
                    if (b != null) {
                        AppUtils.applyStatusBarColor(((BrowserActivity) this.owner), b.getPixel(100, 3));
                    }
                }
                ((BrowserActivity) this.owner).uiHandler.sendEmptyMessageDelayed(0, 5000L);
                // Build.VERSION.SDK is a string, so it is parsed; navigation buttons are refreshed
                // only on API level 16 and above.
                if (Integer.parseInt(Build.VERSION.SDK) >= 16) {
                    ((BrowserActivity) this.owner).updateNavButtons();
                }
                // A non-empty configured start script is evaluated as-is, without a result
                // callback.
                if (!"".equals(AppConfig.startScript)) {
                    ((BrowserActivity) this.owner).x5WebView.evaluateJavascript(AppConfig.startScript, null);
                }
                // This decoded script runs only when injection is disabled in AppConfig.
                if (!AppConfig.injectEnabled) {
                    emptyString();
                    Thread.currentThread();
                    ((BrowserActivity) this.owner).x5WebView.evaluateJavascript(DecodeUtils.decodeText(decodeBase64Part("")), null);
                }
                WebView webView = ((BrowserActivity) this.owner).x5WebView;
                emptyString();
                noop("", "");
                // The script is built from a decoded prefix, an optional extra part and a decoded
                // suffix, then evaluated once. With extraEnabled false, extraScript stays empty
                // and only the prefix and suffix are joined.
                StringBuilder callFunction = new StringBuilder(DecodeUtils.decodeText(decodeBase64Part("")));
                if (AppConfig.extraEnabled) {
                    emptyString();
                    Executors.defaultThreadFactory();
                    extraScript = DecodeUtils.decodeText(decodeBase64Part(""));
                }
                callFunction = callFunction.append(extraScript);
                emptyString();
                noop("", "");
                webView.evaluateJavascript(callFunction.append(DecodeUtils.decodeText(decodeBase64Part(""))).toString(), null);
                emptyString();
                return;
            default:
                WebViewHelper helper = (WebViewHelper) this.owner;
                // Hides the progress bar shown when the load began and makes the WebView visible;
                // the host's url field then shows the page title instead of the url.
                helper.progressBar.setVisibility(View.GONE);
                helper.webView.setVisibility(View.VISIBLE);
                BrowserActivity host = helper.host;
                if (host != null) {
                    host.urlInput.setText(view.getTitle());
                }
                super.onPageFinished(view, url);
                emptyString();
                return;
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        switch (this.mode) {
            case 1:
                emptyString();
                return null;
            default:
                WebResourceResponse response = super.shouldInterceptRequest(view, url);
                emptyString();
                return response;
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        switch (this.mode) {
            case 0:
                handler.cancel();
                emptyString();
                return;
            default:
                handler.cancel();
                emptyString();
                return;
        }
    }
}
