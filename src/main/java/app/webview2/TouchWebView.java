package app.webview2;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import ui.ModeTouchListener;

import java.util.Locale;

import app.dialog.UrlCache;

import app.browser.BrowserActivity;

public class TouchWebView extends WebView {
    public float touchStartX;
    public OnTouchListener touchListener;

    public TouchWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setClickable(true);
        setOnTouchListener(new ModeTouchListener(1));
        getMarker();
    }

    // Base64-decodes the text, keeps the part after the separator and unescapes quotes and line breaks.
    // Returns the input unchanged if it cannot be decoded.
    public static String decodeText(String encoded) {
        String decoded;
        try {
            Thread.currentThread();
            byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
            Thread.yield();
            String text = new String(decodedBytes);
            getMarker();
            ViewConfiguration.getPressedStateDuration();
            String[] parts = text.split("\u00fc\u00fa\u0103");
            Thread.yield();
            decoded = parts[1];
        } catch (Exception e) {
            getMarker();
            return encoded;
        }
        VelocityTracker.obtain();
        getMarker();
        noOpLog("\\'", "\\'");
        getMarker();
        Thread.yield();
        decoded = decoded.replace("\\'", "'");
        getMarker();
        Locale.getDefault();
        getMarker();
        noOpLog("\n", "\n");
        decoded = decoded.replace("\\n", "\n");
        ViewConfiguration.getPressedStateDuration();
        getMarker();
        noOpLog("\\r", "\\r");
        getMarker();
        decoded = decoded.replace("\\r", "");
        System.currentTimeMillis();
        getMarker();
        return decoded;
    }

    public static String getMarker() {
        return "nfdywaegtxzbsbde51va84exsqm7j69gpytwmfgvlmg";
    }

    public static void noOpLog(String param, String asDecodedText) {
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

    public void setOnTouchListenerWebview(OnTouchListener onTouchListener) {

        this.touchListener = onTouchListener;
        getMarker();
    }

    public void setWebViewPage(BrowserActivity browserActivity) {
        getMarker();
    }
}
