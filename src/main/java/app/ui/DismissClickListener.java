package app.ui;

import android.content.DialogInterface;

/**
 * A dialog button that closes its dialog; kind tells the call sites apart. Kinds 6, 8 and 9 (activation
 * refused or declined) close the app too, as ExitDialogListener(false) does.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DismissClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // dismiss runs first. For kinds 6, 8 and 9, System.exit(0) then ends the process; for
        // every other kind only the dialog closes.
        if (kind == 6 || kind == 8 || kind == 9) {
            System.exit(0);
        }
    }
}
