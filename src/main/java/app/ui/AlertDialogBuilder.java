/*
 * A mutable holder of dialog texts and listeners: set the fields, then call show, which copies
 * them into a fresh AlertDialog.Builder on each call.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Fills an AlertDialog from its fields and shows it. */
public final class AlertDialogBuilder {
    public final Context context;
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public CharSequence negativeText;
    public DialogInterface.OnClickListener negativeListener;

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialog show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message);
        // A button appears only when its text is set. A listener without text is ignored, and a
        // button with a null listener just closes the dialog.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        // Must be called on the UI thread; the returned dialog is already showing.
        return builder.show();
    }
}
