package app.ui;

import app.R;

/**
 * The scan overlay's styleable: its attrs in the index order ScanOverlayView reads them (corner,
 * frame, label text, label colour, label size, laser line, mask, result, result point). The names
 * are in alphabetical order and declared in that order, so their ids ascend as the platform expects.
 */
public final class OverlayStyleable {
    public static final int[] attrs = {
            R.attr.corner_color, R.attr.frame_color, R.attr.label_text, R.attr.label_text_color,
            R.attr.label_text_size, R.attr.laser_color, R.attr.mask_color, R.attr.result_color,
            R.attr.result_point_color
    };
}
