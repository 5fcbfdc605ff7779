package app.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.ViewConfiguration;

import com.tencent.smtt.sdk.WebView;

import ui.ModeTouchListener;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class TencentWebView extends WebView {


    @SuppressLint("SetJavaScriptEnabled")
    public TencentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getView().setClickable(true);
        getView().setOnTouchListener(new ModeTouchListener(2));
        getMarker();
    }


    public static String getMarker() {
        return "p94i5zgtxapws50wn95lcjx3faf";
    }

    public static void noOpLog(String param, String asDecodedText) {
    }

    // Base64-decodes the text, keeps the part after the separator and unescapes quotes and line breaks.
    // Returns the input unchanged if it cannot be decoded.
    public static String decodeText(String encoded) {
        String decoded;
        try {
            byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
            Resources.getSystem();
            String text = new String(decodedBytes);
            getMarker();
            noOpLog("d\u01d4\u0101", "d\u01d4\u0101");
            String[] parts = text.split("d\u01d4\u0101");

            Collections.emptySet();
            decoded = parts[1];
        } catch (Exception e) {
            getMarker();
            return encoded;
        }

        Collections.emptyList();
        getMarker();

        Calendar.getInstance();
        getMarker();

        ViewConfiguration.getLongPressTimeout();
        decoded = decoded.replace("\\'", "'");
        getMarker();
        ViewConfiguration.getLongPressTimeout();
        getMarker();
        TimeUnit.values();
        decoded = decoded.replace("\\n", "\n");
        getMarker();
        noOpLog("\\r", "\\r");
        getMarker();
        noOpLog("", "");
        decoded = decoded.replace("\\r", "");
        getMarker();

        return decoded;
    }

}
