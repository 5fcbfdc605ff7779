package app.toast;

import android.content.Context;
import android.widget.Toast;

/** Shows a toast; posted to the UI thread by AppUtils.showToastOnUiThread. */
public final class ErrorToastTask implements Runnable {
    public final Context context;
    public final String message;
    public final int duration;

    public ErrorToastTask(Context context, String message, int duration) {
        this.context = context;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public void run() {
        Toast.makeText(context, message, duration).show();
    }
}
