/*
 * Opens the device camera once, shows its preview on a surface and sets its parameters through
 * CameraConfig, then works out the square of the screen where codes are looked for. The camera is
 * a static field, so every instance shares it: openCamera does nothing while it is set, and
 * getFramingRect returns null until it is. The preview and focus callbacks are built here on the
 * same config, so a frame is reported with the camera resolution that config holds.
 */
package camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;

import java.io.IOException;

/** Opens and configures the scanner's camera and holds its preview state and framing rectangle. */
public final class CameraManager {
    /**
     * Upper bound in pixels on the framing square's side, whatever the screen size.
     */
    public static final int MAX_FRAME_SIZE = 720;

    public static CameraManager instance;
    public static Camera camera;

    public final Context context;
    public final CameraConfig config;
    // One-shot preview callbacks exist after Cupcake (API 3); they avoid queuing frames while decoding.
    public final boolean oneShotPreview;
    public final PreviewCallback previewCallback;
    public final FocusCallback focusCallback;
    public boolean initialized;
    public boolean previewing;
    public Rect framingRect;
    public Rect framingRectInPreview;

    public CameraManager(Context context) {
        this.context = context;
        this.config = new CameraConfig(context);
        this.oneShotPreview = Build.VERSION.SDK_INT > 3;
        this.previewCallback = new PreviewCallback(config, oneShotPreview);
        this.focusCallback = new FocusCallback();
    }

    // Opens the camera if needed, shows its preview on the surface and applies the preview size.
    public void openCamera(SurfaceHolder holder) throws IOException {
        // Opening is skipped while a camera is held, so a second call neither reopens it nor
        // attaches the preview to another surface.
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            camera.setPreviewDisplay(holder);
            // The camera's parameters are read into the config once per manager, while the desired
            // parameters are applied on every open.
            if (!initialized) {
                initialized = true;
                config.initFromCameraParameters(camera);
            }
            config.setDesiredCameraParameters(camera);
        }
    }

    // A centred square of three quarters of the screen's short side, in screen pixels; null before the camera is set up.
    public Rect getFramingRect() {
        Point screen = config.screenResolution;
        // Computed once and cached, so a later change of screen resolution does not move it.
        if (framingRect == null) {
            if (camera == null) {
                return null;
            }
            // Example: a 1080 x 1920 screen gives 1080 * 3 / 4 = 810, capped to 720; left = (1080
            // - 720) / 2 = 180 and top = (1920 - 720) / 2 = 600, so the rect is (180, 600, 900,
            // 1320).
            int size = Math.min(screen.x, screen.y) * 3 / 4;
            size = Math.min(MAX_FRAME_SIZE, size);
            int left = (screen.x - size) / 2;
            int top = (screen.y - size) / 2;
            framingRect = new Rect(left, top, left + size, top + size);
        }
        return framingRect;
    }
}
