/*
 * One class that serves several small roles told apart by kind. As an X5 download listener it does
 * no work on the calling thread: it queues a TaskRunnable of kind 2 carrying the URL on the shared
 * background executor.
 */
package app.task;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.dialog.AppUtils;

/**
 * Small handlers by kind. 23: the background executor (AppUtils.getCachedHelper); 17: the X5
 * download listener, which hands the URL to TaskRunnable kind 2 (target: the BrowserActivity); 16:
 * a download's listener (target: the ActionClickListener2 that started it; TaskRunner reports to
 * it); 18 and 19: the app-permission result for the system and X5 chrome clients (target).
 */
public final class ClickHandler implements com.tencent.smtt.sdk.DownloadListener {
    public final int kind;
    public final Object target;
    public final ExecutorService executor;

    public ClickHandler(int kind) {
        this(kind, null);
    }

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        // Only kind 23 owns a cached thread pool; calling execute or submit on any other kind
        // throws NullPointerException.
        this.executor = kind == 23 ? Executors.newCachedThreadPool() : null;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Only the URL is passed on; the user agent, disposition, MIME type and length are dropped
        // here.
        AppUtils.getCachedHelper().execute(new TaskRunnable(this, 2, url));
    }

    /** The app's own permission for a page's request; the page request is granted only once the app holds it. */
    public void onResult(boolean granted) {
        // Only logs the outcome, tagged with the target's class name, so target must be set for
        // this call.
        Log.i(target.getClass().getSimpleName(), "app permission for the page request granted: " + granted);
    }
}
