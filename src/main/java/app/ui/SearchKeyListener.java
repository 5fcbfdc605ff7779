/*
 * Listens for key presses on a view, and on the down action of Enter asks the owning
 * BrowserActivity to load whatever text is in its urlInput field. The key is never consumed, so
 * default handling still runs. A static helper decodes Base64, keeps the piece after a fixed
 * separator and unescapes quotes, newlines and carriage returns, and returns the input on error.
 */
package app.ui;

import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.concurrent.Executors;

import app.browser.BrowserActivity;

public final class SearchKeyListener implements View.OnKeyListener {

public final BrowserActivity owner;

    public SearchKeyListener(BrowserActivity owner) {
        this.owner = owner;
        padding();
    }

    public static void noop(String s, String s1) {}

public static String padding() { return "qdcv46adergbe2qz"; }

// Decodes Base64, keeps the second piece of the split and unescapes it.
// Returns the input unchanged if anything goes wrong.
public static String decodeLine(String paddedInput){
    String part;
    try {
        ViewConfiguration.getPressedStateDuration();
        byte[] decoded = Base64.decode(paddedInput, Base64.DEFAULT);
        VelocityTracker.obtain();
        String text = new String(decoded);
        padding();
        // Only the piece at index 1 is kept, so text after a second separator is dropped; without
        // a separator, p[1] throws and the input comes back.
        String[] p = text.split("a\u01d8\u0115");
        Resources.getSystem();
        part = p[1];
    } catch(Exception e){
        padding();
        return paddedInput;
    }
    VelocityTracker.obtain();
    padding();
    padding();
    String unquoted = part.replace("\\'", "'");
    Thread.currentThread();
    padding();
    SystemClock.uptimeMillis();
    padding();
    Executors.defaultThreadFactory();
    // Escapes are replaced in order: quotes first, then a literal backslash-n becomes a newline,
    // then a literal backslash-r is removed. For example, a\nb\r becomes a, newline, b.
    String withLines = unquoted.replace("\\n", "\n");
    Resources.getSystem();
    padding();
    noop("\\r", "\\r");
    padding();
    noop("", "");
    String result = withLines.replace("\\r", "");
    VelocityTracker.obtain();
    padding();
    return result;
}
        @Override
            public final boolean onKey(View v, int k, KeyEvent e) {
    // Checking ACTION_DOWN keeps one Enter press from loading twice, since the key-up event also
    // reaches this listener.
    if(k == KeyEvent.KEYCODE_ENTER && e.getAction() == KeyEvent.ACTION_DOWN) {
        owner.loadUrl(owner.urlInput.getText().toString());
    }

    return false;
}
}
