/*
 * Runs on its own looper thread and turns camera preview frames into barcode results. For each
 * decode message it rotates the luminance frame by 90 degrees and maps the on-screen framing
 * rectangle into preview coordinates, caching it on CameraManager the first time. It then crops to
 * that rectangle, binarizes it and runs the shared MultiFormatReader. The outcome goes to the
 * ScanActivity's previewHandler, either as decode_succeeded with the result and a greyscale bitmap
 * of the crop, or as decode_failed. A quit message stops this thread's looper.
 */
package app.capture;

import com.google.zxing.NotFoundException;

import com.google.zxing.common.HybridBinarizer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import java.util.Collections;
import java.util.Hashtable;

import app.R;
import app.browser.DecodeUtils;
import app.browser.core.scanner.activity.ScanActivity;
import camera.CameraConfig;
import camera.CameraManager;
import camera.PreviewLuminanceSource;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;

public final class DecodeHandler extends Handler {

    /**
     * Configured once with the hints in the constructor and reset after every frame in the finally
     * block, so one frame's state does not carry into the next.
     */
    public final MultiFormatReader reader;
    public final ScanActivity activity;

    public static String tag() {
        return "mjn0ayfw5fszefois2q";
    }

    public static void verify(String first, String second) {

    }

    /**
     * Base64-decodes with flag 0 (DEFAULT), splits the text on the separator and keeps the second
     * piece, then unescapes quotes and newlines and drops escaped carriage returns. Any exception
     * returns the input unchanged, for example bad Base64, or text with no separator, where split
     * yields one element and parts[1] throws.
     */
    public static String decodeText(String text) {
        String decoded;
        try {
            ViewConfiguration.getLongPressTimeout();
            byte[] bytes = Base64.decode(text, 0);
            VelocityTracker.obtain();
            decoded = new String(bytes);
            tag();
            verify("\u01da\u01da\u010b", "\u01da\u01da\u010b");
            // split takes a regular expression, but this separator has no metacharacters, so it
            // matches literally.
            String[] parts = decoded.split("\u01da\u01da\u010b");
            System.currentTimeMillis();
            decoded = parts[1];
        }
        catch(Exception e) {
            tag();
            return text;
        }

        Resources.getSystem();
        tag();
        verify("\\\'", "\\\'");
        tag();
        Collections.emptyList();
        // Turns each backslash-apostrophe pair into a plain apostrophe.
        decoded = decoded.replace("\\\'", "\'");
        Collections.emptySet();
        tag();
        tag();
        SystemClock.uptimeMillis();
        // Turns each two-character backslash-n sequence into a real line break.
        decoded = decoded.replace("\\n", "\n");
        ViewConfiguration.getPressedStateDuration();
        tag();
        verify("\\r", "\\r");
        tag();
        Resources.getSystem();
        // Removes each backslash-r pair outright rather than converting it.
        decoded = decoded.replace("\\r", "");
        VelocityTracker.obtain();
        tag();
        return decoded;
    }

    /**
     * The hints table comes from DecodeThread and sets the possible formats and the result point
     * callback.
     */
    public DecodeHandler(ScanActivity activity, Hashtable hints) {
        super();
        this.reader = new MultiFormatReader();
        this.reader.setHints(hints);
        this.activity = activity;
        DecodeHandler.tag();
    }

    @Override
    public final void handleMessage(Message message) {
        int what = message.what;
        // Only tx_quit and decode are handled; any other message is ignored.
        if(what == R.id.tx_quit) {
            // This handler is created on the decode thread, so myLooper() is that thread's looper,
            // and quitting it ends Looper.loop in DecodeThread.run.
            Looper.myLooper().quit();
            return;
        }
        else if(what != R.id.decode) {
            return;
        }

        // obj holds the luminance frame, arg1 its width and arg2 its height.
        byte[] data = (byte[])message.obj;
        int frameWidth = message.arg1;
        int frameHeight = message.arg2;
        MultiFormatReader multiFormatReader = this.reader;
        System.currentTimeMillis();
        // Rotate the preview frame by 90 degrees
        byte[] rotatedData = new byte[data.length];
        int y = 0;
        while(y < frameHeight) {
            int x;
            for(x = 0; x < frameWidth; ++x) {
                // Pixel (x, y) moves to row x, column frameHeight-1-y of a frame frameHeight wide.
                // Example with width 4 and height 2: (0,0) goes to index 0*2+2-0-1 = 1, and (3,1)
                // goes to 3*2+2-1-1 = 6. Only the first width*height bytes are written, and any
                // later bytes stay zero.
                rotatedData[x * frameHeight + frameHeight - y - 1] = data[y * frameWidth + x];
            }

            ++y;
        }

        CameraManager cameraManager = CameraManager.instance;
        Rect framingRect = cameraManager.framingRectInPreview;
        CameraConfig config = cameraManager.config;
        // The scaled rectangle is computed only while the cached field is null, and after that
        // every frame reuses it.
        if(framingRect == null) {
            // Scale the framing rectangle from screen to camera coordinates
            framingRect = cameraManager.getFramingRect();
            Rect rect = new Rect(framingRect);
            Point cameraResolution = config.cameraResolution;
            Point screenResolution = config.screenResolution;
            // Horizontal edges scale by camera y over screen x because the rotated frame is as
            // wide as the camera is tall. Example with screen 720x1280 and camera 1920x1080: left
            // 100 becomes 100*1080/720 = 150, and top 400 becomes 400*1920/1280 = 600. Integer
            // division truncates.
            rect.left = rect.left * cameraResolution.y / screenResolution.x;
            rect.right = rect.right * cameraResolution.y / screenResolution.x;
            rect.top = rect.top * cameraResolution.x / screenResolution.y;
            rect.bottom = rect.bottom * cameraResolution.x / screenResolution.y;
            cameraManager.framingRectInPreview = rect;
        }

        Rect previewRect = cameraManager.framingRectInPreview;
        int previewFormat = config.previewFormat;
        String previewFormatString = config.previewFormatString;
        PreviewLuminanceSource source;
        // 16 and 17 are Android's ImageFormat.NV16 and NV21. Any other format must match the
        // expected format string, or an IllegalArgumentException is thrown with the format number
        // and string appended.
        if(previewFormat != 16 && previewFormat != 17) {
            String key = "YmXEi8eax5rEi1pjTzV4SVhEdW1iRWczbDFkalF5TUhERHVtYkVnMkZqeElVPceax5rEi8eWYsSN";
            DecodeHandler.tag();
            DecodeHandler.verify(key, key);
            if(!DecodeUtils.decodeText(DecodeHandler.decodeText("YmXEi8eax5rEi1pjTzV4SVhEdW1iRWczbDFkalF5TUhERHVtYkVnMkZqeElVPceax5rEi8eWYsSN")).equals(previewFormatString)) {
                key = "ZMWrxI3HmseaxIt4YXZEdWNTSHc3cG14SU5WYm5OMWNIQnZjblJsWkNCd2FXTjBkWEpsSUdadmNtMWhkRG9ndzdwbXhJTmp4NWpFaHc9Pceax5rEi8eUx5TEjw==";
                DecodeHandler.tag();
                DecodeHandler.verify(key, key);
                throw new IllegalArgumentException(DecodeUtils.decodeText(DecodeHandler.decodeText("ZMWrxI3HmseaxIt4YXZEdWNTSHc3cG14SU5WYm5OMWNIQnZjblJsWkNCd2FXTjBkWEpsSUdadmNtMWhkRG9ndzdwbXhJTmp4NWpFaHc9Pceax5rEi8eUx5TEjw==")) + previewFormat + '/' + previewFormatString);
            }

            // Width and height are passed swapped because the data was rotated.
            source = new PreviewLuminanceSource(rotatedData, frameHeight, frameWidth, previewRect.left, previewRect.top, previewRect.width(), previewRect.height());
        }
        else {
            source = new PreviewLuminanceSource(rotatedData, frameHeight, frameWidth, previewRect.left, previewRect.top, previewRect.width(), previewRect.height());
        }

        // HybridBinarizer thresholds luminance into black and white using local blocks before the
        // reader scans the bitmap.
        HybridBinarizer binarizer = new HybridBinarizer(source);
        BinaryBitmap bitmap = new BinaryBitmap(binarizer);
        Result rawResult = null;
        try {
            // decodeWithState reuses the hints already set instead of reconfiguring the reader on
            // every frame.
            rawResult = multiFormatReader.decodeWithState(bitmap);
        }
        catch(NotFoundException e) {
            // Nothing found in this frame; reported as a failed decode below
        }
        finally {
            // Runs after both a success and a NotFoundException, so the reader is reset whichever
            // way the attempt ends.
            multiFormatReader.reset();
        }

        ScanActivity scanActivity = this.activity;
        if(rawResult != null) {
            // The result travels as the message object and the bitmap goes in the attached bundle.
            Message resultMessage = Message.obtain(scanActivity.previewHandler, R.id.decode_succeeded, rawResult);
            Bundle bundle = new Bundle();
            int width = source.width;
            int height = source.height;
            int[] pixels = new int[width * height];
            int top = source.top;
            int dataWidth = source.dataWidth;
            // Starts at the crop's top-left corner inside the full rotated frame, then advances by
            // dataWidth, the full row stride, after each cropped row.
            int inputOffset = top * dataWidth + source.left;
            // Render the cropped luminance data as an opaque greyscale bitmap
            int row = 0;
            while(row < height) {
                int outputOffset = row * width;
                int column;
                for(column = 0; column < width; ++column) {
                    // Masking with 0xff stops bytes of 128 or more from sign-extending.
                    // Multiplying by 65793 (0x010101) copies the value into red, green and blue,
                    // and the OR makes it opaque. Example: 0x80 becomes 0xFF808080.
                    pixels[outputOffset + column] = (source.yuvData[inputOffset + column] & 0xff) * 65793 | 0xff000000;
                }

                inputOffset += dataWidth;
                ++row;
            }

            Bitmap greyscaleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            greyscaleBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            DecodeHandler.tag();
            bundle.putParcelable(DecodeUtils.decodeText(DecodeHandler.decodeText("x5jun4jEj8eax5rEi3g1ckhuTVNKdzdwbXhJTmlZWEpqYjJSbFgySnBkRzFoY01PNlpzU0RaTWVZeElrPceax5rEi+6fiGLEkQ==")), greyscaleBitmap);
            resultMessage.setData(bundle);
            resultMessage.sendToTarget();
        }
        else {
            // A failed frame sends only the what code, with no result and no bitmap.
            Message.obtain(scanActivity.previewHandler, R.id.decode_failed).sendToTarget();
        }

        DecodeHandler.tag();
    }
}
