/*
 * code is fixed at construction; url is filled in afterwards by whoever posts the event.
 */
package app.dialog;

/** An event posted on EventBus for BrowserActivity.message: 33221 loads url, 332341 applies the video orientation. */
public final class MessageEvent {
    public final int code;
    public String url;

    public MessageEvent(int code) {
        this.code = code;
    }
}
