/*
 * Moves status hand-overs from download threads onto the main looper in batches, and owns the
 * small pool that runs the transfers. A caller first tries handleDirectly, and when it is off the
 * main thread it calls post, which queues the runner and schedules one delayed message 2. When
 * that message arrives, dispatchWaiting empties the queue and lets each runner dispatch in order.
 */
package download;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Brings TaskRunners to the main thread: each hand-over makes the runner dispatch one status.
 * On the main thread a runner is handled at once; from elsewhere it goes through the handler
 * (message 1), or, with a positive interval, waits in waitingQueue for the next batch (message 2).
 * The executor runs the transfers.
 */
public final class MessageStation {
    /**
     * At most three threads: the queue is unbounded, so extra downloads wait instead of growing
     * the pool, and idle threads, core ones included, end after 30 seconds.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    /** Milliseconds a batch of waiting runners is held before dispatch; 0 or less sends each at once. */
    public static int interval = 10;
    /** The download engine's one station. */
    public static final MessageStation instance = new MessageStation();
    public final LinkedBlockingQueue<TaskRunner> waitingQueue = new LinkedBlockingQueue<TaskRunner>();
    public final Object lock = new Object();
    public final Handler handler = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == 1) {
            ((TaskRunner) message.obj).dispatchNext();
        } else {
            dispatchWaiting();
        }
        return true;
    });

    static {
        executor.allowCoreThreadTimeOut(true);
    }

    public static boolean handleDirectly(TaskRunner runner) {
        // Returns false off the main thread, leaving the caller to use post instead.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        runner.dispatchNext();
        return true;
    }

    public void post(TaskRunner runner) {
        synchronized (lock) {
            waitingQueue.offer(runner);
            // Only one batch message is pending at a time, so any number of posts within the
            // interval share one dispatch.
            if (!handler.hasMessages(2)) {
                handler.sendEmptyMessageDelayed(2, interval);
            }
        }
    }

    private void dispatchWaiting() {
        ArrayList<TaskRunner> runners = new ArrayList<TaskRunner>();
        synchronized (lock) {
            // The queue is drained under the lock but the runners dispatch outside it, so posts
            // from download threads are not held up while they run.
            waitingQueue.drainTo(runners);
        }
        for (TaskRunner runner : runners) {
            runner.dispatchNext();
        }
    }
}
