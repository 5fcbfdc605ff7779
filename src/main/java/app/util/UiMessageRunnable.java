/*
 * Carries a toast's context, text and duration so the toast is built later on the thread that runs
 * this. That thread needs a looper, which is normally the UI thread.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

/** Shows a toast; posted to the UI thread (runOnUiThread or the main handler). */
public final class UiMessageRunnable implements Runnable {
    public final Context context;
    public final String message;
    public final int duration;

    public UiMessageRunnable(Context context, String message, int duration) {
        this.context = context;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public void run() {
        Toast.makeText(context, message, duration).show();
    }
}
