/*
 * Checks the progress that ProgressUpdateListener kind 1 stores on the helper. An end caused by
 * cancelling before 100 keeps the bar on screen.
 */
package app.webview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** End of WebViewHelper's (X5) progress animation: once the bar has reached 100 it is hidden. */
public final class ProgressEndListener extends AnimatorListenerAdapter {
    public final int kind;
    public final WebViewHelper helper;

    public ProgressEndListener(int kind, WebViewHelper helper) {
        this.kind = kind;
        this.helper = helper;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (helper.progress == 100) {
            helper.progressBar.setVisibility(View.GONE);
        }
    }
}
