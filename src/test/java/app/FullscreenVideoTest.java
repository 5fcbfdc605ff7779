/*
 * Tests full-screen video through the chrome clients' onShowCustomView and onHideCustomView on
 * both engines. Showing the video attaches the custom view to the window's decor view, hides the
 * web view and the three bars, sets FLAG_FULLSCREEN and opens a popup with portrait and landscape
 * buttons. The idle waits place each assertion between the popup's timed steps, except on X5,
 * where the popup's own thread waits in real time. AppFlags and AppConfig are static fields read
 * by the app code, so values set here, such as noFullscreen and landscape, steer the clients
 * directly.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import org.junit.Test;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;

import app.browser.AppFlags;
import app.browser.BrowserActivity;
import app.web.AppConfig;
import app.webview.JsBridge;
import app.webview.X5JsBridge;

/** Full-screen video, its orientation popup, leaving it by the page or the back key. */
public class FullscreenVideoTest extends AppTestBase {

    @Test
    public void videoGoesFullScreenWithPopupAndComesBack_systemEngine() {
        BrowserActivity activity = startBrowser();
        WebChromeClient client = shadowOf(activity.systemWebView).getWebChromeClient();
        View video = new FrameLayout(activity);
        // A one-element array, because the lambda cannot assign a local variable; it counts
        // onCustomViewHidden calls.
        int[] hidden = {0};

        client.onShowCustomView(video, () -> hidden[0]++);
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        assertEquals(View.GONE, activity.systemWebView.getVisibility());
        assertBars(activity, View.GONE);
        assertTrue(AppFlags.inFullscreen);
        // The popup shows as soon as the view goes full screen, before any timed step.
        assertTrue(activity.popupWindow.isShowing());
        // MessageEvent 332341 -> PromptCountdownTimer mode 1: the mode literal does not match the
        // default AppConfig.fullscreenMode, so AppFlags.landscape is false and 0 (landscape) is asked.
        idle(600);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        idle(1000);
        // The popup's buttons set the orientation directly, whichever one was asked by the timed
        // step.
        activity.popupWindow.getContentView().findViewById(R.id.view_portrait).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.popupWindow.getContentView().findViewById(R.id.view_landscape).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Example: 600 + 1000 + 1500 ms in all, so after 3100 ms the popup has been dismissed.
        idle(1500);
        assertFalse(activity.popupWindow.isShowing());

        // Leaving must call the page's callback exactly once, detach the view, bring back the web
        // view and bars, and ask portrait.
        client.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(1, hidden[0]);
        assertEquals(View.VISIBLE, activity.systemWebView.getVisibility());
        assertBars(activity, View.VISIBLE);
        // On both engines, the orientation asked on leaving is the opposite of the one asked 600
        // ms after entering.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    /** The X5 client compares AppConfig.orientation with hidden strings ("" here). */
    @Test
    public void videoGoesFullScreenWithPopupAndComesBack_x5Engine_orientationAsFarAsHiddenStringsAllow() throws Exception {
        BrowserActivity activity = PageDialogsTest.startX5(this);
        com.tencent.smtt.sdk.WebChromeClient client = activity.x5WebView.getWebChromeClient();
        View video = new FrameLayout(activity);
        int[] hidden = {0};
        // X5 has its own CustomViewCallback type, so the lambda is typed for it explicitly.
        IX5WebChromeClient.CustomViewCallback callback = () -> hidden[0]++;

        client.onShowCustomView(video, callback);
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        assertEquals(View.GONE, activity.x5WebView.getVisibility());
        assertBars(activity, View.GONE);
        assertTrue(AppFlags.inFullscreen);
        assertTrue(activity.popupWindow.isShowing());
        // "" equals the default (empty) AppConfig.orientation, so AppFlags.landscape is true: mode 1 asks 1.
        idle(600);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // PopupThread waits three real seconds, then dismisses on the main thread.
        Thread.sleep(3300);
        // Runs the dismissal that the popup's thread posted to the main thread.
        idle(10);
        assertFalse(activity.popupWindow.isShowing());

        client.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(1, hidden[0]);
        assertEquals(View.VISIBLE, activity.x5WebView.getVisibility());
        assertBars(activity, View.VISIBLE);
        // Landscape here, mirroring the portrait asked on entering.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void backKeyInFullScreenRestoresTheBarsAndStaysInTheApp() {
        BrowserActivity activity = startBrowser();
        shadowOf(activity.systemWebView).getWebChromeClient().onShowCustomView(new FrameLayout(activity), () -> { });
        assertBars(activity, View.GONE);

        // The back key while in full screen leaves full screen instead of finishing the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertFalse(AppFlags.inFullscreen);
        assertBars(activity, View.VISIBLE);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void customViewIsRefusedWhenFullScreenIsOffOrOneIsAlreadyShown() {
        BrowserActivity activity = startBrowser();
        WebChromeClient client = shadowOf(activity.systemWebView).getWebChromeClient();
        View first = new FrameLayout(activity);
        View second = new FrameLayout(activity);
        int[] hidden = {0, 0};

        // The second view is offered while the first is still shown.
        client.onShowCustomView(first, () -> hidden[0]++);
        client.onShowCustomView(second, () -> hidden[1]++);
        assertSame(activity.getWindow().getDecorView(), first.getParent());
        assertNull(second.getParent());
        assertEquals(0, hidden[0]);
        // The refused view's callback is called at once (count 1), and the shown view is left in
        // place (count 0).
        assertEquals(1, hidden[1]);
        // Hides the first view so that the next refusal is caused only by noFullscreen.
        client.onHideCustomView();

        // With full screen off, the client refuses even when no view is shown: the view is not
        // attached, its callback runs (count 2), and the bars stay.
        AppConfig.noFullscreen = true;
        View third = new FrameLayout(activity);
        client.onShowCustomView(third, () -> hidden[1]++);
        assertNull(third.getParent());
        assertEquals(2, hidden[1]);
        assertBars(activity, View.VISIBLE);
    }

    /**
     * The JS bridges' getSource: the two sources it accepts are encoded literals that the test does
     * not spell out; any other source leaves AppFlags.landscape as it is.
     */
    @Test
    public void bridgesGetSourceLeavesTheOrientationFlagForUnknownSources() {
        // The flag is set to a different value before each bridge, so "left unchanged" is
        // observable for both true and false.
        AppFlags.landscape = true;
        // The bridges are built with null, so getSource must not touch that argument for an
        // unknown source.
        new JsBridge(null).getSource("http://127.0.0.1:1/");
        assertTrue(AppFlags.landscape);
        AppFlags.landscape = false;
        new X5JsBridge(null).getSource("http://127.0.0.1:1/");
        assertFalse(AppFlags.landscape);
    }

    /**
     * Checks the top bar, the bottom bar and the progress bar, and ties FLAG_FULLSCREEN to them:
     * GONE requires the flag to be set, VISIBLE requires it to be cleared.
     */
    private static void assertBars(BrowserActivity activity, int visibility) {
        assertEquals(visibility, activity.findViewById(R.id.vbar_top).getVisibility());
        assertEquals(visibility, activity.findViewById(R.id.bar_bottom).getVisibility());
        assertEquals(visibility, activity.findViewById(R.id.top_progress).getVisibility());
        boolean fullscreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        assertEquals(visibility == View.GONE, fullscreen);
    }
}
