/*
 * Wraps a finished task's completed message in a status 4 message that copies its id, counts and
 * etag but carries no error.
 */
package message;

/** Status 4: the transfer is done; TaskRunner finishes the task's tracker, then passes on the completed message. */
public final class BlockCompleteMessage extends StatusMessage {
    public final StatusMessage completed;

    public BlockCompleteMessage(StatusMessage completed) {
        super(completed.id, (byte) 4, completed.soFarBytes, completed.totalBytes, null, 0, false, completed.etag);
        this.completed = completed;
    }
}
