/*
 * Adds each candidate point zxing reports while decoding to the overlay's point list, one add per
 * call.
 */
package viewfinder;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import app.scanner.view.ScanOverlayView;

/** Hands the points zxing finds while decoding to the scan overlay, which draws them. */
public final class FrameSource implements ResultPointCallback {
    public final ScanOverlayView overlay;

    public FrameSource(ScanOverlayView overlay) {
        this.overlay = overlay;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        overlay.points.add(point);
    }
}
