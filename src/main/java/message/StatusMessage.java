/*
 * An immutable snapshot of a download at one moment: its id, status code, byte counts, any error,
 * retry data and the server's etag, each with a getter.
 */
package message;

/**
 * One status of a download task as the engine reports it to the task's TaskRunner: 1 pending,
 * 2 connected, 3 progress, 4 block-complete (BlockCompleteMessage), 5 retry, -1 error, -2 paused,
 * -3 completed.
 */
public class StatusMessage {
    public final int id;
    /**
     * Stored as a byte; the codes in use, from -3 to 5, all fit.
     */
    public final byte status;
    public final long soFarBytes;
    /**
     * Copied from the tracker, where -1 means the length is not known.
     */
    public final long totalBytes;
    public final Throwable throwable;
    public final int retryCount;
    public final boolean resuming;
    public final String etag;

    public StatusMessage(int id, byte status, long soFarBytes, long totalBytes, Throwable throwable,
                         int retryCount, boolean resuming, String etag) {
        this.id = id;
        this.status = status;
        this.soFarBytes = soFarBytes;
        this.totalBytes = totalBytes;
        this.throwable = throwable;
        this.retryCount = retryCount;
        this.resuming = resuming;
        this.etag = etag;
    }

    public byte getStatus() {
        return status;
    }

    /** Clamped to Integer.MAX_VALUE, as the total is where it is shown. */
    public int getSoFarBytes() {
        // Example: 3,000,000,000 bytes read come back as 2147483647, while counts up to that value
        // are returned unchanged.
        return (int) Math.min(soFarBytes, Integer.MAX_VALUE);
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isResuming() {
        return resuming;
    }

    public String getEtag() {
        return etag;
    }
}
