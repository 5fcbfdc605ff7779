/*
 * A Runnable that loads a URL into the web view it came from. kind chooses both the view and the
 * way to reach the BrowserActivity through task.target.
 */
package app.callback;

import app.browser.BrowserActivity;
import app.task.ClickHandler;
import app.task.TaskRunnable;
import app.ui.DownloadStartListener;

/** Loads a URL that handleSpecialUrl found to be no download in the web view it came from: 10 the X5 view, 11 the system view. */
public final class PostedTask implements Runnable {
    public final int kind;
    public final TaskRunnable task;

    public PostedTask(int kind, TaskRunnable task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void run() {
        String url = (String) task.payload;
        // Kind 10 requires target to be a ClickHandler whose own target is the activity; any other
        // kind requires a DownloadStartListener.
        if (kind == 10) {
            BrowserActivity browser = (BrowserActivity) ((ClickHandler) task.target).target;
            browser.x5WebView.loadUrl(url);
        } else {
            BrowserActivity browser = ((DownloadStartListener) task.target).browser;
            browser.systemWebView.loadUrl(url);
        }
    }
}
