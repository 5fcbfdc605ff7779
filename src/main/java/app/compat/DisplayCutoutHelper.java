/*
 * Sets short-edges cutout mode on the given attributes, which take effect only once applied to a
 * window.
 */
package app.compat;

import android.view.WindowManager;

/** Lets a full-screen window extend into the display cutout (API 28+). */
public final class DisplayCutoutHelper {
    public static void applyCutoutMode(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
