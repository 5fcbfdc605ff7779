/*
 * Reads the progress value that ProgressUpdateListener kind 0 records. The bar is hidden only when
 * the last step reached exactly 100, so an animation cancelled earlier leaves it visible.
 */
package app.webview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** End of WebViewSetup's progress animation: once the bar has reached 100 it is hidden. */
public final class ProgressAnimatorListener extends AnimatorListenerAdapter {
    public final int kind;
    public final WebViewSetup setup;

    public ProgressAnimatorListener(int kind, WebViewSetup setup) {
        this.kind = kind;
        this.setup = setup;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (setup.progress == 100) {
            setup.progressBar.setVisibility(View.GONE);
        }
    }
}
