/*
 * Returning false reports every touch as unhandled, so the view's own handling still runs; kind is
 * only stored.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

/** A touch listener that leaves every touch to the view. */
public final class NoopTouchListener implements View.OnTouchListener {
    public final int kind;

    public NoopTouchListener(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }
}
