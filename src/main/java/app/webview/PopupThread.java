/*
 * Sleeps three seconds on its own thread, then posts the dismiss to the main thread, because the
 * popup may only be changed from the UI thread.
 */
package app.webview;

import android.widget.PopupWindow;

import app.browser.AppFlags;

/** Dismisses the full-screen orientation popup on the main thread three seconds after it was shown. */
public final class PopupThread extends Thread {
    public final PopupWindow popup;

    public PopupThread(PopupWindow popup) {
        this.popup = popup;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
            // An interrupt skips the dismiss entirely, so the popup stays shown.
            return;
        }
        AppFlags.mainHandler.post(popup::dismiss);
    }
}
