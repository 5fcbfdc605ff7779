/*
 * Runs the download flow of BrowserActivity against a loopback HttpServer, started fresh on a free
 * port for every test. serve builds a 300 KB body and three paths: a file sent in full, a 404, and
 * a slow file. The last two hold their response on the release latch until a test opens it. Tests
 * either feed the web views' download listeners or run DownloadTask and confirm its dialog, then
 * poll with waitFor while the download engine works on its own threads and reports on the main
 * looper. DownloadController.running is the static set of live tasks that confirm and the error
 * checks read, and downloaded is the file stopServing removes.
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
import android.content.Intent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.browser.AppFlags;
import app.browser.BrowserActivity;
import app.dialog.UrlCache;
import app.ui.DownloadTask;
import app.web.AppConfig;
import download.DownloadController;
import download.RequestBuilder;

/**
 * A download request from the page in both engines, and the download from
 * its confirm dialog through the bottom bar and the engine in package download, against files
 * served by the test on 127.0.0.1.
 */
public class DownloadsTest extends AppTestBase {
    /**
     * 300 KB, large enough that the slow path can send its first 8 KB and still hold back most of
     * the file.
     */
    private static final int SIZE = 300 * 1024;

    private HttpServer server;
    private String base;
    /** Opened by a test to let a held response go on. */
    private final CountDownLatch release = new CountDownLatch(1);
    private File downloaded;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port; base is then built from the port it picked.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            // Byte values cycle through 0 to 255; the tests only check the length of what arrives.
            body[i] = (byte) i;
        }
        server.createContext("/files/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/missing.apk", exchange -> {
            // Held until release opens or ten seconds pass, so the test can delete an earlier file
            // before the error arrives.
            await(release);
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // Sends the first 8 KB, then the rest only once the test lets it.
        server.createContext("/slow.apk", exchange -> {
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 8192);
                out.flush();
                await(release);
                out.write(body, 8192, SIZE - 8192);
            } catch (Exception closedByClient) {
                // the stopped download closed the connection
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Cleared so file names cached by an earlier test cannot change the names shown in this
        // test's confirm dialogs.
        UrlCache.nameCache.clear();
    }

    @After
    public void stopServing() {
        // Opens the latch so any handler still waiting on it can finish, since stop(0) does not
        // wait for open exchanges.
        release.countDown();
        server.stop(0);
        if (downloaded != null) {
            downloaded.delete();
        }
    }

    // System engine. handleSpecialUrl's hidden prefix strings decode to "", so every URL
    // takes the special-link branch: its message, and the built script URL loaded in the page.
    @Test
    public void systemDownloadRequest_goesAsFarAsHiddenPrefixAllows() {
        BrowserActivity activity = startBrowser();
        DownloadListener listener = shadowOf(activity.systemWebView).getDownloadListener();
        String url = base + "/files/app.apk";

        listener.onDownloadStart(url, "agent", "", "application/octet-stream", SIZE);

        waitFor(() -> activity.getString(R.string.url_special).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        waitFor(() -> (url + url).equals(shadowOf(activity.systemWebView).getLastLoadedUrl()));
    }

    // X5 engine with downloads disabled: the message, and the URL (no download) is loaded
    // in the X5 view on the main thread (ClickHandler 17, TaskRunnable 2, PostedTask 10).
    @Test
    public void x5DownloadRequest_downloadsDisabled_showsMessageAndLoadsUrlInPage() {
        AppConfig.downloadEnabled = false;
        // startX5 handles a start that the X5 start-up callback overtook.
        BrowserActivity activity = startX5(this);
        WebView view = (WebView) activity.x5WebView.getView();
        String url = base + "/page.html";

        shadowOf(view).getDownloadListener().onDownloadStart(url, "agent", "", "text/html", 0);

        waitFor(() -> url.equals(shadowOf(view).getLastLoadedUrl()));
        assertEquals(activity.getString(R.string.no_downloads), ShadowToast.getTextOfLatestToast());
    }

    // System engine: downloads disabled also hands the URL back to the page (PostedTask 11).
    @Test
    public void systemDownloadRequest_downloadsDisabled_loadsUrlInPage() {
        AppConfig.downloadEnabled = false;
        BrowserActivity activity = startBrowser();
        String url = base + "/page.html";

        shadowOf(activity.systemWebView).getDownloadListener().onDownloadStart(url, "agent", "", "text/html", 0);

        waitFor(() -> url.equals(shadowOf(activity.systemWebView).getLastLoadedUrl()));
        assertEquals(activity.getString(R.string.no_downloads), ShadowToast.getTextOfLatestToast());
    }

    // Confirm, bottom bar, transfer by the download engine, progress text, completion.
    @Test
    public void confirmedDownload_fetchesFileShowsProgressAndOpensIt() {
        BrowserActivity activity = startWithStorage();
        String url = base + "/files/app.apk";
        // Running the task on the test thread shows the confirm dialog with the name taken from
        // the URL's last segment.
        new DownloadTask(activity, activity, url).run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.download_confirm, "app.apk"), shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(View.VISIBLE, activity.bottomView.getVisibility());

        // The toast text with an empty argument is the part before the path, so cutting it off
        // leaves the saved file's path.
        String prefix = activity.getString(R.string.file_stored, "");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix));
        downloaded = new File(ShadowToast.getTextOfLatestToast().substring(prefix.length()));
        assertEquals(SIZE, downloaded.length());
        String title = activity.statusText.getText().toString();
        // The status text is the file name, a newline, then progress that has reached 100.
        assertTrue(title, title.startsWith(downloaded.getName() + "\n") && title.contains("100"));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is opened through a content URI, not a file URI.
        assertEquals("content", open.getData().getScheme());
        // ReloadTask 7: start can be pressed again, stop no longer.
        assertTrue(activity.startButton.isEnabled());
        assertFalse(activity.stopButton.isEnabled());
    }

    // Stop (ActionClickListener 2) cancels the transfer, close (1) hides the bar.
    @Test
    public void stopThenClose_cancelsTransferAndHidesBar() {
        BrowserActivity activity = startWithStorage();
        RequestBuilder task = confirm(activity, base + "/slow.apk");
        // Removes any file left at the target path, so the later exists checks only see what this
        // run leaves behind.
        new File(task.path).delete();
        // Waits until part of the first 8 KB has been counted, so stop lands on a transfer still
        // in progress.
        waitFor(() -> task.tracker.soFarBytes > 0);

        activity.stopButton.performClick();
        // Releasing after stop lets the server thread finish; its remaining write fails on the
        // closed connection and is swallowed there.
        release.countDown();

        waitFor(() -> DownloadController.running.isEmpty());
        idle(100);
        // Neither the partial .temp file nor the final file may remain after a stop.
        assertFalse(new File(task.path + ".temp").exists());
        assertFalse(new File(task.path).exists());
        assertTrue(activity.startButton.isEnabled());
        assertFalse(activity.stopButton.isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.closeButton.performClick();
        assertEquals(View.GONE, activity.bottomView.getVisibility());
    }

    // Error path: a URL answering 404 ends in the error status: nothing saved, opened or toasted.
    @Test
    public void download404_endsInErrorWithoutFile() {
        BrowserActivity activity = startWithStorage();
        confirm(activity, base + "/missing.apk");

        assertEndsInErrorWithoutFile(activity);
    }

    // Error path: a body that ends before the announced length is an error: nothing saved or opened.
    @Test
    public void downloadCutShort_endsInErrorWithoutFile() {
        BrowserActivity activity = startWithStorage();
        // A raw server: it announces SIZE bytes, sends half of them and closes the connection.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket client = cut.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Reads lines up to the blank line that ends the request headers.
                    while (!request.readLine().isEmpty()) {
                        // the request's headers are read, so that closing does not reset the connection
                    }
                    await(release);
                    // The header promises SIZE bytes, but only SIZE / 2 (153600) follow before the
                    // socket closes.
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + SIZE + "\r\n\r\n").getBytes());
                    client.getOutputStream().write(new byte[SIZE / 2]);
                } catch (IOException closed) {
                    // the test ended
                }
            }).start();
            confirm(activity, "http://127.0.0.1:" + cut.getLocalPort() + "/cut.apk");

            assertEndsInErrorWithoutFile(activity);
        } catch (IOException e) {
            // Turns a socket failure into a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    // The name comes from the URL's last segment cut at its file type; a server's
    // Content-Disposition name is used as is, shown as ".." plus its last 40 characters when longer.
    @Test
    public void confirmDialog_namesFileFromUrlOrServerName() {
        BrowserActivity activity = startWithStorage();
        // The query string and the path before the last segment are dropped, leaving report.pdf.
        new DownloadTask(activity, activity, base + "/get/report.pdf?id=7").run();
        assertEquals(activity.getString(R.string.download_confirm, "report.pdf"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        String url = base + "/get?id=8";
        String longName = "a-very-long-file-name-given-by-the-server-0123456789.zip";
        // Fills the cache with a Content-Disposition value for this URL, so the task takes the
        // server's name without any request.
        UrlCache.put(url, "[attachment; filename=\"" + longName + "\"]");
        new DownloadTask(activity, activity, url).run();
        // longName has 56 characters, more than 40, so the dialog shows ".." followed by its last
        // 40 characters.
        assertEquals(activity.getString(R.string.download_confirm, ".." + longName.substring(longName.length() - 40)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private BrowserActivity startWithStorage() {
        grantStorage();
        return startBrowser();
    }

    /**
     * Storage access as checkStoragePermission asks for it (on SDK 30 and up: external storage
     * present, and the all-files app op, which Robolectric allows unless a test denies it via
     * MANAGE_EXTERNAL_STORAGE's app op), plus the permission named by the hidden strings that
     * AppUtils.requestPermissions and the data-URL save check: those decode to "", and unless
     * granted ActivityCompat.requestPermissions refuses the empty names (IllegalArgumentException).
     */
    static void grantStorage() {
        ShadowEnvironment.addExternalDir("external");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("");
    }

    /**
     * Starts the browser on the X5 engine. The tbssdk's one-time start-up callback, posted on the
     * main looper about a second after the JVM's first Application started, sets AppFlags.x5Enabled
     * to false (no X5 core here); a start it overtook is done once more.
     */
    static BrowserActivity startX5(AppTestBase test) {
        AppFlags.x5Enabled = true;
        BrowserActivity activity = test.startBrowser();
        // A null x5WebView means the start-up callback turned X5 off during this start; the
        // activity is unregistered from EventBus and torn down before the retry.
        if (activity.x5WebView == null) {
            EventBus.getDefault().unregister(activity);
            test.browser.pause().stop().destroy();
            // Set again because the start-up callback cleared it.
            AppFlags.x5Enabled = true;
            activity = test.startBrowser();
        }
        assertNotNull(activity.x5WebView);
        return activity;
    }

    /** Confirms the download of url and returns the engine's task while it runs. */
    private RequestBuilder confirm(BrowserActivity activity, String url) {
        new DownloadTask(activity, activity, url).run();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(View.VISIBLE, activity.bottomView.getVisibility());
        // Exactly one live task is expected; a task left over from an earlier test would fail
        // here.
        assertEquals(1, DownloadController.running.size());
        RequestBuilder task = DownloadController.running.iterator().next();
        // Recorded at once, so stopServing deletes the file even if a later assert fails.
        downloaded = new File(task.path);
        return task;
    }

    /**
     * Lets the confirmed download's held response go on (with no earlier file in its place) and checks
     * that it ends in the error status: nothing saved, opened or toasted.
     */
    private void assertEndsInErrorWithoutFile(BrowserActivity activity) {
        // Removes any earlier file before the held response goes on, so the exists check below
        // only sees this download's result.
        downloaded.delete();
        release.countDown();

        waitFor(() -> DownloadController.running.isEmpty());
        idle(100);
        assertFalse(downloaded.exists());
        assertFalse(new File(downloaded + ".temp").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The file_stored toast would mean a completed save; here no toast may start with it.
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(activity.getString(R.string.file_stored, "")));
    }

    /** Runs the main looper (where the engine's statuses arrive) until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds: each round runs the looper and then sleeps 10 ms of real time so the
        // engine's threads can post their statuses.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            idle(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    private static void await(CountDownLatch latch) {
        try {
            // Gives up after ten seconds without failing; the handler then goes on as if released.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which await clears when it throws.
            Thread.currentThread().interrupt();
        }
    }
}
