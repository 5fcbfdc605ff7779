/*
 * A dialog button that always dismisses, then ends the whole process with System.exit(0) when
 * cancelable is false.
 */
package app.dialog;

import android.content.DialogInterface;

/** The notice dialog's other button: closes the dialog, and the app too when the notice may not be dismissed. */
public final class ExitDialogListener implements DialogInterface.OnClickListener {
    public final boolean cancelable;

    public ExitDialogListener(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // With cancelable false, the notice may not be refused, so refusing it closes the app
        // instead.
        if (!cancelable) {
            System.exit(0);
        }
    }
}
