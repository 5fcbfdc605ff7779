/*
 * Holds one download's byte counts, written by the transfer thread and read when messages are
 * built, and measures its speed in KB/s: over short windows while bytes arrive, and as an average
 * over the whole run at the end.
 */
package download;

import android.os.SystemClock;

/** A download's byte counts and speed; finish() closes the speed measure once the transfer is done. */
public final class TaskTracker {
    public volatile long soFarBytes;
    /**
     * -1 means the length is not known yet.
     */
    public volatile long totalBytes = -1;
    public final SpeedMonitor speedMonitor = new SpeedMonitor();

    public void update(long soFar) {
        soFarBytes = soFar;
        speedMonitor.update(soFar);
    }

    /** The speed becomes the average over the whole transfer. */
    public void finish() {
        speedMonitor.end(soFarBytes);
    }

    /** The transfer speed in KB/s, updated at most every minInterval milliseconds. */
    public static final class SpeedMonitor {
        public volatile long speed;
        public int minInterval = 1000;
        private long startTime;
        private long lastTime;
        private long lastBytes;

        public void start(int minInterval) {
            this.minInterval = minInterval;
            startTime = lastTime = SystemClock.uptimeMillis();
            lastBytes = 0;
        }

        public void update(long soFar) {
            long now = SystemClock.uptimeMillis();
            // Calls within minInterval of the last sample keep the previous speed.
            if (now - lastTime >= minInterval) {
                // Speed over the last window: 512000 new bytes in 1000 ms give 512000 * 1000 /
                // 1024 / 1000 = 500 KB/s, with each integer division rounding down.
                speed = (soFar - lastBytes) * 1000 / 1024 / (now - lastTime);
                lastTime = now;
                lastBytes = soFar;
            }
        }

        public void end(long soFar) {
            // At least 1 ms, so an instant transfer does not divide by zero; 2048000 bytes in 4000
            // ms give 500 KB/s.
            long time = Math.max(1, SystemClock.uptimeMillis() - startTime);
            speed = soFar * 1000 / 1024 / time;
        }
    }
}
