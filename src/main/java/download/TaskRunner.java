/*
 * Delivers one download task's status messages to its listener in order. enqueue adds a message to
 * the queue and schedules this runner on MessageStation. dispatchNext later removes one message
 * and acts on its status code: a block-complete status re-enqueues the message it wraps, -3 opens
 * the stored file and shows a toast, and 3 refreshes the progress text. When AppConfig.isOver
 * reports a status as final, clearIfOver drops the task, so later enqueues are ignored. Calling
 * dispatchNext with no task throws an IllegalArgumentException naming the status and the queue
 * size.
 */
package download;

import android.content.res.Resources;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import app.R;
import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.dialog.AppUtils;
import app.task.ClickHandler;
import app.ui.ActionClickListener2;
import app.web.AppConfig;
import common.PathUtils;
import app.util.MimeTypes;
import message.BlockCompleteMessage;
import message.StatusMessage;
import task.ReloadTask;

public final class TaskRunner {

    /**
     * FIFO of StatusMessage objects, filled by enqueue and drained one at a time by dispatchNext.
     */
    public LinkedBlockingQueue queue;
    public TaskTracker owner;
    /**
     * Null after a final status, and while it is null enqueue discards messages.
     */
    public RequestBuilder task;

    public static void verify(String first, String second) {
    }

    /**
     * Base64-decodes the text, keeps the piece after the separator and unescapes it. Any
     * exception, such as a missing separator, returns the input unchanged.
     */
    public static String decodeText(String text) {
        String decoded;
        try {
            Thread.yield();
            byte[] bytes = Base64.decode(text, 0);
            Calendar.getInstance();
            decoded = new String(bytes);
            tag();
            String[] split = decoded.split("de\u0109");
            Calendar.getInstance();
            decoded = split[1];
        } catch (Exception e) {
            tag();
            return text;
        }
        Locale.getDefault();
        tag();
        Locale.getDefault();
        tag();
        System.nanoTime();
        decoded = decoded.replace("\\'", "'");
        SystemClock.uptimeMillis();
        tag();
        Resources.getSystem();
        tag();
        verify("\n", "\n");
        decoded = decoded.replace("\\n", "\n");
        Calendar.getInstance();
        tag();
        ViewConfiguration.getPressedStateDuration();
        tag();
        verify("", "");
        decoded = decoded.replace("\\r", "");
        ViewConfiguration.getLongPressTimeout();
        tag();
        return decoded;
    }

    public static String tag() {
        return "kglgbn6lw9a82";
    }

    public final void dispatchNext() {
        // Removes the head message. The queue must hold at least one message, because the result
        // is used straight away.
        StatusMessage take = (StatusMessage) queue.poll();
        byte i = take.getStatus();
        RequestBuilder currentTask = task;
        if (currentTask != null) {
            ClickHandler clickHandler = currentTask.listener;
            // Runs before dispatch, so a final status can clear the task field while this call
            // still finishes with its local copy.
            clearIfOver(i);
            if (clickHandler != null) {
                // Status 4 wraps the real message. The owner is finished and the inner message
                // goes back through enqueue. Any Throwable along the way is turned into an error
                // message by the task's factory and enqueued instead.
                if (i == 4) {
                    try {
                        StatusMessage completed = ((BlockCompleteMessage) take).completed;
                        owner.finish();
                        enqueue(completed);
                    } catch (Throwable e) {
                        StatusMessage error = currentTask.messageFactory.fromError(e);
                        owner.finish();
                        enqueue(error);
                    }
                } else {
                    ActionClickListener2 actionClickListener2 = (ActionClickListener2) clickHandler.target;
                    switch (i) {
                        // Opens the downloaded file and shows its path in a toast. The path is the
                        // directory joined with the filename when pathAsDirectory is set. It is
                        // null when the directory has no filename, and then no file is opened.
                        case -3: {
                            // Posts a ReloadTask with code 7 to the UI thread before the file is
                            // opened.
                            actionClickListener2.activity.runOnUiThread(new ReloadTask(7, clickHandler));
                            BrowserActivity activity = actionClickListener2.activity;
                            BrowserActivity context = activity.activity;
                            String path = currentTask.path;
                            boolean pathAsDirectory = currentTask.pathAsDirectory;
                            String filename = currentTask.filename;
                            String targetPath = null;
                            if (path != null) {
                                if (pathAsDirectory) {
                                    if (filename != null) {
                                        path = PathUtils.joinPath(path, filename);
                                    } else {
                                        path = null;
                                    }
                                }
                            } else {
                                path = null;
                            }
                            if (path != null) {
                                MimeTypes.openFile(context, new File(path));
                            }
                            String format = activity.getString(R.string.file_stored);
                            // Recomputes the path for the toast. When there is no usable path,
                            // targetPath stays null and String.format prints "null" in the
                            // message.
                            String taskPath = currentTask.path;
                            boolean taskPathAsDirectory = currentTask.pathAsDirectory;
                            String taskFilename = currentTask.filename;
                            if (taskPath != null) {
                                if (taskPathAsDirectory) {
                                    if (taskFilename != null) {
                                        targetPath = PathUtils.joinPath(taskPath, taskFilename);
                                    }
                                } else {
                                    targetPath = taskPath;
                                }
                            }
                            AppUtils.showToast(activity, String.format(format, targetPath));
                            break;
                        }
                        case -2:
                            take.getSoFarBytes();
                            take.getTotalBytes();
                            break;
                        case -1:
                            take.getThrowable();
                            break;
                        case 1:
                            take.getSoFarBytes();
                            take.getTotalBytes();
                            break;
                        case 2: {
                            take.isResuming();
                            take.getEtag();
                            take.getTotalBytes();
                            break;
                        }
                        case 3: {
                            // Progress update: the sizes, the percentage and the speed are
                            // formatted into the status text.
                            TaskTracker tracker = currentTask.tracker;
                            int soFar = take.getSoFarBytes();
                            long totalBytes = tracker.totalBytes;
                            int total;
                            // Clamps totals above Integer.MAX_VALUE, so sizes over about 2 GiB
                            // display and compute as that maximum.
                            if (totalBytes > Integer.MAX_VALUE) {
                                total = Integer.MAX_VALUE;
                            } else {
                                total = (int) totalBytes;
                            }
                            long soFarLong = soFar;
                            String soFarText = AppUtils.formatSize(soFarLong);
                            tag();
                            verify("/", "/");
                            long totalLong = total;
                            String sizes = soFarText + "/" + AppUtils.formatSize(totalLong);
                            String percent;
                            if (total > 0) {
                                tag();
                                String pattern = DecodeUtils.decodeText(decodeText("x5jun4jEiWRlxIlaY2VjeEpQRHVtYkVneU11TURERHVtYkVnKzZmaUdiRWt3PT1kZcSJx5ZhxIs="));
                                // Computed in long so soFar*100 cannot overflow. Example: 500 of
                                // 2000 bytes gives 500*100/2000 = 25, which is formatted with the
                                // pattern and followed by "%".
                                String formatted = new DecimalFormat(pattern).format(soFarLong * 100L / totalLong);
                                tag();
                                verify("%", "%");
                                percent = formatted + "%";
                            } else {
                                tag();
                                // A total of zero or less, meaning an unknown size, uses this
                                // fixed text instead of a percentage.
                                percent = DecodeUtils.decodeText(decodeText("x5pmxItkZcSJeDVyRHZNU1Z3N3BteElNd0xqQXdKY082WnNTRHg1ekhtTVNCZGXEiWXDucSN"));
                            }
                            TextView view = actionClickListener2.activity.statusText;
                            String filename = currentTask.filename;
                            tag();
                            verify("\n", "\n");
                            // The monitor's speed is multiplied by 1024 before formatting, so it
                            // is treated as a count of 1024-byte units. The first line of the text
                            // is the filename.
                            view.setText(filename + "\n" + String.format(actionClickListener2.activity.getString(R.string.percent_format), sizes, percent,
                                    AppUtils.formatSize(tracker.speedMonitor.speed * 1024L)));
                            break;
                        }
                        case 5:
                            take.getThrowable();
                            take.getRetryCount();
                            take.getSoFarBytes();
                            break;
                        default:
                            break;
                    }
                }
            }
            tag();
            return;
        }
        // Reached only when no task is set. The exception text combines a prefix, the status and
        // the queue size, closed by "]".
        int size = queue.size();
        tag();
        verify("ZseUxI1kZcSJeDVabXhJUER1bWJFZzJOaGJsd25kQ0JvWVc1a2IzWmxjaUIwYUdVZ2JXVnpjMkZuWlN3Z2JtOGdiV0Z6ZEdWeUlIUnZJSEpsWTJWcGRtVWdkR2hwY3lCdFpYTnpZV2RsS0hOMFlYUjFjMXZEdW1iRWc4ZWN3N3pFZ3c9PWRlxInun4jHlsSP",
                "ZseUxI1kZcSJeDVabXhJUER1bWJFZzJOaGJsd25kQ0JvWVc1a2IzWmxjaUIwYUdVZ2JXVnpjMkZuWlN3Z2JtOGdiV0Z6ZEdWeUlIUnZJSEpsWTJWcGRtVWdkR2hwY3lCdFpYTnpZV2RsS0hOMFlYUjFjMXZEdW1iRWc4ZWN3N3pFZ3c9PWRlxInun4jHlsSP");
        String prefix = DecodeUtils.decodeText(decodeText("ZseUxI1kZcSJeDVabXhJUER1bWJFZzJOaGJsd25kQ0JvWVc1a2IzWmxjaUIwYUdVZ2JXVnpjMkZuWlN3Z2JtOGdiV0Z6ZEdWeUlIUnZJSEpsWTJWcGRtVWdkR2hwY3lCdFpYTnpZV2RsS0hOMFlYUjFjMXZEdW1iRWc4ZWN3N3pFZ3c9PWRlxInun4jHlsSP"));
        StringBuilder append = new StringBuilder(prefix).append(i);
        tag();
        ViewConfiguration.getLongPressTimeout();
        StringBuilder append2 = append.append(DecodeUtils.decodeText(decodeText("7p+Iw7zEj2RlxIl4NXhqeElYRHVtYkVnMTBwSUhOcGVtVmJ3N3BteElQRnEyUEVoUT09ZGXEiWTun4jEkQ==")))
                .append(size);
        tag();
        verify("]", "]");
        String text = append2.append("]").toString();
        throw new IllegalArgumentException(text);
    }

    /**
     * When the status is final and messages remain queued, logs the runner, the head message's id,
     * the queue size and the head's status, then drops the task.
     */
    public final void clearIfOver(int status) {
        if (AppConfig.isOver(status)) {
            if (!queue.isEmpty()) {
                StatusMessage peek = (StatusMessage) queue.peek();
                Object[] objArr = {this, peek.id, queue.size(), peek.getStatus()};
                tag();
                Calendar.getInstance();
                AppConfig.log(this, DecodeUtils.decodeText(decodeText("ZceaxJFkZcSJWmNlYXhJZkR1bWJFZzNSb1pTQnRaWE56Wlc1blpYSmJKWE5kS0hkcGRHZ2dhV1JiSldSZEtTQm9ZWE1nWVd4eVpXRmtlU0JoWTJOdmJYQnNhWE5vWldRZ1lXeHNJR2hwY3lCcWIySXNJR0oxZENCMGFHVnlaU0J6ZEdsc2JDQmhjbVVnYzI5dFpTQnRaWE56WVdkbGN5QnBiaUJ3WVhKalpXd2djWFZsZFdWYkpXUmRJSEYxWlhWbExYUnZjQzF6ZEdGMGRYTmJKV1JkdzdwbXhJUER1V0xFaHc9PWRlxIliZsST")),
                        objArr);
            }
            task = null;
        }
        tag();
    }

    public final void enqueue(StatusMessage message) {
        RequestBuilder currentTask = task;
        // With no task the message is discarded silently.
        if (currentTask == null) {
            tag();
            return;
        }
        if (currentTask.listener == null) {
            // With no listener nothing is queued, and the message only decides whether the task
            // should be cleared.
            clearIfOver(message.getStatus());
        } else {
            queue.offer(message);
            MessageStation station = MessageStation.instance;
            // Scheduling continues below only when handleDirectly(this) returns false.
            if (!MessageStation.handleDirectly(this)) {
                // With no interval, runners left waiting are flushed to the handler as what=1
                // messages ahead of this one. The emptiness check repeats under the lock because
                // the list can change between the first check and acquiring the lock.
                if (MessageStation.interval <= 0 && !station.waitingQueue.isEmpty()) {
                    synchronized (station.lock) {
                        if (!station.waitingQueue.isEmpty()) {
                            for (TaskRunner runner : station.waitingQueue) {
                                Handler handler = station.handler;
                                handler.sendMessage(handler.obtainMessage(1, runner));
                            }
                        }
                        station.waitingQueue.clear();
                    }
                }
                // A positive interval hands this runner to station.post; otherwise a what=1
                // message for it is sent at once.
                if (MessageStation.interval > 0) {
                    station.post(this);
                } else {
                    Handler handler = station.handler;
                    handler.sendMessage(handler.obtainMessage(1, this));
                }
            }
        }
        tag();
    }

    @Override
    public final String toString() {
        RequestBuilder currentTask = task;
        int id;
        if (currentTask == null) {
            id = -1;
        } else {
            // The id prefix is -1 without a task, giving text such as "-1:download.TaskRunner@…".
            id = currentTask.getId();
        }
        String text = super.toString();
        tag();
        Runtime.getRuntime();
        String result = id + ":" + text;
        tag();
        return result;
    }
}
