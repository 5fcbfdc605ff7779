/*
 * Drives a page's file input through the activity's chrome client, on the system engine and on X5.
 * Each test starts a browser with startEngine and fires onShowFileChooser or openFileChooser with
 * a recording callback. It then clicks an item in the latest file-source dialog with chooseSource,
 * hands the started activity a result with answerStarted, and checks what the callback received.
 * The answers list and the activity field are shared by all helpers, so startEngine must run
 * first. A test that starts the browser more than once clears answers and calls restoreBrowser
 * between rounds.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import app.browser.BrowserActivity;

/**
 * A page's file input in both engines, through the file-source dialog
 * (camera, gallery, any file) to the answer the page gets. The page events are driven through
 * the chrome client each engine's web view holds (for X5, the system client tbssdk installed on
 * its fallback view, which forwards to BrowserChromeClient).
 */
public class FileUploadTest extends AppTestBase {

    /** What the page's callback was answered with, one entry per answer. */
    private final List<Object> answers = new ArrayList<>();

    /**
     * Records every answer, null included, so a test can check both how often the page was
     * answered and with what; an extra answer to one request shows up as an extra entry.
     */
    private final ValueCallback<Uri[]> pageCallback = value -> answers.add(value);

    /**
     * Set by startEngine and read by chooseSource's callers and answerStarted to reach the
     * activity's shadow, so it is null until a browser is started.
     */
    private BrowserActivity activity;

    /**
     * On X5 the chrome client sits on the android.webkit.WebView returned by x5WebView.getView();
     * on the system engine it sits on systemWebView itself.
     */
    private WebView startEngine(boolean x5) {
        // DownloadsTest.startX5 starts again when X5's start-up callback turned the engine off.
        activity = x5 ? DownloadsTest.startX5(this) : startBrowser();
        return x5 ? (WebView) activity.x5WebView.getView() : activity.systemWebView;
    }

    /**
     * The WebView shadow keeps the client the app installed, so tests call its callbacks directly
     * instead of loading a page with a file input.
     */
    private static WebChromeClient chrome(WebView view) {
        return shadowOf(view).getWebChromeClient();
    }

    /** The page's file input, as the engine reports it. */
    private boolean pageAsksForFile(WebView view) {
        // The params argument is null, so the client must choose its sources without the page's
        // accept types; the boolean says whether the client took over answering pageCallback.
        return chrome(view).onShowFileChooser(view, pageCallback, null);
    }

    /**
     * Always the most recently built dialog; this fails at once if the client showed none or the
     * dialog was already dismissed.
     */
    private AlertDialog sourceDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("file-source dialog", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Item indexes follow the order checked in the first test: 0 camera, 1 gallery, 2 any file.
     * The idle lets the click's posted work start the activity for result.
     */
    private void chooseSource(int item) {
        shadowOf(sourceDialog()).clickOnItem(item);
        idle(10);
    }

    /**
     * receiveResult routes the result to onActivityResult with the request code the intent was
     * started with, so the client's own request-code check is exercised; the idle lets any posted
     * answer reach the callback.
     */
    private void answerStarted(IntentForResult started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle(10);
    }

    @Test
    public void systemPageFileInput_cameraItem_answersPageWithProviderUri_asFarAsHiddenCaptureActionAllows() {
        WebView view = startEngine(false);

        assertTrue("the client answers the callback itself", pageAsksForFile(view));
        AlertDialog dialog = sourceDialog();
        ListView items = dialog.getListView();
        // Three sources, in this order, which every chooseSource index in this class relies on.
        assertEquals(3, items.getCount());
        assertEquals(activity.getString(R.string.choose_camera), items.getItemAtPosition(0));
        assertEquals(activity.getString(R.string.image_gallery), items.getItemAtPosition(1));
        assertEquals(activity.getString(R.string.choose_any_file), items.getItemAtPosition(2));
        // prepareShare asks for the camera when it is not granted
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Item 0 is the camera source, taken after the camera permission request shown above.
        chooseSource(0);
        // The capture intent's action and the extra's key are hidden strings: the intent goes out
        // with them as they decode; the URI is FileProvider's for a new file in the files folder.
        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The camera is started with request code 11, unlike the 10000 that both pickers use in
        // the other tests.
        assertEquals(11, capture.requestCode);
        Uri uri = activity.cameraUri;
        assertNotNull(uri);
        assertEquals("content", uri.getScheme());
        assertEquals("app.browser", uri.getAuthority());
        // The extra is read as the first key of the extras, whatever its name, and must hold the
        // same Uri the activity kept as cameraUri.
        assertEquals(uri, capture.intent.getParcelableExtra(capture.intent.getExtras().keySet().iterator().next()));
        assertTrue("nothing answered before the photo", answers.isEmpty());

        // A camera result brings no data intent; the page's answer comes from the stored
        // cameraUri, not from the result.
        answerStarted(capture, Activity.RESULT_OK, null);

        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] {uri}, (Uri[]) answers.get(0));
        // The callback is cleared after answering, so a later result cannot answer this page a
        // second time.
        assertNull(activity.webFileCallback);
    }

    @Test
    public void x5PageFileInput_galleryItem_answersPageWithPickedUri() {
        WebView view = startEngine(true);

        assertTrue(pageAsksForFile(view));
        chooseSource(1);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery goes through a system chooser with request code 10000.
        assertEquals(10000, picker.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Example: the picked content Uri arrives as the result's data and reaches the page as the
        // one-element array [picked].
        answerStarted(picker, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] {picked}, (Uri[]) answers.get(0));
        // X5's array callback is kept in fileCallbackAlt, and it is cleared once the page has its
        // answer.
        assertNull(activity.fileCallbackAlt);
    }

    @Test
    public void systemPageFileInput_anyFileItem_severalPicked_answersPageWithClipUris() {
        WebView view = startEngine(false);

        pageAsksForFile(view);
        chooseSource(2);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10000, picker.requestCode);
        // The any-file source wraps its real intent in EXTRA_INTENT, and that inner intent asks
        // for every type.
        Intent inner = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", inner.getType());

        Uri first = Uri.parse("content://docs/document/1");
        Uri second = Uri.parse("content://docs/document/2");
        // Two picks come back as ClipData with no data Uri; the page must get both, in clip order:
        // [first, second].
        ClipData clip = ClipData.newRawUri("files", first);
        clip.addItem(new ClipData.Item(second));
        Intent result = new Intent();
        result.setClipData(clip);
        answerStarted(picker, Activity.RESULT_OK, result);

        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] {first, second}, (Uri[]) answers.get(0));
    }

    @Test
    public void cancellingSourceDialogOrPicker_answersPageWithNull_bothEngines() {
        // Both engines run in one test, and answers is cleared at the start of each round because
        // the field is shared across rounds.
        for (boolean x5 : new boolean[] {false, true}) {
            answers.clear();
            WebView view = startEngine(x5);

            pageAsksForFile(view);
            // Cancelling the dialog itself, without picking anything, must answer null so the page
            // is not left waiting.
            sourceDialog().cancel();
            idle(10);
            assertEquals(1, answers.size());
            assertNull(answers.get(0));

            // A second request on the same page, made after the first one was answered, is
            // recorded at index 1.
            pageAsksForFile(view);
            chooseSource(1);
            answerStarted(shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_CANCELED, null);
            assertEquals("answered once more, with null", 2, answers.size());
            assertNull(answers.get(1));

            // Closes this round's browser so that the next round's startEngine builds a new
            // activity.
            restoreBrowser();
        }
    }

    /** X5's older entry point keeps a single-URI callback: camera and picker answer one Uri. */
    @Test
    public void x5OlderFileInput_answersSingleUri_fromCameraAndFromPicker() {
        WebView view = startEngine(true);
        List<Uri> single = new ArrayList<>();
        // The older entry point takes a single-Uri callback, so answers go to a separate list of
        // Uri.
        ValueCallback<Uri> oldCallback = single::add;

        chrome(view).openFileChooser(oldCallback, "image/*", "");
        chooseSource(0);
        // Again no data intent: the single callback gets the activity's cameraUri.
        answerStarted(shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_OK, null);
        assertEquals(1, single.size());
        assertEquals(activity.cameraUri, single.get(0));

        // The same callback is reused; the first answer must already have released the earlier
        // request for this one to be answered.
        chrome(view).openFileChooser(oldCallback, "image/*", "");
        chooseSource(1);
        Uri picked = Uri.parse("content://media/external/images/media/9");
        answerStarted(shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_OK,
                new Intent().setData(picked));
        assertEquals(2, single.size());
        assertEquals(picked, single.get(1));
        // The single-Uri callback is kept in fileCallback, and it is cleared after the second
        // answer.
        assertNull(activity.fileCallback);
    }

    /** X5's current entry point: the camera photo goes to the page as a one-element array. */
    @Test
    public void x5PageFileInput_cameraResult_answersArrayWithProviderUri() {
        WebView view = startEngine(true);

        pageAsksForFile(view);
        chooseSource(0);
        answerStarted(shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_OK, null);

        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] {activity.cameraUri}, (Uri[]) answers.get(0));
        // The camera Uri comes from the same FileProvider authority as on the system engine.
        assertEquals("app.browser", activity.cameraUri.getAuthority());
    }

    /**
     * Unregisters the activity from the process-wide default EventBus before destroying it, so the
     * destroyed activity stops receiving events meant for the next round's browser.
     */
    private void restoreBrowser() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(browser.get());
        browser.pause().stop().destroy();
        browser = null;
    }
}
