/*
 * Reacts to a dialog button press by passing its stored activity, payload and source to
 * AppUtils.showInputDialog. It also holds a static helper that decodes a Base64 value into a text
 * line.
 */
package app.dialog;

import android.content.DialogInterface;
import android.util.Base64;
import android.view.VelocityTracker;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.browser.BrowserActivity;

public final class UpdateOpenListener implements DialogInterface.OnClickListener {
    public final BrowserActivity context;
    public final String payload;
    public final String source;

    public UpdateOpenListener(BrowserActivity context, String payload, String source) {
        this.context = context;
        this.payload = payload;
        this.source = source;
        constantTag();
    }

    public static void ignore(String value, String value2) {
    }

    /**
     * Returns a fixed string; every call here discards the result.
     */
    public static String constantTag() {
        return "qv3absw2otj4czmdui6m0hr";
    }

    // Decodes a Base64 value, keeps its second part and unescapes quotes and line breaks;
    // returns the input unchanged if that fails.
    public static String decodeBase64Line(String value) {
        try {
            System.nanoTime();
            byte[] data = Base64.decode(value, 0);
            Thread.yield();
            String text = new String(data);
            constantTag();
            Thread.yield();
            // Keeps only the text between the first and second separator; if the separator is
            // absent, index 1 throws and the catch returns the input as given.
            String part = text.split("cf\u0101")[1];
            Locale.getDefault();
            TimeUnit.values();
            constantTag();
            ignore("\\'", "\\'");
            constantTag();
            part = part.replace("\\'", "'");
            Thread.yield();
            constantTag();

            TimeUnit.values();
            constantTag();
            ignore("\n", "\n");

            // Escapes are undone in order, first quotes, then \n becomes a newline, then \r is
            // dropped; for example, a\nb\r becomes a, newline, b.
            part = part.replace("\\n", "\n");

            Locale.getDefault();
            constantTag();
            ignore("\\r", "\\r");
            constantTag();

            VelocityTracker.obtain();
            part = part.replace("\\r", "");

            Runtime.getRuntime();
            constantTag();
            return part;
        } catch (Exception e) {
            constantTag();
            return value;
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so any button wired to this listener triggers the same
        // input dialog.
        AppUtils.showInputDialog(context, payload, source);
        constantTag();
    }
}
