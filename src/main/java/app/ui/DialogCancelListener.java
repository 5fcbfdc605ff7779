/*
 * Runs when the dialog is cancelled by back or an outside touch, not on a plain dismiss, and hands
 * off to the activity's cancelFileCallbacks.
 */
package app.ui;

import android.content.DialogInterface;

import app.browser.BrowserActivity;

/** Cancelling the file-source dialog answers the page's file chooser with null. */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final BrowserActivity activity;

    public DialogCancelListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.cancelFileCallbacks();
    }
}
