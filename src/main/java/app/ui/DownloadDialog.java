/*
 * An AlertDialog whose content lives in public fields set before show. On each call, show copies
 * those fields onto the dialog and then sizes its window.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/** The download-confirm dialog: title, message and two buttons, sized by width and height when shown. */
public final class DownloadDialog extends AlertDialog {
    public int width;
    public int height;
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveText;
    public CharSequence negativeText;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;
    public Activity activity;

    public DownloadDialog(Context context, int themeId) {
        super(context, themeId);
    }

    /**
     * A plain toast that does not touch the dialog's fields; call it on the UI thread.
     */
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void show() {
        setOwnerActivity(activity);
        setTitle(title);
        setMessage(message);
        setButton(BUTTON_POSITIVE, positiveText, positiveListener);
        setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
        super.show();
        // The size is applied after super.show, once the window has been set up. width and height
        // are pixels or a LayoutParams constant such as MATCH_PARENT.
        getWindow().setLayout(width, height);
    }
}
