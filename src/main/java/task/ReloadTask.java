/*
 * Runs one of several follow-up jobs chosen by kind: re-enabling the download buttons, ending a
 * pull-to-refresh, or decoding a barcode from a stored picture. Each case casts owner to the type
 * its kind expects, so an owner of another type fails with ClassCastException, and an unknown kind
 * does nothing.
 */
package task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.greenrobot.eventbus.EventBus;

import app.browser.BrowserActivity;
import app.browser.core.scanner.activity.ScanActivity;
import app.dialog.MessageEvent;
import app.task.ClickHandler;
import app.ui.ActionClickListener2;
import app.ui.PullRefreshHandler;

/**
 * Work posted after another step: 7 after a download completes, 8 and 9 end the pull-to-refresh of
 * the page the PullRefreshHandler reloaded, 14 decodes a barcode from the image ScanActivity picked.
 */
public final class ReloadTask implements Runnable {
    public final int kind;
    public final Object owner;

    public ReloadTask(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7: {
                // The download is over: start can be pressed again, stop no longer.
                BrowserActivity browser = ((ActionClickListener2) ((ClickHandler) owner).target).activity;
                browser.startButton.setEnabled(true);
                browser.stopButton.setEnabled(false);
                break;
            }
            case 8:
            case 9:
                ((PullRefreshHandler) owner).frame.refreshComplete();
                break;
            case 14: {
                // Runs on the executor: decodes the picked image and reports to the scanner's WebHandler.
                ScanActivity scan = (ScanActivity) owner;
                // decodeFile returns null for a missing or unreadable image, which is then
                // reported as a failure.
                Bitmap image = BitmapFactory.decodeFile(scan.selectedPath);
                String text = null;
                if (image != null) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    // Pixels are copied as ARGB ints, one per pixel and row by row, the layout
                    // RGBLuminanceSource reads.
                    int[] pixels = new int[width * height];
                    image.getPixels(pixels, 0, width, 0, 0, width, height);
                    try {
                        // HybridBinarizer turns the luminance into black and white before
                        // MultiFormatReader tries its formats; NotFoundException is the only
                        // checked exception decode throws.
                        text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                                new RGBLuminanceSource(width, height, pixels)))).getText();
                    } catch (NotFoundException e) {
                        // no code in the image: reported as a failure below
                    }
                }
                // Failure sends message 102 to the scanner's callbackHelper with no payload.
                if (text == null) {
                    Message.obtain(scan.callbackHelper, 102).sendToTarget();
                } else {
                    // On success the text is first posted on the EventBus as the event's url, then
                    // sent as message 101 with the text as payload.
                    MessageEvent event = new MessageEvent(33221);
                    event.url = text;
                    EventBus.getDefault().post(event);
                    Message.obtain(scan.callbackHelper, 101, text).sendToTarget();
                }
                break;
            }
            default:
                break;
        }
    }
}
