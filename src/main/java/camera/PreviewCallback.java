/*
 * Delivers a single preview frame, with the camera resolution from the shared config, to the
 * handler that requested it.
 */
package camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

/** Sends one preview frame (bytes, width, height) as `message` to the handler that asked for it. */
public final class PreviewCallback implements Camera.PreviewCallback {
    public final CameraConfig config;
    public final boolean oneShot;
    public Handler handler;
    public int message;

    public PreviewCallback(CameraConfig config, boolean oneShot) {
        this.config = config;
        this.oneShot = oneShot;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = config.cameraResolution;
        // Without one-shot support the callback stays registered, so it is removed here after the
        // first frame to stop the stream of frames.
        if (!oneShot) {
            camera.setPreviewCallback(null);
        }
        if (handler != null) {
            handler.obtainMessage(message, cameraResolution.x, cameraResolution.y, data).sendToTarget();
            // Clearing the handler means later frames are dropped until a caller sets a handler
            // again.
            handler = null;
        }
    }
}
