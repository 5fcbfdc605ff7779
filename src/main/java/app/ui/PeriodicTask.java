/*
 * A self-rescheduling runnable: each run clears the clipboard and posts itself again 2000 ms
 * later. The loop stops at the first run that finds longPressAllowed true.
 */
package app.ui;

import android.os.Handler;

import app.browser.AppFlags;
import app.browser.BrowserActivity;

/** While long press is not allowed, clears the clipboard every two seconds. */
public final class PeriodicTask implements Runnable {
    public final BrowserActivity activity;
    public final Handler handler;
    public final int kind;

    public PeriodicTask(BrowserActivity activity, Handler handler, int kind) {
        this.activity = activity;
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!AppFlags.longPressAllowed) {
            activity.clearClipboard();
            // Reposting this same instance keeps a single chain, but starting it twice runs two
            // chains side by side.
            handler.postDelayed(this, 2000);
        }
    }
}
