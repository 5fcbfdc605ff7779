/*
 * Drives the barcode scanner under Robolectric with native graphics. The browser's logo opens
 * ScanActivity, and a faked surface starts the camera through CameraManager. Synthetic NV21
 * frames, with QR codes drawn in by ZXing, feed the preview callback, and the decoded text ends up
 * in the browser's web view. CameraManager and ScanOverlayView hold static state, so resetCamera
 * clears it before each test and stopScanner tears it down after. The order of calls matters:
 * openScanner must come before createSurface, because onResume adds the surface callbacks, and
 * frame needs CameraManager.instance for its size. waitFor idles the main looper because decoding
 * runs on other threads.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import app.browser.BrowserActivity;
import app.browser.core.scanner.activity.ScanActivity;
import app.capture.DecodeThread;
import app.dialog.AppUtils;
import app.scanner.view.ScanOverlayView;
import camera.CameraManager;
import task.ReloadTask;

/** The barcode scanner, from the browser's logo to the scanned text loaded in the browser. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerTest extends AppTestBase {
    /**
     * Only compared with the loaded URL; ShadowWebView records loads without fetching them.
     */
    private static final String CODE_URL = "http://127.0.0.1:1/scanned";
    /**
     * Kept in a field so stopScanner can reach the activity after the test.
     */
    private ActivityController<ScanActivity> scan;

    @Before
    public void resetCamera() {
        // These statics would otherwise carry one test's camera into the next.
        CameraManager.instance = null;
        CameraManager.camera = null;
        // ScanOverlayView's statics likewise survive between tests, so they start from 0.
        ScanOverlayView.scanY = 0;
        ScanOverlayView.scanLimit = 0;
    }

    @After
    public void stopScanner() {
        if (scan != null && scan.get().previewHandler != null) {
            // Runs only when a preview handler exists, meaning the surface was created; the
            // message goes to the decode worker's own handler.
            Message.obtain(scan.get().previewHandler.worker.handler, 2131230883).sendToTarget();
        }
        if (CameraManager.camera != null) {
            // Releases the shadow camera even when the test failed midway, before the references
            // are cleared.
            CameraManager.camera.release();
        }
        CameraManager.camera = null;
        CameraManager.instance = null;
    }

    /** Starts ScanActivity; its onResume ends at the hidden audio service name, after adding the surface callback. */
    private ScanActivity openScanner() {
        scan = Robolectric.buildActivity(ScanActivity.class).create().start();
        try {
            // Expected to throw; the tests go on with the activity in its partly resumed state.
            scan.resume();
            fail("onResume passed the hidden service name");
        } catch (NullPointerException expected) {
            // getSystemService(<hidden name>) gives null here, so getRingerMode throws: as far as it goes.
        }
        return scan.get();
    }

    /** Creates the surface through the callbacks onResume added to the preview's holder. */
    private static void createSurface(ScanActivity activity) {
        SurfaceView view = activity.findViewById(R.id.capture_preview_surface);
        // Robolectric's fake holder records callbacks but never creates a surface, so
        // surfaceCreated is called by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** A preview frame (NV21) of the camera's resolution; a QR code of `size` at (x, y) unless text is null. */
    private static byte[] frame(String text, int x, int y, int size) throws Exception {
        // The camera configuration's preview resolution sets the frame size, so call this only
        // after createSurface.
        int width = CameraManager.instance.config.cameraResolution.x;
        int height = CameraManager.instance.config.cameraResolution.y;
        // NV21 is a full-size luminance plane followed by a half-size chroma plane:
        // width*height*3/2 bytes, so 640x480 gives 460800.
        byte[] data = new byte[width * height * 3 / 2];
        // Only the luminance plane is set to white; the chroma bytes stay 0.
        java.util.Arrays.fill(data, 0, width * height, (byte) 255);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            for (int row = 0; row < matrix.getHeight(); row++) {
                for (int col = 0; col < matrix.getWidth(); col++) {
                    // BitMatrix.get takes (x, y), so col comes first.
                    if (matrix.get(col, row)) {
                        // Dark modules become luma 0. There is no bounds check, so x+size must fit
                        // the width and y+size the height.
                        data[(y + row) * width + x + col] = 0;
                    }
                }
            }
        }
        return data;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 tries of 20 ms, about five seconds, idling the main looper each time so posted
        // work runs.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Implements(Camera.class)
    public static class NoCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    // The logo asks for the camera permission (its name is a hidden string), checks the camera and opens the scanner.
    @Test
    public void logoChecksCameraAndStartsScanner_permissionNameAsFarAsHiddenStringAllows() {
        BrowserActivity activity = startBrowser();

        activity.logoView.performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(1, request.requestCode);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
    }

    // No camera: opening it fails, so the toast shows and the scanner does not start.
    @Test
    @Config(shadows = NoCamera.class)
    public void logoWithoutCameraShowsToast() {
        BrowserActivity activity = startBrowser();

        activity.logoView.performClick();

        assertEquals(activity.getString(2131492908), ShadowToast.getTextOfLatestToast());
        // Drains every started intent and checks that none targets ScanActivity; intents without a
        // component pass.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertFalse(started.getComponent() != null
                    && ScanActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    // Surface -> camera and preview -> a frame with a QR code -> decoded -> MessageEvent 33221 -> browser loads it.
    // The vibration is skipped: `vibrate` stays false because onResume stops at its hidden service name.
    @Test
    public void cameraFrameWithCodeIsDecodedAndLoadedInBrowser() throws Exception {
        BrowserActivity browserActivity = startBrowser();
        ScanActivity activity = openScanner();

        createSurface(activity);
        Camera camera = CameraManager.camera;
        // The surface callback opened the camera and started the preview.
        assertTrue(shadowOf(camera).isPreviewing());
        // A 120-pixel code at (100, 60) falls inside the framing rectangle, unlike the corner code
        // in the next test.
        shadowOf(camera).invokePreviewCallback(frame(CODE_URL, 100, 60, 120));
        // The scanner finishes after handing the text on, so isFinishing marks the end of the
        // chain.
        waitFor(activity::isFinishing);

        assertEquals(CODE_URL, shadowOf(browserActivity.systemWebView).getLastLoadedUrl());
    }

    // Rule: the frame is rotated and cropped to the framing rectangle; a code outside it is not found, and a
    // failed frame asks the camera for the next one, which is decoded.
    @Test
    public void codeOutsideFramingRectIsNotFoundAndNextFrameIsRequested() throws Exception {
        BrowserActivity browserActivity = startBrowser();
        ScanActivity activity = openScanner();
        createSurface(activity);
        Camera camera = CameraManager.camera;
        // Captured now, so the check below can compare the preview callback's handler with it.
        DecodeThread worker = activity.previewHandler.worker;

        // An 80-pixel code at (0, 0) sits in the frame's corner.
        shadowOf(camera).invokePreviewCallback(frame("http://127.0.0.1:1/corner", 0, 0, 80));
        // After the failed decode the preview callback gets the worker's handler again; that is
        // the request for the next frame.
        waitFor(() -> CameraManager.instance.previewCallback.handler == worker.handler);
        assertFalse(activity.isFinishing());

        shadowOf(camera).invokePreviewCallback(frame(CODE_URL, 100, 60, 120));
        waitFor(activity::isFinishing);
        assertEquals(CODE_URL, shadowOf(browserActivity.systemWebView).getLastLoadedUrl());
    }

    // The overlay darkens the screen outside CameraManager's framing rectangle and draws its border.
    @Test
    public void overlayDrawsAroundFramingRect() {
        ScanActivity activity = openScanner();
        createSurface(activity);
        // Screen coordinates; the bitmap is screen-sized, so pixel positions line up with the
        // rectangle.
        Rect frame = CameraManager.instance.getFramingRect();
        Bitmap bitmap = Bitmap.createBitmap(CameraManager.instance.config.screenResolution.x,
                CameraManager.instance.config.screenResolution.y, Bitmap.Config.ARGB_8888);

        activity.overlayView.draw(new Canvas(bitmap));

        // Points halfway to each screen edge, at the rectangle's vertical centre, lie outside it
        // and carry the mask colour.
        assertEquals(0x60000000, bitmap.getPixel(frame.left / 2, frame.centerY()));
        assertEquals(0x60000000, bitmap.getPixel((frame.right + bitmap.getWidth()) / 2, frame.centerY()));
        // The pixel on the rectangle's left edge is the white border.
        assertEquals(Color.WHITE, bitmap.getPixel(frame.left, frame.centerY()));
        // Inside the rectangle, 20 pixels above its bottom, stays fully transparent (0).
        assertEquals(0, bitmap.getPixel(frame.centerX(), frame.bottom - 20));
    }

    // onPause stops the preview and the decode thread and releases the camera.
    @Test
    public void pauseStopsPreviewAndDecodeThreadAndReleasesCamera() throws Exception {
        ScanActivity activity = openScanner();
        createSurface(activity);
        Camera camera = CameraManager.camera;
        // Captured before pause, which clears previewHandler.
        DecodeThread worker = activity.previewHandler.worker;

        scan.pause();

        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(CameraManager.camera);
        assertNull(activity.previewHandler);
        // The two-second bound turns a stuck thread into a failed assertion instead of a hang.
        worker.join(2000);
        assertFalse(worker.isAlive());
    }

    // The flash button turns the torch on (its mode is a hidden string) and off again.
    @Test
    public void flashButtonTogglesTorch_onModeAsFarAsHiddenStringAllows() {
        ScanActivity activity = openScanner();
        createSurface(activity);

        activity.flashButton.performClick();
        assertTrue(activity.flashEnabled);
        // Only checks that the mode left "off"; the on value itself is not asserted.
        assertNotEquals("off", CameraManager.camera.getParameters().getFlashMode());

        activity.flashButton.performClick();
        assertFalse(activity.flashEnabled);
        assertEquals("off", CameraManager.camera.getParameters().getFlashMode());
    }

    // The view wired with mode 0 (the field pickButton) closes the scanner.
    @Test
    public void modeZeroButtonFinishesScanner() {
        ScanActivity activity = openScanner();

        activity.pickButton.performClick();

        assertTrue(activity.isFinishing());
    }

    // The mode-2 button (field closeButton) opens the chooser for request 100; the picked image's path
    // query uses hidden column and selection strings, so no path resolves: ReloadTask 14 finds no image and
    // WebHandler 102 toasts the failure, dismisses the progress dialog and finishes. As far as the hidden strings allow.
    @Test
    public void pickedImageGoesToReloadTaskAndFails_asFarAsHiddenColumnAllows() throws Exception {
        ScanActivity activity = openScanner();

        activity.closeButton.performClick();
        // The button starts an activity for a result rather than a plain activity.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        Intent picked = new Intent().setData(
                Uri.parse("content://com.android.providers.media.documents/document/image%3A7"));
        // Delivers the picked URI to onActivityResult under request code 100.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        // The progress dialog shows while the task runs in the background.
        assertTrue(activity.progressDialog.isShowing());
        waitFor(activity::isFinishing);

        // Stays null because no path resolved.
        assertNull(activity.selectedPath);
        assertFalse(activity.progressDialog.isShowing());
        assertNotNull(ShadowToast.getLatestToast());
    }

    // From ReloadTask 14 on (the path query before it stops at hidden strings): a PNG holding a QR code
    // is decoded on the executor, the text reaches the browser, and WebHandler 101 finishes the scanner.
    @Test
    public void reloadTaskDecodesPickedImageAndHandsTextOn() throws Exception {
        BrowserActivity browserActivity = startBrowser();
        ScanActivity activity = openScanner();
        // A 200x200 QR matrix, painted pixel by pixel in black and white onto a bitmap of the same
        // size.
        BitMatrix matrix = new QRCodeWriter().encode(CODE_URL, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                image.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File png = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set directly, so the task starts from a path without the URI query.
        activity.selectedPath = png.getPath();

        // get waits for the task on the executor, so decoding is done there. The steps that follow
        // on the main thread still need waitFor.
        AppUtils.getCachedHelper().submit(new ReloadTask(14, activity)).get();
        waitFor(activity::isFinishing);

        assertEquals(CODE_URL, shadowOf(browserActivity.systemWebView).getLastLoadedUrl());
    }
}
