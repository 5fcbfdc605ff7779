/*
 * Tests two standalone page hosts. FileChooserActivity's chrome client sends the page's file input
 * straight to a system chooser and answers from onActivityResult. WebActivity loads a page and
 * registers app.ui.JsBridge. Each test builds its activity with buildActivity(...).setup() and
 * keeps the controller in host, so closeHost can pause, stop and destroy it after the test. The
 * loaded URL and the bridge registration are both read from the WebView shadow.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

import app.browser.FileChooserActivity;
import app.browser.WebActivity;
import app.ui.JsBridge;

/**
 * FileChooserActivity's page file input through the system chooser, and
 * WebActivity's page, bridge and configuration change. Both pages' URLs and the bridge name are
 * encoded literals: the tests check what the decoding gave in shape only (a URL with a scheme, a
 * JavaScript identifier), never its text.
 */
public class PageHostActivitiesTest extends AppTestBase {
    /**
     * Null until a test builds an activity, so closeHost skips tests that never built one.
     */
    private ActivityController<? extends Activity> host;

    @After
    public void closeHost() {
        if (host != null) {
            host.pause().stop().destroy();
        }
    }

    /**
     * Casts the wrapper's view to android.webkit.WebView, whose shadow holds the chrome client,
     * the last loaded URL and the bridges.
     */
    private static WebView view(app.base.TencentWebView webView) {
        return (WebView) webView.getView();
    }

    @Test
    public void fileChooserActivity_pageFileInput_opensChooser_pickAnswersPageOnce() {
        ActivityController<FileChooserActivity> controller = Robolectric.buildActivity(FileChooserActivity.class).setup();
        host = controller;
        FileChooserActivity activity = controller.get();
        WebView view = view(activity.webView);
        assertLoadedUrlHasScheme(view);
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;

        // True means the client has taken over answering the page callback.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, page, null));

        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started with request code 0, and only a result carrying that code answers
        // the page.
        assertEquals(0, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", inner.getType());

        Uri picked = Uri.parse("content://docs/document/3");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The same result is delivered twice; only the first one may answer, because the callback
        // is released after its answer.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals("answered once", 1, answers.size());
        assertArrayEquals(new Uri[] {picked}, answers.get(0));
    }

    /** A result for another request leaves the page waiting; a cancelled pick answers it with null, once. */
    @Test
    public void fileChooserActivity_cancelAnswersNull_otherResultsLeavePageWaiting() {
        ActivityController<FileChooserActivity> controller = Robolectric.buildActivity(FileChooserActivity.class).setup();
        host = controller;
        FileChooserActivity activity = controller.get();
        WebView view = view(activity.webView);
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, answers::add, null);
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://docs/document/4");

        // Request code 5 matches no started request, so the page is still waiting after this call.
        activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(answers.isEmpty());

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        // After the cancel answered null, a late OK result finds no callback and is ignored.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    /** The older file-input entry point's own callback gets the pick. */
    @Test
    public void fileChooserActivity_olderPageFileInput_answersItsOwnCallback() {
        ActivityController<FileChooserActivity> controller = Robolectric.buildActivity(FileChooserActivity.class).setup();
        host = controller;
        FileChooserActivity activity = controller.get();
        List<Object> answers = new ArrayList<>();

        // Called on the wrapper's chrome client with an untyped list, so the answer is seen as a
        // bare Uri rather than an array.
        activity.webView.getWebChromeClient().openFileChooser(answers::add, "*/*", "");

        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://docs/document/5");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
        assertEquals(picked, answers.get(0));
    }

    @Test
    public void webActivity_opensItsLayout_loadsPage_registersJsBridge() throws Exception {
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class).setup();
        host = controller;
        WebActivity activity = controller.get();

        // The layout's webView view is the same object the activity keeps in its field.
        assertSame(activity.webView, activity.findViewById(R.id.webView));
        WebView view = view(activity.webView);
        assertLoadedUrlHasScheme(view);
        String name = bridgeName(view, activity);
        // The pattern requires a letter, underscore or dollar sign first, then letters, digits,
        // underscores or dollar signs.
        assertTrue("the bridge name is a JavaScript identifier", name.matches("[A-Za-z_$][A-Za-z0-9_$]*"));
    }

    @Test
    public void webActivity_survivesConfigurationChange() throws Exception {
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class).setup();
        host = controller;
        WebActivity activity = controller.get();
        String loaded = shadowOf(view(activity.webView)).getLastLoadedUrl();
        // Copies the current configuration so that orientation is the only difference.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

        controller.configurationChange(landscape);

        // The manifest lets WebActivity handle the change itself: same activity, same page.
        assertSame(activity, controller.get());
        // The activity was neither finished nor destroyed, yet it now reports the landscape
        // configuration.
        assertTrue(!activity.isFinishing() && !activity.isDestroyed());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.getResources().getConfiguration().orientation);
        // The last loaded URL is unchanged, and bridgeName fails if the bridge was lost or bound
        // to another activity.
        assertEquals(loaded, shadowOf(view(activity.webView)).getLastLoadedUrl());
        bridgeName(view(activity.webView), activity);
    }

    private static void assertLoadedUrlHasScheme(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        assertNotNull("a page was loaded", url);
        // An encoded literal that failed to decode would reach loadUrl without a scheme.
        assertNotNull("the decoded page URL has a scheme", Uri.parse(url).getScheme());
    }

    /** The name app.ui.JsBridge is registered under, checked to hold this activity. */
    private static String bridgeName(WebView view, WebActivity activity) throws Exception {
        // ShadowWebView keeps the added interfaces in a private map from name to object, so it is
        // read by reflection.
        Field field = ShadowWebView.class.getDeclaredField("javascriptInterfaces");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Object> interfaces = (Map<String, Object>) field.get(shadowOf(view));
        String found = null;
        for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
            // Scans every registered interface for a JsBridge; if more than one is found, the last
            // one's name is returned, and each must hold this activity.
            if (entry.getValue() instanceof JsBridge) {
                assertSame(activity, ((JsBridge) entry.getValue()).activity);
                found = entry.getKey();
            }
        }
        assertNotNull("app.ui.JsBridge registered", found);
        return found;
    }
}
