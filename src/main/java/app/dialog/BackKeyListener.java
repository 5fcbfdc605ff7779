/*
 * Returns true only for the back key, so that key is swallowed and the dialog stays open, while
 * every other key passes on.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** Keeps a dialog that must be answered open: consumes the back key; kind tells the call sites apart. */
public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final int kind;

    public BackKeyListener(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Both the down and the up event of the back key are consumed.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
