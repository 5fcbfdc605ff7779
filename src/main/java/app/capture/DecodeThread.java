/*
 * Hosts the looper that DecodeHandler runs on. The constructor builds the decode hints from the
 * 1D, QR and Data Matrix format lists and the result point callback. run() prepares a looper,
 * creates the handler on it, releases the ready latch, and then loops until the handler quits it
 * on tx_quit. The handler is assigned on the new thread, so callers must wait on ready before
 * using it.
 */
package app.capture;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.ViewConfiguration;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.browser.core.scanner.activity.ScanActivity;
import com.google.zxing.DecodeHintType;

public final class DecodeThread extends Thread {

    public final ScanActivity activity;
    /**
     * Holds two entries, the possible formats and the result point callback.
     */
    public final Hashtable hints;
    /**
     * Null until run() assigns it on the decode thread. The latch countDown after the assignment
     * makes it visible to threads that await ready.
     */
    public DecodeHandler handler;
    public final CountDownLatch ready;

    /**
     * Uses the same decoding scheme as DecodeHandler.decodeText with a different separator:
     * Base64, keep the second piece, unescape, and return the input unchanged on any exception.
     */
    public static String decodeText(String text) {
        String decoded;
        try {
            TimeUnit.values();
            byte[] bytes = Base64.decode(text, 0);
            ViewConfiguration.getLongPressTimeout();
            decoded = new String(bytes);
            DecodeThread.tag();
            DecodeThread.verify("a\u01d6\u0111", "a\u01d6\u0111");
            String[] parts = decoded.split("a\u01d6\u0111");
            Runtime.getRuntime();
            decoded = parts[1];
        }
        catch(Exception e) {
            DecodeThread.tag();
            return text;
        }

        Executors.defaultThreadFactory();
        DecodeThread.tag();
        DecodeThread.verify("\\\'", "\\\'");
        DecodeThread.tag();
        Runtime.getRuntime();
        decoded = decoded.replace("\\\'", "\'");
        SystemClock.elapsedRealtime();
        DecodeThread.tag();
        DecodeThread.verify("\\n", "\\n");
        DecodeThread.tag();
        DecodeThread.verify("\n", "\n");
        decoded = decoded.replace("\\n", "\n");
        System.nanoTime();
        DecodeThread.tag();
        DecodeThread.verify("\\r", "\\r");
        DecodeThread.tag();
        decoded = decoded.replace("\\r", "");
        DecodeThread.tag();
        return decoded;
    }

    public static void verify(String first, String second) {

    }

    public static String tag() {
        return "fao3eehykvpxb2sje";
    }

    public DecodeThread(ScanActivity activity, viewfinder.FrameSource callback) {
        super();
        this.activity = activity;
        this.ready = new CountDownLatch(1);
        this.hints = new Hashtable(3);
        Vector decodeFormats = new Vector();
        decodeFormats.addAll(DecodeFormats.oneDFormats);
        decodeFormats.addAll(DecodeFormats.qrCodeFormats);
        decodeFormats.addAll(DecodeFormats.dataMatrixFormats);
        this.hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        this.hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, callback);
        DecodeThread.tag();
    }

    @Override
    public final void run() {
        Looper.prepare();
        this.handler = new DecodeHandler(this.activity, this.hints);
        // Counted down only after the handler exists, so a thread waking from await sees a usable
        // handler.
        this.ready.countDown();
        // Blocks here until DecodeHandler calls quit on this looper.
        Looper.loop();
        DecodeThread.tag();
    }
}
