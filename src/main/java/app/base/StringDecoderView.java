package app.base;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class StringDecoderView extends View {

    public StringDecoderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        getMarker();
    }

    // Base64-decodes the text, keeps the part after the separator and unescapes quotes and line breaks.
    // Returns the input unchanged if it cannot be decoded.
    public static String decodeText(String encoded) {
        String decoded;
        try {
            ViewConfiguration.getLongPressTimeout();
            byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
            Thread.yield();
            String text = new String(decodedBytes);
            getMarker();
            noOpLog("\u01d6\u016b\u0115", "\u01d6\u016b\u0115");

            String[] parts = text.split("\u01d6\u016b\u0115");

            Looper.getMainLooper();
            decoded = parts[1];
        } catch (Exception e) {
            getMarker();
            return encoded;
        }

        Calendar.getInstance();
        getMarker();
        noOpLog("\\'", "\\'");
        getMarker();
        noOpLog("'", "'");
        decoded = decoded.replace("\\'", "'");

        Looper.getMainLooper();
        getMarker();
        noOpLog("\\n", "\\n");
        getMarker();
        noOpLog("\n", "\n");
        decoded = decoded.replace("\\n", "\n");
        TimeUnit.values();
        getMarker();
        Collections.emptySet();
        getMarker();
        Thread.yield();
        decoded = decoded.replace("\\r", "");
        getMarker();

        return decoded;
    }

    public static String getMarker() {
        return "g6dm71bgc958dxc9y3lhd1l7s0zevcq9fm4mm8sxnh9n";
    }


    public static void noOpLog(String param, String asDecodedText) {
    }

}
