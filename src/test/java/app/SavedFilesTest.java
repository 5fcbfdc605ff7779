/*
 * Exercises the app's image-saving paths under Robolectric against a loopback HTTP server that
 * serves one generated PNG. Before each test, serve builds the PNG bytes, their base64 data URL
 * and the server. Each test drives either a JS bridge or a long-press menu, then reads the saved
 * file's path back from the toast or dialog text into the shared field saved, which stopServing
 * deletes afterwards. Storage granting, X5 start-up and polling come from DownloadsTest. The
 * bridge helper pulls the registered bridge object out of ShadowWebView by reflection. Every
 * written file is compared byte for byte with png.
 */
package app;

import static app.DownloadsTest.grantStorage;
import static app.DownloadsTest.startX5;
import static app.DownloadsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.os.Process;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.browser.BrowserActivity;
import app.dialog.AppUtils;
import app.webview.JsBridge;
import app.webview.X5JsBridge;

/**
 * A data URL saved from the page through the JS bridges, and the long-press
 * image menus of both engines with TaskRunnable kind 6's "saved" dialog.
 */
public class SavedFilesTest extends AppTestBase {
    /**
     * Bound to port 0, so the system picks a free port and imageUrl reads the real one back after
     * start.
     */
    private HttpServer server;
    private String imageUrl;
    /**
     * The exact bytes every saved file must equal, whether it came over HTTP or from the data URL.
     */
    private byte[] png;
    private String dataUrl;
    /**
     * File the current test produced, taken from a toast or dialog message, or the escape target.
     * stopServing deletes it when it is non-null.
     */
    private File saved;

    @Before
    public void serve() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A blank 4x4 ARGB bitmap compressed losslessly gives a small valid PNG; its pixels do not
        // matter, only that the same bytes come back.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        png = bytes.toByteArray();
        // NO_WRAP keeps the base64 on one line, so the data URL holds no line breaks.
        dataUrl = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP);
        // Backlog 0 lets the server use the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/cat.png", exchange -> {
            // A positive length sends a fixed-length body of exactly png.length bytes rather than
            // a chunked one.
            exchange.sendResponseHeaders(200, png.length);
            // Closing the body stream ends the exchange; the client's read completes only then.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        // The port is known only once the server is bound, so the URL is built after start.
        imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/cat.png";
    }

    @After
    public void stopServing() {
        // Delay 0 stops at once without waiting for open exchanges.
        server.stop(0);
        // Null when a test never got as far as reading a saved path.
        if (saved != null) {
            saved.delete();
        }
    }

    // System bridge. The save folder and the placeholder suffix are hidden strings that
    // decode to "": the file goes to the working directory, and the suffix step (replace("", ".png"))
    // rewrites its name; the save goes as far as that takes it: written, toasted, opened.
    @Test
    public void systemBridgeDown_savesDataUrl_asFarAsHiddenFolderAllows() throws Exception {
        BrowserActivity activity = startWithStorage();

        // The bridge object comes from the shadow, not through JavaScript, so down runs directly
        // on the test thread.
        bridge(activity.systemWebView, JsBridge.class).down(dataUrl, "from-page.png");

        assertSavedAndOpened(activity);
    }

    // X5 bridge: X5JsBridge.down takes the data URL first too.
    @Test
    public void x5BridgeDown_savesDataUrl_asFarAsHiddenFolderAllows() throws Exception {
        grantStorage();
        BrowserActivity activity = startX5(this);

        // getView on the X5 wrapper gives the WebView on which the X5 bridge was registered.
        bridge((WebView) activity.x5WebView.getView(), X5JsBridge.class).down(dataUrl, "from-x5-page.png");

        assertSavedAndOpened(activity);
    }

    // A name that would leave the save folder is refused, as is a name without a type.
    @Test
    public void bridgeDown_refusesNameLeavingFolderOrWithoutType() throws Exception {
        BrowserActivity activity = startWithStorage();
        JsBridge bridge = bridge(activity.systemWebView, JsBridge.class);
        // Also stored in saved, so stopServing deletes the file if the bridge wrote it after all.
        File outside = saved = new File("../escaped-" + System.nanoTime() + ".png");

        // getPath keeps the leading ../ so the bridge receives the traversal exactly as given.
        bridge.down(dataUrl, outside.getPath());
        bridge.down(dataUrl, "no-type");

        assertFalse(outside.exists());
        assertFalse(new File("no-type").exists());
        // String.valueOf turns a missing toast into the text null, so startsWith still works.
        // Formatting the resource with "" leaves only the text before the path.
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(activity.getString(R.string.save_to_sys_album, "")));
        // No viewer intent was started, so neither call reached the open step.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // System engine: long press on an image, "save image" fetches it into the pictures
    // folder and shows the "saved" dialog. Its open button (DialogClickHandler 1) builds the
    // FileProvider authority from the package name and a hidden suffix that the manifest's provider
    // does not declare: the open goes as far as that, and FileProvider refuses the authority.
    @Test
    public void systemLongPressImage_saveShowsSavedDialog_openStopsAtHiddenProviderAuthority() throws Exception {
        BrowserActivity activity = startWithStorage();
        // setHitTestResult fixes what getHitTestResult reports when the app's listener asks, here
        // an image at the served URL.
        shadowOf(activity.systemWebView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, imageUrl));

        AlertDialog menu = longPress(activity.systemWebView);
        // Item 0 is the save entry; longPress has already checked that the menu has four items.
        assertEquals(activity.getString(R.string.save_image), shadowOf(menu).getItems()[0]);
        shadowOf(menu).clickOnItem(0);

        // The save runs on another thread, so the dialog appears later; awaitSavedDialog polls for
        // it and checks the file.
        AlertDialog savedDialog = awaitSavedDialog(activity, menu);
        savedDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click queues its work on the main looper, so the exception comes out of idle rather
        // than out of performClick.
        assertThrows(IllegalArgumentException.class, () -> idle(10));
        // The dialog closed before the open step failed.
        assertFalse(savedDialog.isShowing());
    }

    // System menu: "share to an app" sends the saved image, "share natively" its
    // address, "dismiss" does nothing.
    @Test
    public void systemLongPressMenu_shareItemsStartChoosers() throws Exception {
        BrowserActivity activity = startWithStorage();
        shadowOf(activity.systemWebView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, imageUrl));

        // Each long press builds a fresh menu; items 1 to 3 are the two share entries and dismiss.
        shadowOf(longPress(activity.systemWebView)).clickOnItem(1);
        // awaitStarted takes intents off the started-activity queue, so each intent matches the
        // click just before it.
        Intent toApp = awaitStarted(activity);
        shadowOf(longPress(activity.systemWebView)).clickOnItem(2);
        Intent natively = awaitStarted(activity);
        shadowOf(longPress(activity.systemWebView)).clickOnItem(3);
        // Lets any work queued by dismiss run before the test checks that nothing more started.
        idle(200);

        // Both started intents are choosers, with the shared intent nested under EXTRA_INTENT.
        Intent sentImage = toApp.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sentImage.getAction());
        // A content scheme shows the image went out as a file through a provider, not as its web
        // address.
        assertEquals("content", ((android.net.Uri) sentImage.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        Intent sentText = natively.getParcelableExtra(Intent.EXTRA_INTENT);
        // The native share carries the image address as plain text.
        assertEquals(imageUrl, sentText.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // X5 engine: WebImageLongClickListener's menu, "save" gives the same "saved" dialog.
    @Test
    public void x5LongPressImage_saveShowsSavedDialog() throws Exception {
        grantStorage();
        BrowserActivity activity = startX5(this);
        WebView view = (WebView) activity.x5WebView.getView();
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, imageUrl));

        AlertDialog menu = longPress(view);
        // The X5 menu labels its first item with a different string than the system menu.
        assertEquals(activity.getString(R.string.save_title), shadowOf(menu).getItems()[0]);
        shadowOf(menu).clickOnItem(0);

        awaitSavedDialog(activity, menu);
    }

    // X5 menu: "copy URL" copies the image address and toasts it, "cancel" only closes.
    // ("Set as wallpaper" is left out: Robolectric 4.18.1's WallpaperManager shadow needs an SDK 36
    // class and cannot load under SDK 35.)
    @Test
    public void x5LongPressMenu_copiesUrlAndCancels() throws Exception {
        grantStorage();
        BrowserActivity activity = startX5(this);
        WebView view = (WebView) activity.x5WebView.getView();
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, imageUrl));

        AlertDialog menu = longPress(view);
        // Item 2 copies the URL; item 3, pressed below, cancels.
        shadowOf(menu).clickOnItem(2);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's first item holds the image address as text.
        assertEquals(imageUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(imageUrl, ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isShowing());

        AlertDialog second = longPress(view);
        // A second long press gives a new menu, so cancel is tested on a dialog that is still
        // showing.
        shadowOf(second).clickOnItem(3);
        idle(200);
        assertFalse(second.isShowing());
        // Cancel opens no further dialog: the latest dialog is still the second menu.
        assertEquals(second, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Without storage access the long press is left to the web view (both engines),
    // and the storage dialog asks for it.
    /** A toast asked for on a worker thread, which has no looper, shows on the main thread and the worker goes on. */
    @Test
    public void toastFromWorkerThread_returnsAndShowsOnMainThread() throws Exception {
        // AppUtils.toast is static and outlives a test, so it is cleared first.
        AppUtils.toast = null;
        Thread worker = new Thread(() -> AppUtils.showToast(RuntimeEnvironment.getApplication(), "saved"));
        // As a daemon, the worker cannot keep the JVM alive if the call hangs.
        worker.setDaemon(true);

        worker.start();
        // Waits at most five seconds; a worker still alive after that means showToast blocked.
        worker.join(5000);

        assertFalse(worker.isAlive());
        // The toast appears only once the main looper runs the work posted to it.
        idle(10);
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressWithoutStorage_isLeftToWebView() {
        ShadowEnvironment.addExternalDir("external");
        Context app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED on MANAGE_EXTERNAL_STORAGE denies all-files access for this app's uid and
        // package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        BrowserActivity activity = startBrowser();
        shadowOf(activity.systemWebView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, imageUrl));

        // false tells the web view that the press was not consumed, so the view's own handling
        // goes on.
        assertFalse(shadowOf(activity.systemWebView).getOnLongClickListener().onLongClick(activity.systemWebView));
        // The storage request is the latest dialog shown.
        assertEquals(activity.getString(R.string.grant_storage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The first activity is unregistered and destroyed, so it receives no EventBus events
        // while the X5 activity runs.
        EventBus.getDefault().unregister(activity);
        browser.pause().stop().destroy();
        WebView x5View = (WebView) startX5(this).x5WebView.getView();
        shadowOf(x5View).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, imageUrl));
        assertFalse(shadowOf(x5View).getOnLongClickListener().onLongClick(x5View));
    }

    private BrowserActivity startWithStorage() {
        grantStorage();
        return startBrowser();
    }

    /** Long-presses the view through the listener the app installed and returns the menu it showed. */
    private static AlertDialog longPress(WebView view) {
        // true means the app consumed the press and should have shown its menu.
        assertTrue(shadowOf(view).getOnLongClickListener().onLongClick(view));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        // Both engines' menus have four items, which the tests index 0 to 3.
        assertEquals(4, shadowOf(menu).getItems().length);
        return menu;
    }

    /** Waits for TaskRunnable 6's dialog after the image thread saved the picture; checks the file. */
    private AlertDialog awaitSavedDialog(BrowserActivity activity, AlertDialog menu) throws Exception {
        // Polls until some dialog other than the menu is the latest, which is the saved dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Formatting the resource with "" gives the text before the path. For example, a message
        // of that prefix followed by dir/name.png yields the file dir/name.png.
        String prefix = activity.getString(R.string.file_saved, "");
        assertTrue(message, message.startsWith(prefix));
        saved = new File(message.substring(prefix.length()));
        assertTrue(saved.getName(), saved.getName().endsWith(".png"));
        // The saved file must hold exactly the bytes the server sent.
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
        return dialog;
    }

    private void assertSavedAndOpened(BrowserActivity activity) throws Exception {
        // The bridge reports the saved path inside this toast, after the same prefix.
        String prefix = activity.getString(R.string.save_to_sys_album, "");
        String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
        assertTrue(toast, toast.startsWith(prefix));
        saved = new File(toast.substring(prefix.length()));
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
        // The save ends by starting a viewer for the file, typed as PNG.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/png", open.getType());
    }

    private static Intent awaitStarted(BrowserActivity activity) {
        Intent[] started = new Intent[1];
        // Assigning inside the lambda keeps the first non-null intent; the one-element array is
        // there because a lambda can only capture effectively final locals.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The JS bridge of the given type that the app registered on the web view. */
    @SuppressWarnings("unchecked")
    private static <T> T bridge(WebView view, Class<T> type) throws Exception {
        // ShadowWebView keeps the added JavaScript interfaces in this private String-keyed map,
        // which reflection reads.
        Field field = ShadowWebView.class.getDeclaredField("javascriptInterfaces");
        field.setAccessible(true);
        for (Object value : ((Map<String, Object>) field.get(shadowOf(view))).values()) {
            // The first value of the requested type in the map's iteration order is returned.
            if (type.isInstance(value)) {
                return (T) value;
            }
        }
        // Reached only when no bridge of that type was registered on this view.
        throw new AssertionError("no " + type.getSimpleName() + " registered");
    }
}
