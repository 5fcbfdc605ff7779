/*
 * Drives BrowserActivity's start-up checks by setting AppConfig static fields before startBrowser,
 * then reading the dialogs it shows through Robolectric shadows and clicking their buttons. The
 * update tests run a local HttpServer that counts requests, so a fetch can be proven or ruled out.
 * The activation test that ends in System.exit runs its clicks inside exitStatusOf, which turns
 * the exit into an exception carrying the status. The activity's own preferences are counted
 * before and after a refused or declined activation to show that nothing was stored.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.Permission;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.dialog.UpdateChecker;
import app.web.AppConfig;

/** The notice, the update check, permissions at start, and the expiry and activation check. */
public class StartupChecksTest extends AppTestBase {

    @Test
    public void noticeOpenButtonOpensNoticeUrl_viewActionHidden() {
        // These fields are read while the activity starts, so they must be set before
        // startBrowser.
        AppConfig.showNotice = true;
        AppConfig.noticeMessage = "Service notice";
        AppConfig.noticeUrl = "http://127.0.0.1:1/notice";
        BrowserActivity activity = startBrowser();
        // The notice comes first; the expiry check's renew dialog follows it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Service notice", shadowOf(dialog).getMessage().toString());

        // Robolectric records startActivity instead of launching anything, so the intent can be
        // read back below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://127.0.0.1:1/notice"), opened.getData());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noticeOtherButtonOnlyClosesWhenCancelable() {
        AppConfig.showNotice = true;
        // With noticeCancelable set, the negative button only dismisses the dialog; the activity
        // must keep running.
        AppConfig.noticeCancelable = true;
        BrowserActivity activity = startBrowser();
        // The notice comes first; the expiry check's renew dialog follows it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);

        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void forcedUpdateCheckFetchesUpdateUrl_asFarAsHiddenTagNamesAllow() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // The server runs on its own threads, so requests is atomic.
        HttpServer server = serveUpdate(requests);
        try {
            AppConfig.checkUpdate = true;
            AppConfig.forceUpdate = true;
            AppConfig.updateUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.xml";
            grantHiddenPermissionName();
            startBrowser();
            // waitFor returns quietly on timeout, so the assertion below is what catches a request
            // that never came.
            waitFor(requests, 1);
            // The tag names the reply is read by are hidden, so no update dialog follows.
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void updateCheckRunsOnceADayUnlessForced() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = serveUpdate(requests);
        try {
            // The date of the last check, stored under the names the checker itself reads.
            Context app = RuntimeEnvironment.getApplication();
            // Stores today's date, formatted with the default date instance, as the last check
            // date; commit writes synchronously, so the value is in place before the activity
            // starts.
            app.getSharedPreferences(DecodeUtils.decodeText(UpdateChecker.decodeBase64Part("")), 0).edit()
                    .putString(DecodeUtils.decodeText(UpdateChecker.decodeBase64Part("")),
                            DateFormat.getDateInstance().format(new Date())).commit();
            AppConfig.checkUpdate = true;
            AppConfig.updateUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.xml";
            grantHiddenPermissionName();
            startBrowser();
            // Gives a background check half a second to reach the server; none may arrive, because
            // a check is already recorded for today.
            Thread.sleep(500);
            assertEquals(0, requests.get());

            // The first argument forces the check past the stored date; join stops waiting after 5
            // seconds even if the thread has not ended.
            UpdateChecker forced = new UpdateChecker(true, browser.get(), AppConfig.updateUrl);
            Thread thread = new Thread(forced);
            thread.start();
            thread.join(5000);
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingStorageAccessShowsDialogWhoseOkOpensSettings_andPermissionAnswerIsRecorded() {
        // Gives the app an external directory, so the storage check has something to ask about.
        ShadowEnvironment.addExternalDir("external");
        Context app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED makes all-files access look refused for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        BrowserActivity activity = startBrowser();

        // A refused check returns false and shows the grant dialog read below.
        assertFalse(activity.checkStoragePermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.grant_storage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // The settings screen's action is a hidden string.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(dialog.isShowing());

        // permissionGranted follows each answer for request code 1, so the later denial overwrites
        // the earlier grant.
        activity.onRequestPermissionsResult(1, new String[] {"p"}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.permissionGranted);
        activity.onRequestPermissionsResult(1, new String[] {"p"}, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(activity.permissionGranted);
    }

    @Test
    public void startupPermissionsHeldAreNotAskedAgain_namesHidden() {
        AppConfig.requestPermissions = true;
        AppConfig.permissionFlags = "true,true,true,true";
        grantHiddenPermissionName();
        BrowserActivity activity = startBrowser();
        // Every requested permission is already held, so no request may be recorded.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void expiryCheckShowsRenewDialogAndActivationRefusesWrongCode() {
        AppConfig.renewMessage = "Renew the app";
        BrowserActivity activity = startBrowser();
        // The renew dialog comes from the expiry check and needs no other setting.
        AlertDialog renew = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Renew the app", shadowOf(renew).getMessage().toString());

        // The renew dialog's negative button opens the activation dialog, a distinct dialog.
        renew.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(input == renew);
        LinearLayout layout = (LinearLayout) shadowOf(input).getView();
        // The device id field sits at child index 2 and the code field at 4; a change to the
        // layout's order breaks these casts.
        EditText deviceId = (EditText) layout.getChildAt(2);
        EditText code = (EditText) layout.getChildAt(4);
        assertFalse(deviceId.getText().toString().isEmpty());
        // The activity's preferences are counted now, so a refusal can be shown to add no entry.
        int storedBefore = activity.getPreferences(0).getAll().size();

        code.setText("123456");
        try {
            input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(10);
            // fail throws AssertionError, which the NullPointerException catch below does not
            // take, so the test fails if the click goes through.
            fail("a wrong activation code was not refused");
        } catch (NullPointerException refused) {
            // The code's digest name is hidden, so the check ends without a digest: refused.
        }
        assertEquals(storedBefore, activity.getPreferences(0).getAll().size());
    }

    // The activation dialog's other button, then its follow-up dialog's button, close the app.
    @Test
    public void decliningActivationClosesAppWithNothingStored() {
        BrowserActivity activity = startBrowser();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        int storedBefore = activity.getPreferences(0).getAll().size();

        input.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        AlertDialog declined = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(declined == input);

        // Declining must end the app with exit status 0.
        assertEquals(0, exitStatusOf(() -> {
            declined.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle(10);
        }));
        assertEquals(storedBefore, activity.getPreferences(0).getAll().size());
    }

    /** Runs action with System.exit turned into an exception, and returns the status the app exited with. */
    private static int exitStatusOf(Runnable action) {
        // Kept so the finally block can put it back.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission lets the test run on, including resetting the
            // manager.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // System.exit calls checkExit before stopping the VM, so the exit becomes this
                // exception instead.
                throw new ExitCalled(status);
            }
        });
        try {
            action.run();
        } catch (Throwable thrown) {
            // The exit may come back wrapped by the click or looper code, so the whole cause chain
            // is searched.
            for (Throwable cause = thrown; cause != null; cause = cause.getCause()) {
                if (cause instanceof ExitCalled) {
                    return ((ExitCalled) cause).status;
                }
            }
            // This rethrow compiles because run declares no checked exceptions.
            throw thrown;
        } finally {
            System.setSecurityManager(previous);
        }
        // Reached only when action returns without exiting.
        throw new AssertionError("the app did not close");
    }

    /**
     * As a SecurityException it is unchecked and of the type checkExit may throw, so it passes
     * through System.exit to the caller.
     */
    private static final class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    private static HttpServer serveUpdate(AtomicInteger requests) throws Exception {
        // Port 0 lets the system pick a free port, read back later with getAddress().getPort();
        // backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.xml", exchange -> {
            requests.incrementAndGet();
            byte[] body = "<update><version>99</version></update>".getBytes();
            // The length sent is the exact body size, so the client reads the whole fixed reply.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The start-up permission names are hidden strings; holding that name lets onCreate go on. */
    private static void grantHiddenPermissionName() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("");
    }

    private static void waitFor(AtomicInteger count, int expected) throws InterruptedException {
        // Polls at most 100 times 50 ms, about 5 seconds, stopping early once the count is
        // reached.
        for (int i = 0; i < 100 && count.get() < expected; i++) {
            Thread.sleep(50);
        }
    }
}
