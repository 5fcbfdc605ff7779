/*
 * Drives BrowserActivity under Robolectric through its web view clients, its pull-to-refresh frame
 * and its back key. It covers both the system WebView and the X5 view, whose inner WebView is
 * reached through getView. Each test starts the browser with a fixed home URL and calls the client
 * callbacks directly with a hand-built request. It then checks the started activity, the recorded
 * scripts, the button alpha, dialogs and toasts. ScriptRecordingWebView is installed as the
 * WebView shadow for the whole class, and its static script list and BrowserActivity.startTime are
 * reset or saved around every test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import app.browser.AppFlags;
import app.browser.BrowserActivity;
import app.web.AppConfig;

/** Links and page end, pull to refresh, back key and exit. */
@Config(shadows = BrowserNavigationTest.ScriptRecordingWebView.class)
public class BrowserNavigationTest extends AppTestBase {
    /**
     * A loopback URL used as a plain string: the tests only pass it to the clients and never wait
     * for a page to arrive.
     */
    private static final String HOME = "http://127.0.0.1:1/home";
    /**
     * The static BrowserActivity.startTime as it was before the test, put back by restoreStartTime
     * so later tests see it unchanged.
     */
    private long savedStartTime;

    /** Keeps every script a web view evaluates (Robolectric's shadow keeps only the last). */
    @Implements(WebView.class)
    public static class ScriptRecordingWebView extends ShadowWebView {
        /**
         * Static, so one list serves every shadowed WebView in the test; setHome clears it before
         * each test, which makes index 0 that test's first script.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passing the call on keeps the base shadow's own record and callback handling as they
            // were.
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void setHome() {
        // Statics in AppConfig are read by the activity when it starts, so they are set before
        // startBrowser.
        AppConfig.homeUrl = HOME;
        // Without this, scripts from an earlier test would sit at index 0.
        ScriptRecordingWebView.scripts.clear();
        savedStartTime = BrowserActivity.startTime;
        // The exit toast needs more than two seconds since the last one; a shorter gap would exit.
        BrowserActivity.startTime = System.currentTimeMillis() - 10_000L;
    }

    @After
    public void restoreStartTime() {
        BrowserActivity.startTime = savedStartTime;
    }

    // ---- 4. Links and page end ----

    @Test
    public void systemEngineLinkToWebUrlLoadsInPlace() {
        BrowserActivity activity = startBrowser();
        WebViewClient client = shadowOf(activity.systemWebView).getWebViewClient();

        // Returning false means the web view keeps the link and loads it itself, which is why no
        // activity is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.systemWebView, request("http://127.0.0.1:1/next")));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void x5EngineLinkToWebUrlLoadsInPlace() {
        BrowserJobsTest.settleX5();
        BrowserActivity activity = startBrowser();
        // The X5 wrapper holds a real WebView inside; its shadow carries the client that the
        // wrapper set.
        WebView view = (WebView) activity.x5WebView.getView();
        WebViewClient client = shadowOf(view).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(view, request("http://127.0.0.1:1/next")));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void blockedHostListKeepsListedHostsInPlaceAndTakesOthersAway() {
        // A comma-separated host list; the second assert shows it is matched without regard to
        // case, since EXAMPLE.org still counts as listed.
        AppConfig.blockedHosts = "127.0.0.1,example.org";
        BrowserActivity activity = startBrowser();
        WebViewClient system = shadowOf(activity.systemWebView).getWebViewClient();

        assertFalse(system.shouldOverrideUrlLoading(activity.systemWebView, request("http://127.0.0.1:1/in")));
        assertFalse(system.shouldOverrideUrlLoading(activity.systemWebView, request("https://EXAMPLE.org/in")));
        // Other hosts leave the web view for the browser chooser; its intent actions are hidden
        // strings, so no activity resolves here and the link just does not load in place.
        assertTrue(system.shouldOverrideUrlLoading(activity.systemWebView, request("http://other.test/out")));
    }

    @Test
    public void x5BlockedHostListKeepsListedHostsInPlaceAndTakesOthersAway() {
        AppConfig.blockedHosts = "127.0.0.1";
        BrowserJobsTest.settleX5();
        BrowserActivity activity = startBrowser();
        WebView view = (WebView) activity.x5WebView.getView();
        WebViewClient client = shadowOf(view).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(view, request("http://127.0.0.1:1/in")));
        // As far as the chooser's hidden intent strings allow: the link is taken from the web view.
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://other.test/out")));
    }

    @Test
    public void intentLinkStartsNoComponentOrSelectorThePageNames() {
        BrowserActivity activity = startBrowser();

        // The intent URI names a component both on the intent and, after SEL, on its selector; the
        // asserts check that neither survives into the started intent.
        BrowserActivity.openExternalIntent(activity, "intent://open/#Intent;scheme=other;"
                + "component=app.browser/app.browser.WebActivity;SEL;component=app.browser/app.browser.WebActivity;end");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNull(started.getComponent());
        assertNull(started.getSelector());
    }

    @Test
    public void systemPageFinishedRunsStartScriptAndUpdatesNavButtons() {
        AppConfig.startScript = "window.started = 1;";
        BrowserActivity activity = startBrowser();
        // With only back possible, back is drawn at full alpha 255 and forward dimmed to 120, as
        // the asserts check.
        shadowOf(activity.systemWebView).setCanGoBack(true);

        shadowOf(activity.systemWebView).getWebViewClient().onPageFinished(activity.systemWebView, HOME);

        assertEquals("window.started = 1;", ScriptRecordingWebView.scripts.get(0));
        assertEquals(255, activity.backButton.getImageAlpha());
        assertEquals(120, activity.forwardButton.getImageAlpha());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void x5PageFinishedRunsStartScriptAndTintsStatusBarFromPage() {
        AppConfig.startScript = "window.started = 1;";
        BrowserJobsTest.settleX5();
        BrowserActivity activity = startBrowser();
        WebView view = (WebView) activity.x5WebView.getView();
        // The page's background color is the value the status bar should take after
        // onPageFinished, replacing the black set next.
        activity.x5WebView.setBackgroundColor(Color.rgb(10, 120, 200));
        activity.getWindow().setStatusBarColor(Color.BLACK);

        shadowOf(view).getWebViewClient().onPageFinished(view, HOME);

        assertEquals("window.started = 1;", ScriptRecordingWebView.scripts.get(0));
        assertEquals(Color.rgb(10, 120, 200), activity.getWindow().getStatusBarColor());
        // This view has no history, so back stays dimmed at 120.
        assertEquals(120, activity.backButton.getImageAlpha());
    }

    @Test
    public void pullToRefreshReloadsPageAndEndsAfterASecond() {
        AppFlags.pullRefresh = true;
        BrowserActivity activity = startBrowser();
        PtrClassicFrameLayout frame = activity.findViewById(R.id.ptr_frame_web);
        ShadowWebView web = shadowOf(activity.systemWebView);
        boolean[] completed = {false};
        frame.addPtrUIHandler(new PtrUIHandler() {
            @Override public void onUIReset(PtrFrameLayout f) { }
            @Override public void onUIRefreshPrepare(PtrFrameLayout f) { }
            @Override public void onUIRefreshBegin(PtrFrameLayout f) { }
            @Override public void onUIRefreshComplete(PtrFrameLayout f) { completed[0] = true; }
            @Override public void onUIPositionChange(PtrFrameLayout f, boolean touch, byte status, PtrIndicator i) { }
        });
        // The frame calls its handler when the pull passes the threshold (its drag animation
        // would spin forever on the paused clock, so the test makes that call).
        PtrHandler handler = ReflectionHelpers.getField(frame, "mPtrHandler");

        // One refresh reloads the page right away, while its completion comes about a second
        // later: after 900 ms it has not arrived, after 1100 ms it has.
        handler.onRefreshBegin(frame);
        assertEquals(1, web.getReloadInvocations());
        idle(900);
        assertFalse(completed[0]);
        idle(200);
        assertTrue(completed[0]);
    }

    // ---- 5. Back key ----

    @Test
    public void backKeyGoesBackInX5History() {
        BrowserJobsTest.settleX5();
        BrowserActivity activity = startBrowser();
        ShadowWebView web = shadowOf((WebView) activity.x5WebView.getView());
        // Two history entries give the view a page to go back to, so the back key navigates
        // instead of starting the exit path.
        web.pushEntryToHistory("http://127.0.0.1:1/one");
        web.pushEntryToHistory("http://127.0.0.1:1/two");

        pressBack(activity);

        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // A null latest toast shows that the exit toast was not shown either.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyWithoutHistoryAndConfirmExitAsksAndOkFinishes() {
        // With confirmExit set and no history, the back key shows a dialog instead of finishing at
        // once.
        AppConfig.confirmExit = true;
        BrowserActivity activity = startBrowser();

        pressBack(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_confirm), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so work posted by the click is done before isFinishing is checked.
        idle(10);

        assertTrue(activity.isFinishing());
    }

    // ---- helpers ----

    private static void pressBack(BrowserActivity activity) {
        // Sends a full press, down then up, then runs the looper so any dialog, toast or finish
        // posted by the handler takes place.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(10);
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture and no headers; only the URL differs between calls.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
