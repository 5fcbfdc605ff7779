/*
 * Drives BrowserActivity under Robolectric and checks what each user step does, reading the
 * results from the shadows of its web views, toasts and preferences. Every test points the home
 * URL at a local address on port 1, so loads are only recorded, and it saves and later restores
 * the shared PrefsCache map and the activity's start time. Tests that keep the splash build the
 * activity themselves and the others use startBrowser; either way the base class closes whichever
 * controller is left in browser.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import app.browser.AppFlags;
import app.browser.BrowserActivity;
import app.dialog.PrefsCache;
import app.ui.BrowserWebClient;
import app.ui.PageWebViewClient;
import app.web.AppConfig;
import app.webview.BrowserChromeClient;
import app.webview.JsBridge;
import app.webview.X5JsBridge;
import app.webview.WebViewChromeClient;
import app.webview2.ChildWebView;

/** Splash, home page in both engines, toolbar and address bar. */
public class BrowserJobsTest extends AppTestBase {
    /**
     * Loaded home URLs gain a query string, so the tests check for HOME followed by ?.
     */
    private static final String HOME = "http://127.0.0.1:1/home";
    private final Map<String, String> savedPrefs = new HashMap<>();
    private long savedStartTime;

    @Before
    public void setHome() {
        AppConfig.homeUrl = HOME;
        // PrefsCache.values is shared and lies outside the base class snapshot, so it is copied
        // here and put back after the test.
        savedPrefs.putAll(PrefsCache.values);
        savedStartTime = BrowserActivity.startTime;
        // The exit toast needs more than two seconds since the last one; a shorter gap would exit.
        BrowserActivity.startTime = System.currentTimeMillis() - 10_000L;
    }

    @After
    public void restorePrefsCache() {
        // Clearing first drops keys a test added, such as the agreement flag.
        PrefsCache.values.clear();
        PrefsCache.values.putAll(savedPrefs);
        BrowserActivity.startTime = savedStartTime;
    }

    // ---- 1. Splash ----

    @Test
    public void splashSkipTextCountsDownAndNothingLoadsBeforeTheEnd() {
        // The splash stays on here because the activity is built directly rather than through
        // startBrowser.
        browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        BrowserActivity activity = browser.get();
        // After 1.1 s the countdown has started, and one more second must lower the number shown.
        idle(1100);

        assertEquals(View.VISIBLE, activity.splashView.getVisibility());
        String first = activity.skipText.getText().toString();
        idle(1000);
        String second = activity.skipText.getText().toString();
        assertTrue(first + " then " + second, Integer.parseInt(second) < Integer.parseInt(first));
        // While the splash runs, the system web view has loaded nothing.
        assertEquals(null, shadowOf(activity.systemWebView).getLastLoadedUrl());
    }

    @Test
    public void splashImageAndSkipTextClicksLoadHomeAtOnce() {
        browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        BrowserActivity activity = browser.get();
        idle(100);

        // Clicking the splash image ends the splash at once and loads home.
        activity.findViewById(R.id.splash_image).performClick();
        assertTrue(loaded(activity).startsWith(HOME + "?"));
        assertEquals(View.GONE, activity.splashView.getVisibility());

        // Loading about:blank first shows that the countdown click loads home again on its own.
        activity.systemWebView.loadUrl("about:blank");
        activity.findViewById(R.id.count_down).performClick();
        assertTrue(loaded(activity).startsWith(HOME + "?"));
    }

    @Test
    public void agreementLinksLoadTheirPagesInSplashWebViewAndCloseHidesThem() {
        browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        BrowserActivity activity = browser.get();
        View full = activity.findViewById(R.id.screen_full);

        // The pages are hidden strings: each link loads what its string gives, one differing from the other.
        activity.findViewById(R.id.splash_link_one).performClick();
        assertEquals(View.VISIBLE, full.getVisibility());
        // The agreement pages go to activity.webView, a separate view from systemWebView.
        String first = shadowOf(activity.webView).getLastLoadedUrl();
        activity.findViewById(R.id.splash_link_two).performClick();
        String second = shadowOf(activity.webView).getLastLoadedUrl();
        assertNotNull(first);
        assertNotNull(second);
        assertNotEquals(first, second);

        // Close hides the panel again.
        activity.findViewById(R.id.btn_close_full).performClick();
        assertEquals(View.GONE, full.getVisibility());
    }

    @Test
    public void agreeStoresTheFlagInPreferencesAndCacheThenLoadsHome() {
        browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        BrowserActivity activity = browser.get();
        idle(100);
        // The keys present before the click let the test find the new key without knowing its
        // name.
        Set<String> before = new HashSet<>(PrefsCache.values.keySet());

        // The flag's key, value and preferences file are the code's encoded strings.
        activity.findViewById(R.id.view_agree).performClick();

        Set<String> added = new HashSet<>(PrefsCache.values.keySet());
        added.removeAll(before);
        // Exactly one key is added, and the same value must be stored in one of the app's
        // preference files.
        assertEquals(1, added.size());
        String key = added.iterator().next();
        assertEquals(PrefsCache.values.get(key), storedPreference(activity, key));
        assertEquals(View.GONE, activity.agreementPanel.getVisibility());
        assertTrue(loaded(activity).startsWith(HOME + "?"));
    }

    @Test
    public void disagreeShowsItsMessage() {
        browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        BrowserActivity activity = browser.get();

        activity.findViewById(R.id.view_disagree).performClick();
        // A short idle lets the toast be shown before its text is read.
        idle(10);

        assertEquals(activity.getString(R.string.agree_refused), ShadowToast.getTextOfLatestToast());
        // Refusing loads nothing.
        assertEquals(null, shadowOf(activity.systemWebView).getLastLoadedUrl());
    }

    // ---- 2. Home page ----

    @Test
    public void systemEngineLoadsHomeWithItsClientsAndBridge() {
        BrowserActivity activity = startBrowser();

        // With X5 off, the system view webview_b is the current view and is shown.
        assertSame(activity.findViewById(R.id.webview_b), activity.currentView);
        assertEquals(View.VISIBLE, activity.systemWebView.getVisibility());
        ShadowWebView web = shadowOf(activity.systemWebView);
        assertTrue(web.getWebViewClient() instanceof PageWebViewClient);
        assertTrue(web.getWebChromeClient() instanceof WebViewChromeClient);
        // The bridge is looked for among the objects registered with addJavascriptInterface, as
        // the shadow records them.
        assertTrue(bridges(activity.systemWebView).stream().anyMatch(b -> b instanceof JsBridge));
        // The device key goes after the hidden parameter name; its digest name is hidden, so the
        // key stays the raw one, which holds the package name.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith(HOME + "?"));
        assertTrue(web.getLastLoadedUrl().contains(activity.getPackageName()));
        // The loading layout is shown once the home load starts.
        assertEquals(View.VISIBLE, activity.loadingLayout.getVisibility());
    }

    @Test
    public void x5EngineInPullRefreshFrameLoadsHomeWithItsClientsAndBridge() {
        // X5 is settled before start-up, so its flag is still on when the activity picks its
        // engine.
        settleX5();
        // With pull-to-refresh on, the X5 view sits inside ptr_frame, which must be visible.
        AppFlags.pullRefresh = true;
        BrowserActivity activity = startBrowser();

        assertSame(activity.findViewById(R.id.webview_c), activity.currentView);
        assertTrue(activity.currentView instanceof ChildWebView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ptr_frame).getVisibility());
        assertTrue(activity.x5WebView.getWebViewClient() instanceof BrowserWebClient);
        assertTrue(activity.x5WebView.getWebChromeClient() instanceof BrowserChromeClient);
        // The X5 wrapper's inner view is a WebView here, so its shadow gives the loaded URL.
        WebView view = (WebView) activity.x5WebView.getView();
        assertTrue(bridges(view).stream().anyMatch(b -> b instanceof X5JsBridge));
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(HOME + "?"));
    }

    @Test
    public void commaSeparatedHomeUrlsLoadOneOfThem() {
        AppConfig.homeUrl = "http://127.0.0.1:1/a,http://127.0.0.1:1/b";
        BrowserActivity activity = startBrowser();

        Set<String> picked = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            activity.loadHomeUrl();
            String url = loaded(activity);
            assertTrue(url, url.startsWith("http://127.0.0.1:1/a?") || url.startsWith("http://127.0.0.1:1/b?"));
            picked.add(url.substring(0, 20));
        }
        assertEquals(2, picked.size());
    }

    @Test
    public void httpUrlInLaunchIntentLoadsInsteadOfHome() {
        // Set by hand because this test builds the activity with its own intent instead of calling
        // startBrowser.
        AppConfig.splashEnabled = false;
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:1/shared"));
        browser = Robolectric.buildActivity(BrowserActivity.class, view).setup();
        idle(100);

        // A shared link is loaded as given, with no query string added.
        assertEquals("http://127.0.0.1:1/shared", loaded(browser.get()));
    }

    @Test
    public void newIntentLoadsHttpUrlAndIgnoresOtherSchemes() {
        BrowserActivity activity = startBrowser();

        browser.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1:1/next")));
        assertEquals("https://127.0.0.1:1/next", loaded(activity));
        // The ftp link is ignored, so the last loaded URL stays the https one.
        browser.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://127.0.0.1:1/file")));
        assertEquals("https://127.0.0.1:1/next", loaded(activity));
    }

    // ---- 3. Toolbar and address bar ----

    @Test
    public void backAndForwardButtonsMoveInSystemEngineHistory() {
        BrowserActivity activity = startBrowser();
        ShadowWebView web = shadowOf(activity.systemWebView);
        // Two history entries give the back button somewhere to go; the test counts calls on the
        // shadow instead of checking the page.
        web.pushEntryToHistory("http://127.0.0.1:1/one");
        web.pushEntryToHistory("http://127.0.0.1:1/two");

        activity.backButton.performClick();
        assertEquals(1, web.getGoBackInvocations());
        activity.forwardButton.performClick();
        assertEquals(1, web.getGoForwardInvocations());
    }

    @Test
    public void reloadAndHomeButtonsActOnX5Engine() {
        settleX5();
        BrowserActivity activity = startBrowser();
        ShadowWebView web = shadowOf((WebView) activity.x5WebView.getView());
        // The home URL as first loaded, query string included; the home button must load it again
        // after another page.
        String home = web.getLastLoadedUrl();
        activity.loadUrl("http://127.0.0.1:1/elsewhere");

        activity.reloadButton.performClick();
        // Reload acts on the X5 view and is counted once.
        assertEquals(1, web.getReloadInvocations());
        activity.homeButton.performClick();
        assertEquals(home, web.getLastLoadedUrl());
    }

    @Test
    public void exitButtonShowsPressAgainToastFirst() {
        BrowserActivity activity = startBrowser();

        // The start time set ten seconds back makes this the first press, which only shows the
        // toast.
        activity.exitButton.performClick();

        assertEquals(activity.getString(R.string.press_again), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void enterInAddressBarLoadsWhatWasTyped() {
        BrowserActivity activity = startBrowser();
        activity.urlInput.setText("http://127.0.0.1:1/typed");

        // Only the key-down of Enter is sent.
        activity.urlInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        assertEquals("http://127.0.0.1:1/typed", loaded(activity));
    }

    @Test
    public void addressBarFocusClearsItAndLeavingShowsTitleCutAt14() {
        BrowserActivity activity = startBrowser();
        // The shadow web view's title is the URL it loaded.
        activity.loadUrl("http://127.0.0.1:1/a-long-page-title");
        activity.urlInput.setText("something");

        activity.urlInput.requestFocus();
        // Focusing empties the field for typing.
        assertEquals("", activity.urlInput.getText().toString());
        activity.urlInput.clearFocus();
        assertEquals("http://127.0.0...", activity.urlInput.getText().toString());
    }

    @Test
    public void addressBarShowsTitleOf14CharactersWhole() {
        BrowserActivity activity = startBrowser();
        activity.loadUrl("http://a.b/c/d");
        activity.urlInput.requestFocus();

        activity.urlInput.clearFocus();

        assertEquals("http://a.b/c/d", activity.urlInput.getText().toString());
    }

    @Test
    public void pageTitleShowsInAddressBarAndLoadsNothing() {
        BrowserActivity activity = startBrowser();
        String home = loaded(activity);

        // The title callback is called directly on the chrome client the activity set.
        shadowOf(activity.systemWebView).getWebChromeClient().onReceivedTitle(activity.systemWebView, "Page title");

        assertEquals("Page title", activity.urlInput.getText().toString());
        // A title change updates only the field, and the last loaded URL stays the same.
        assertEquals(home, loaded(activity));
    }

    @Test
    public void closedBrowserLeavesTheEventBus() {
        BrowserActivity activity = startBrowser();

        browser.pause().stop().destroy();
        // Cleared so the base class does not close the controller a second time.
        browser = null;

        // Destroying the activity must unregister it from the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(activity));
    }

    // ---- helpers ----

    private static boolean x5Settled;

    /**
     * Selects the X5 engine for startBrowser(). The X5 SDK's first start in a sandbox reports "no X5
     * core" about half a second later, which clears AppFlags.x5Enabled: that is waited out once.
     */
    static void settleX5() {
        // The flag is set first so the loop can wait for the X5 SDK to clear it.
        AppFlags.x5Enabled = true;
        // At most 80 rounds of 50 ms, about four seconds; the loop stops early once the flag drops
        // or once an earlier call has already waited.
        for (int i = 0; i < 80 && !x5Settled && AppFlags.x5Enabled; i++) {
            // Runs the main-looper tasks that are already due.
            idle(0);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt status is restored rather than lost.
                Thread.currentThread().interrupt();
            }
        }
        x5Settled = true;
        // Set again because the SDK's report may have cleared it.
        AppFlags.x5Enabled = true;
    }

    private static String loaded(BrowserActivity activity) {
        // Reads the system web view only; the X5 tests read the X5 view's shadow themselves.
        return shadowOf(activity.systemWebView).getLastLoadedUrl();
    }

    @SuppressWarnings("unchecked")
    private static java.util.Collection<Object> bridges(WebView view) {
        // The shadow keeps registered interfaces in a private map keyed by JavaScript name, which
        // is read by reflection.
        Map<String, Object> map = ReflectionHelpers.getField(shadowOf(view), "javascriptInterfaces");
        return map.values();
    }

    /** The value stored under key in whichever preferences file of the app holds it. */
    private static String storedPreference(Context context, String key) {
        // Preference files are XML files in shared_prefs under the app's data dir, and each file
        // name without .xml is the name getSharedPreferences takes.
        File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        // listFiles gives null when the folder does not exist, and then null is returned below.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName().replace(".xml", "");
                SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
                if (prefs.contains(key)) {
                    // The first file that holds the key wins.
                    return prefs.getString(key, null);
                }
            }
        }
        return null;
    }
}
