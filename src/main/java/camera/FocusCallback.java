/*
 * Turns each finished autofocus into a delayed message to the handler that asked, with the success
 * flag as the message object.
 */
package camera;

import android.hardware.Camera;
import android.os.Handler;

/** Reports a finished autofocus as `message` to the handler, after a pause, so it asks to focus again. */
public final class FocusCallback implements Camera.AutoFocusCallback {
    public static final long FOCUS_INTERVAL_MS = 1500L;
    public Handler handler;
    public int message;

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(message, success), FOCUS_INTERVAL_MS);
            // The handler is cleared after one report, so each new focus request must set it again
            // or the next result is dropped.
            handler = null;
        }
    }
}
