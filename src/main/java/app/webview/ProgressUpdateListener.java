/*
 * Runs on every animator frame: the animated value is stored as progress, which the end listeners
 * later compare with 100, and is drawn on the bar.
 */
package app.webview;

import android.animation.ValueAnimator;

/** Progress animator step: kind 0 moves WebViewSetup's bar, kind 1 WebViewHelper's, and records the value as `progress`. */
public final class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object owner;

    public ProgressUpdateListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Integer values, as ofInt does; a float animator makes this
        // cast throw ClassCastException.
        int value = (Integer) animation.getAnimatedValue();
        if (kind == 0) {
            WebViewSetup setup = (WebViewSetup) owner;
            setup.progress = value;
            setup.progressBar.setProgress(value);
        } else {
            WebViewHelper helper = (WebViewHelper) owner;
            helper.progress = value;
            helper.progressBar.setProgress(value);
        }
    }
}
