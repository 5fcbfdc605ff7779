/*
 * Gives a touched view input focus on press and on release when it lacks focus, and always returns
 * false so the view still handles the touch.
 */
package ui;

import android.view.MotionEvent;
import android.view.View;

/** Web view touch listener (mode 1 system WebView, mode 2 X5 view): a touch gives the view focus so page inputs get the keyboard; the touch itself goes on to the view. */
public final class ModeTouchListener implements View.OnTouchListener {
    public final int mode;

    public ModeTouchListener(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Moves and other actions, and a view that already has focus, are left alone.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !v.hasFocus()) {
            v.requestFocus();
        }
        return false;
    }
}
