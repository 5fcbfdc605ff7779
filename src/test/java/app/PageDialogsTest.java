/*
 * Tests, on both engines, the chrome clients' JS alert and confirm dialogs, X5's geolocation
 * prompt, page permission requests, the permission helpers in AppUtils and the clipboard task
 * started by the long-press blocker. answerSystem and answerX5 hand a recording JsResult to the
 * client and click one button of the latest dialog. They then report "confirmed", "cancelled" or
 * "none". startX5 waits for the X5 SDK's background start-up before turning AppFlags.x5Enabled on.
 * scheduled walks the main looper's queue to see whether a PeriodicTask is still posted. Tests
 * that start the browser twice close it in between with closeBrowser.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import org.greenrobot.eventbus.EventBus;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;

import app.browser.AppFlags;
import app.browser.BrowserActivity;
import app.dialog.AppUtils;
import app.task.ClickHandler;
import app.ui.PeriodicTask;
import app.web.AppConfig;

/** JS dialogs, geolocation, page permissions, the long-press blocker. */
public class PageDialogsTest extends AppTestBase {

    @Test
    public void jsAlertAndConfirmButtonsAnswerThePage_systemEngine() {
        BrowserActivity activity = startBrowser();
        WebChromeClient client = shadowOf(activity.systemWebView).getWebChromeClient();

        // For alert and confirm alike, the positive button confirms the page's result and the
        // negative button cancels it.
        assertEquals("confirmed", answerSystem(r -> client.onJsAlert(null, "u", "hi", r), AlertDialog.BUTTON_POSITIVE));
        assertEquals("cancelled", answerSystem(r -> client.onJsAlert(null, "u", "hi", r), AlertDialog.BUTTON_NEGATIVE));
        assertEquals("confirmed", answerSystem(r -> client.onJsConfirm(null, "u", "sure?", r), AlertDialog.BUTTON_POSITIVE));
        assertEquals("cancelled", answerSystem(r -> client.onJsConfirm(null, "u", "sure?", r), AlertDialog.BUTTON_NEGATIVE));
        // The latest dialog is the last confirm, so its message is the text the page passed.
        assertEquals("sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void jsAlertAndConfirmButtonsAnswerThePage_x5Engine() throws Exception {
        BrowserActivity activity = startX5Browser();
        com.tencent.smtt.sdk.WebChromeClient client = activity.x5WebView.getWebChromeClient();

        assertEquals("confirmed", answerX5(r -> client.onJsAlert(null, "u", "hi", r), AlertDialog.BUTTON_POSITIVE));
        assertEquals("cancelled", answerX5(r -> client.onJsAlert(null, "u", "hi", r), AlertDialog.BUTTON_NEGATIVE));
        assertEquals("confirmed", answerX5(r -> client.onJsConfirm(null, "u", "sure?", r), AlertDialog.BUTTON_POSITIVE));
        assertEquals("cancelled", answerX5(r -> client.onJsConfirm(null, "u", "sure?", r), AlertDialog.BUTTON_NEGATIVE));
        assertEquals("sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The dialog's message and both button texts are hidden strings; the buttons still act. */
    @Test
    public void x5GeolocationPromptAllowGivesOriginDenyDismisses_textsHidden() throws Exception {
        AppConfig.homeUrl = "http://127.0.0.1:1/map"; // the prompt's message names the page's host
        BrowserActivity activity = startX5Browser();
        com.tencent.smtt.sdk.WebChromeClient client = activity.x5WebView.getWebChromeClient();
        List<String> invoked = new ArrayList<>();
        // Records each call as "origin allow retain", so a single string shows all three
        // arguments.
        GeolocationPermissionsCallback callback = (origin, allow, retain) -> invoked.add(origin + " " + allow + " " + retain);

        // The prompt ends in tbssdk's WebChromeClient.onGeolocationPermissionsShowPrompt, which itself
        // grants the origin once; the dialog's buttons act on top of that.
        client.onGeolocationPermissionsShowPrompt("http://127.0.0.1:1", callback);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Cleared after the prompt so that the grant tbssdk makes while showing it is not counted;
        // only the button's own call is checked.
        invoked.clear();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // Allow grants this origin and asks for the grant to be retained.
        assertEquals(List.of("http://127.0.0.1:1 true true"), invoked);

        client.onGeolocationPermissionsShowPrompt("http://127.0.0.1:1", callback);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        invoked.clear();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertFalse(dialog.isShowing());
        // Deny dismisses the dialog and makes no further call to the callback.
        assertEquals(List.of(), invoked);
    }

    /**
     * The permission names TaskRunnable kinds 4 and 5 match the page's resources against are hidden
     * strings, so the app-permission check is skipped; the page's request is granted in both engines.
     */
    @Test
    public void pagePermissionRequestIsGranted_bothEngines_asFarAsHiddenPermissionNamesAllow() throws Exception {
        BrowserActivity activity = startBrowser();
        String[] wanted = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        List<String[]> granted = new ArrayList<>();
        // Records the grant, or null for a deny, so a single list shows which answer the client
        // gave.
        shadowOf(activity.systemWebView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("http://127.0.0.1:1"); }
            @Override public String[] getResources() { return wanted; }
            @Override public void grant(String[] resources) { granted.add(resources); }
            @Override public void deny() { granted.add(null); }
        });
        assertEquals(1, granted.size());
        // Granted exactly the resources asked for, in the same order.
        assertArrayEquals(wanted, granted.get(0));
        // Closes the system-engine browser before X5 starts, because the browser field holds one
        // controller at a time.
        closeBrowser();

        activity = startX5Browser();
        granted.clear();
        activity.x5WebView.getWebChromeClient().onPermissionRequest(
                new com.tencent.smtt.export.external.interfaces.PermissionRequest() {
                    @Override public Uri getOrigin() { return Uri.parse("http://127.0.0.1:1"); }
                    @Override public String[] getResources() { return wanted; }
                    @Override public void grant(String[] resources) { granted.add(resources); }
                    @Override public void deny() { granted.add(null); }
                });
        assertEquals(1, granted.size());
        assertArrayEquals(wanted, granted.get(0));
    }

    /** The rule kinds 4/5 rest on: a missing app permission is asked for (request 1), a held one is not. */
    @Test
    public void checkPermissionsAsksOnlyForMissingAppPermissions() {
        BrowserActivity activity = startBrowser();
        ShadowActivity shadow = shadowOf(activity);

        // The camera is not granted yet, so a request with code 1 asks for exactly that
        // permission.
        AppUtils.checkPermissions(activity, new ClickHandler(18, this), Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // RECORD_AUDIO was granted just above, so no new request is made and the last request is
        // still the camera one.
        AppUtils.checkPermissions(activity, new ClickHandler(19, this), Manifest.permission.RECORD_AUDIO);
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
    }

    /** The scanner button's rule: the app holds the permissions only when it holds every one. */
    @Test
    public void hasPermissionsNeedsEveryPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String[] both = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

        // Only the camera is granted, so a set that also needs RECORD_AUDIO fails, while the
        // camera alone passes.
        assertFalse(AppUtils.hasPermissions(RuntimeEnvironment.getApplication(), both));
        assertTrue(AppUtils.hasPermissions(RuntimeEnvironment.getApplication(), new String[] {Manifest.permission.CAMERA}));
    }

    @Test
    public void longPressIsConsumedAndClipboardTaskRuns_systemEngine() {
        // Set before startBrowser; the last test shows that no clipboard task is started when the
        // flag is already true at start.
        AppFlags.longPressAllowed = false;
        BrowserActivity activity = startBrowser();

        // Returning true marks the long press as consumed by the app's listener.
        assertTrue(shadowOf(activity.systemWebView).getOnLongClickListener().onLongClick(activity.systemWebView));
        // clearClipboard looks the clipboard up by a hidden service name; the task runs and repeats.
        idle(2000);
        assertTrue(scheduled(PeriodicTask.class));
    }

    @Test
    public void longPressIsConsumedAndClipboardTaskRuns_x5Engine() throws Exception {
        AppFlags.longPressAllowed = false;
        BrowserActivity activity = startX5Browser();

        // On X5 the listener sits on the inner view returned by getView(), not on the wrapper.
        View page = activity.x5WebView.getView();
        assertTrue(shadowOf(page).getOnLongClickListener().onLongClick(page));
        idle(2000);
        assertTrue(scheduled(PeriodicTask.class));
    }

    @Test
    public void clipboardTaskRepeatsEveryTwoSecondsUntilLongPressIsAllowed_andIsNotStartedWhenAllowed() {
        AppFlags.longPressAllowed = false;
        startBrowser();
        // After two 2000 ms periods, the task has posted itself again.
        idle(4000);
        assertTrue(scheduled(PeriodicTask.class));
        AppFlags.longPressAllowed = true;
        // With long press allowed, the next run does not post itself again, so the queue is empty
        // after one more period.
        idle(2000);
        assertFalse(scheduled(PeriodicTask.class));

        closeBrowser();
        startBrowser();
        // A fresh start with the flag already true posts no task at all.
        assertFalse(scheduled(PeriodicTask.class));
    }

    /**
     * Starts the browser on the X5 engine. The Application's QbSdk.initX5Environment reports, once per
     * JVM and some seconds after the first start, whether the X5 core is ready (here: not, so
     * AppFlags.x5Enabled = false): its TbsHandlerThread starts a tbs_preinit thread, which posts the
     * report to the main looper. That work is let finish first so that it cannot undo the flag later.
     */
    static BrowserActivity startX5(AppTestBase test) throws InterruptedException {
        // Polls every 50 ms for at most 20 s; when time runs out it goes on anyway, with the
        // start-up possibly still busy.
        for (long end = System.currentTimeMillis() + 20000; x5InitBusy() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // Runs the readiness report that the start-up posted to the main looper, so it lands
        // before the flag below is set.
        idle(10);
        // Set after the report has run, so the report's false cannot overwrite it.
        AppFlags.x5Enabled = true;
        return test.startBrowser();
    }

    private static boolean x5InitBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // && binds tighter than ||, so the HandlerThread and queue checks apply only to
            // TbsHandlerThread; any thread named tbs_preinit counts as busy by itself.
            if (thread.getName().equals("tbs_preinit")
                    || thread instanceof HandlerThread && thread.getName().equals("TbsHandlerThread")
                    && ((HandlerThread) thread).getLooper() != null && !((HandlerThread) thread).getLooper().getQueue().isIdle()) {
                return true;
            }
        }
        return false;
    }

    private BrowserActivity startX5Browser() throws InterruptedException {
        return startX5(this);
    }

    /** Closes the running browser so that a test can start it again with other flags. */
    private void closeBrowser() {
        EventBus.getDefault().unregister(browser.get());
        browser.pause().stop().destroy();
        browser = null;
    }

    private static String answerSystem(Consumer<JsResult> show, int button) {
        boolean[] confirmed = {false};
        // The receiver stores getResult(), so confirmed turns true only when the page's result is
        // confirmed.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        show.accept(result);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(10);
        // Robolectric's JsResult shadow records cancel() instead of reporting it to the receiver.
        return confirmed[0] ? "confirmed" : shadowOf(result).wasCancelled() ? "cancelled" : "none";
    }

    private static String answerX5(Consumer<com.tencent.smtt.export.external.interfaces.JsResult> show, int button) {
        // Starts as "none", so a click that answers nothing is visible in the returned value.
        String[] outcome = {"none"};
        show.accept(new com.tencent.smtt.export.external.interfaces.JsResult() {
            @Override public void cancel() { outcome[0] = "cancelled"; }
            @Override public void confirm() { outcome[0] = "confirmed"; }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(10);
        return outcome[0];
    }

    /** Whether the main looper's queue holds a message whose callback is of the given type. */
    static boolean scheduled(Class<?> type) {
        try {
            // Reads MessageQueue's head and Message.next by reflection to walk the pending
            // messages without dispatching them; if either field is missing, the result is an
            // AssertionError.
            Field head = android.os.MessageQueue.class.getDeclaredField("mMessages");
            Field next = Message.class.getDeclaredField("next");
            head.setAccessible(true);
            next.setAccessible(true);
            for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
                // getCallback is the Runnable the message was posted with; messages without one
                // give null, which is never an instance.
                if (type.isInstance(m.getCallback())) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
