/*
 * initFromCameraParameters must be called first: it reads the preview format, measures the display
 * and picks a supported preview size. setDesiredCameraParameters then applies that size and a
 * 90-degree display rotation. Called earlier, it throws NullPointerException because
 * cameraResolution is still null.
 */
package camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.WindowManager;

import java.util.List;

/** Reads the camera's preview format and picks the preview size nearest the (portrait) screen. */
public final class CameraConfig {
    public final Context context;
    public Point screenResolution;
    public Point cameraResolution;
    public int previewFormat;
    public String previewFormatString;

    public CameraConfig(Context context) {
        this.context = context;
    }

    public void initFromCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        previewFormat = parameters.getPreviewFormat();
        previewFormatString = parameters.get("preview-format");
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenResolution = new Point();
        // getSize reports the usable display area, which can be smaller than the physical panel
        // when system bars take space.
        manager.getDefaultDisplay().getSize(screenResolution);
        cameraResolution = findPreviewSize(parameters, screenResolution);
    }

    // The preview runs rotated by 90 degrees, so the camera's long side matches the screen's height.
    public void setDesiredCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        camera.setParameters(parameters);
        // This rotates only the drawn preview; the frames the camera delivers stay in landscape
        // orientation.
        camera.setDisplayOrientation(90);
    }

    // The supported size closest to the screen with its sides swapped (the camera is landscape).
    public static Point findPreviewSize(Camera.Parameters parameters, Point screen) {
        // Width takes the longer side to match the camera's landscape sizes, so a 1080x2340 screen
        // asks for 2340x1080.
        int wantedWidth = Math.max(screen.x, screen.y);
        int wantedHeight = Math.min(screen.x, screen.y);
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // Starts from the current preview size, which is returned unchanged when the camera lists
        // no sizes.
        Camera.Size best = parameters.getPreviewSize();
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // The distance is the sum of both side differences. Against 2340x1080, 1920x1080
                // scores 420 and 2560x1440 scores 580, so 1920x1080 wins; on a tie, the earlier
                // size stays.
                int diff = Math.abs(size.width - wantedWidth) + Math.abs(size.height - wantedHeight);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return new Point(best.width, best.height);
    }
}
