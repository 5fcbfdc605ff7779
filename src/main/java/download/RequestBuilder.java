/*
 * Downloads one URL to a file on a pool thread and reports each step as a status message on the
 * task's TaskRunner. start() fills in the runner, registers the task with DownloadController and
 * queues the pending status before the transfer begins. run() then connects, streams the body into
 * a .temp file beside the target and renames it onto the target only once every byte has arrived.
 * The paused flag, set by cancelAll, and the tracker's counters are shared between the pool thread
 * and other threads.
 */
package download;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import app.task.ClickHandler;
import common.PathUtils;
import message.BlockCompleteMessage;
import message.StatusMessage;

/**
 * A download: where it is saved (path, or filename in the directory path when pathAsDirectory),
 * whether an existing file is replaced, how often progress is reported (interval, ms) and the speed
 * measured (model.options.delay, ms). start() runs the transfer on MessageStation.executor; its
 * statuses reach the listener through the task's TaskRunner.
 */
public final class RequestBuilder implements Runnable {
    /**
     * Shared by all tasks, so ids are unique within the process and start at 1.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public final String url;
    public String path;
    public boolean pathAsDirectory;
    public String filename;
    public boolean overwrite;
    public Object extra;
    /**
     * Minimum milliseconds between progress messages during the transfer; 0 sends one for every
     * buffer read.
     */
    public int interval;
    public final Model model = new Model();
    public ClickHandler listener;
    public volatile boolean started;
    /**
     * Set from another thread to stop the transfer; volatile so the download thread sees the
     * change.
     */
    public volatile boolean paused;
    public final TaskTracker tracker = new TaskTracker();
    public final MessageFactory messageFactory = new MessageFactory();
    public final TaskRunner runner = new TaskRunner();
    private final int id = nextId.getAndIncrement();
    /**
     * Null until the server has answered, so messages created before that carry no etag.
     */
    private String etag;

    public RequestBuilder(String url) {
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public void start() {
        started = true;
        if (!pathAsDirectory) {
            // With a full path, filename is its last part: /sdcard/a/b.zip gives b.zip.
            filename = new File(path).getName();
        }
        // The runner needs its queue, tracker and task before the first enqueue below.
        runner.queue = new LinkedBlockingQueue();
        runner.owner = tracker;
        runner.task = this;
        DownloadController.running.add(this);
        runner.enqueue(messageFactory.create(1, null));
        // The pending status is queued before the pool can run the transfer, so it is always the
        // first status the runner sees.
        MessageStation.executor.execute(this);
    }

    @Override
    public void run() {
        File target = new File(pathAsDirectory ? PathUtils.joinPath(path, filename) : path);
        // The temp file sits beside the target, so the final rename stays within one directory.
        File temp = new File(target.getPath() + ".temp");
        HttpURLConnection connection = null;
        try {
            // An existing file is kept and reported as completed at its current size without
            // contacting the server; the return still runs the finally block.
            if (!overwrite && target.exists()) {
                tracker.totalBytes = target.length();
                tracker.update(target.length());
                runner.enqueue(new BlockCompleteMessage(messageFactory.create(-3, null)));
                return;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // Any status other than 200, 206 included, ends in the error status.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            // -1 when the server sends no length; it is then filled in from the byte count at the
            // end.
            tracker.totalBytes = connection.getContentLengthLong();
            etag = connection.getHeaderField("ETag");
            tracker.speedMonitor.start(model.options.delay);
            runner.enqueue(messageFactory.create(2, null));
            // The target's parent directories are created so the temp file beside it can be
            // opened.
            target.getAbsoluteFile().getParentFile().mkdirs();
            long soFar = 0;
            long lastReport = SystemClock.uptimeMillis();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so the chunk just read is dropped once a pause is
                    // requested.
                    if (paused) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    soFar += count;
                    tracker.update(soFar);
                    long now = SystemClock.uptimeMillis();
                    // Example: with interval 500, reads at 200 and 600 ms after connecting send
                    // progress only at 600, and lastReport moves there.
                    if (now - lastReport >= interval) {
                        lastReport = now;
                        runner.enqueue(messageFactory.create(3, null));
                    }
                }
            }
            // A paused transfer leaves no partial file and ends with status -2 instead of
            // completing.
            if (paused) {
                temp.delete();
                runner.enqueue(messageFactory.create(-2, null));
                return;
            }
            // A body shorter than the announced length is an error, for example 900 of 1000 bytes;
            // a longer one passes.
            if (tracker.totalBytes >= 0 && soFar < tracker.totalBytes) {
                throw new IOException("body ended at " + soFar + " of " + tracker.totalBytes + " bytes: " + url);
            }
            if (tracker.totalBytes < 0) {
                tracker.totalBytes = soFar;
            }
            // The last progress covers every byte, with the speed over the whole transfer.
            tracker.speedMonitor.end(soFar);
            runner.enqueue(messageFactory.create(3, null));
            // The old target is deleted first because renameTo may not replace an existing file.
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("cannot move " + temp + " to " + target);
            }
            // Completion is wrapped so the runner finishes the tracker before it passes the
            // completed status on.
            runner.enqueue(new BlockCompleteMessage(messageFactory.create(-3, null)));
        } catch (Throwable e) {
            temp.delete();
            runner.enqueue(messageFactory.fromError(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Removal runs on every path, so cancelAll only reaches transfers still in progress.
            DownloadController.running.remove(this);
        }
    }

    /** Builds this task's status messages from its tracker. */
    public final class MessageFactory {
        /**
         * Counts are read from the tracker when the message is built, so each message is a
         * snapshot; retry count is always 0 and resuming false.
         */
        public StatusMessage create(int status, Throwable throwable) {
            return new StatusMessage(id, (byte) status, tracker.soFarBytes, tracker.totalBytes, throwable, 0, false, etag);
        }

        public StatusMessage fromError(Throwable throwable) {
            return create(-1, throwable);
        }
    }

    public static final class Model {
        public final Options options = new Options();
    }

    public static final class Options {
        /** Least milliseconds between speed updates. */
        public int delay = 1000;
    }
}
