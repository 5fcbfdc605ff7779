/*
 * Returning true marks every long click as handled, so no default long-press action follows; kind
 * is only stored.
 */
package app.ui;

import android.view.View;

/** Consumes long presses on the web view, so the page's own long-press menu never opens. */
public final class ClickBlocker implements View.OnLongClickListener {
    public final int kind;

    public ClickBlocker(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean onLongClick(View view) {
        return true;
    }
}
