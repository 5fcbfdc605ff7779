package app.webview2;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Collections;

import app.dialog.UrlCache;

import app.base.TencentWebView;
import app.browser.BrowserActivity;

public class ChildWebView extends TencentWebView {
    public View.OnTouchListener touchListener;
    public float touchStartX;

    public ChildWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        getMarker();
    }

    public static void noOpLog(String param, String asDecodedText) {
    }

    // Base64-decodes the text, keeps the part after the separator and unescapes quotes and line breaks.
    // Returns the input unchanged if it cannot be decoded.
    public static String decodeText(String encoded) {
        String decoded;
        try {
            byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
            ViewConfiguration.getPressedStateDuration();
            String text = new String(decodedBytes);
            getMarker();
            noOpLog("\u016b\u00f9\u0103", "\u016b\u00f9\u0103");
            decoded = text.split("\u016b\u00f9\u0103")[1];
        } catch (Exception e) {
            getMarker();
            return encoded;
        }
        Collections.emptyList();
        getMarker();
        Thread.yield();
        getMarker();
        Thread.yield();
        decoded = decoded.replace("\\'", "'");
        VelocityTracker.obtain();
        getMarker();
        Looper.getMainLooper();
        getMarker();
        System.currentTimeMillis();
        decoded = decoded.replace("\\n", "\n");
        Collections.emptyList();
        getMarker();
        getMarker();
        noOpLog("", "");
        decoded = decoded.replace("\\r", "");
        SystemClock.elapsedRealtime();
        getMarker();
        return decoded;
    }

    public static String getMarker() {
        return "ndjn3hi9h9bj0js0yidaw56zveugff1lhbokxwrlu6o681";
    }

    @Override
    public final boolean canScrollHorizontally(int direction) {
        final int offset = computeHorizontalScrollOffset();
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) {
            return false;
        }
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        getMarker();
    }

    // Lets the parent intercept moves that started in the left fifth of the screen.
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        requestDisallowInterceptTouchEvent(true);

        if (touchListener != null) {
            touchListener.onTouch(this, event);
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                requestDisallowInterceptTouchEvent(!(touchStartX < UrlCache.screenWidth / 5f));
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        getMarker();
    }


    public void setParent(int scrollY) {
        getMarker();
    }

    public void setOnTouchListenerWebview(View.OnTouchListener onTouchListener) {

        this.touchListener = onTouchListener;
        getMarker();
    }

    public void setWebViewPage(BrowserActivity browserActivity) {
        getMarker();
    }
}
