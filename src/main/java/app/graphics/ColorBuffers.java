/*
 * Each thread gets its own array, which is null until that thread stores one.
 */
package app.graphics;

/** Per-thread scratch buffers for colour conversions (AppUtils.applyStatusBarColor's XYZ values). */
public final class ColorBuffers {
    public static final ThreadLocal<double[]> xyzBuffer = new ThreadLocal<>();
}
