/*
 * Gives page JavaScript calls into the app through @JavascriptInterface methods, using the
 * WebViewSetup it was built with. down passes a data URL and a file name to a DownloadTask, run on
 * the UI thread with mode 0. getSource sets AppFlags.landscape by comparing the page's string with
 * two decoded constants.
 */
package app.webview;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Base64;
import android.view.ViewConfiguration;
import android.webkit.JavascriptInterface;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executors;

import app.browser.AppFlags;

public final class JsBridge {

    public final WebViewSetup host;

    public JsBridge(WebViewSetup host) {
        this.host = host;
        marker();
    }

    // 返回固定的标记字符串，没有其他作用
    public static String marker() {
        return "xdpc7cco8737v5hkxjfil1zg9a1dd2x0";
    }
    public static void noop(String text, String other) {
    }


    @JavascriptInterface
    public void openImage(String img) {
        marker();
    }


    /**
     * 该函数用于通过js调用的android函数，将得到的base64数据保存为本地文件并打开.
     */
    @JavascriptInterface
    public void down(String dataUrl, String fileName) {
        Activity context = host.activity;
        // Bridge calls arrive on a WebView background thread, so the task is posted to the UI
        // thread, where it can show toasts and ask for permissions.
        context.runOnUiThread(new DownloadTask(context, fileName, dataUrl, 0));
        marker();
    }



    @JavascriptInterface
    public void getSource(String paramString) {
        marker();
        Calendar.getInstance();
        // landscape becomes true when the page sends the first decoded value and false for the
        // second; any other string leaves it as it was.
        String decodeStr = decodeText("w7nHnMSHZMeWxId0cnVlZMeWxIfHlseWxIk=");
        if(! decodeStr.equals(paramString)) {
            marker();
            if(decodeText("xavHlMSJZMeWxIdmYWxzZWTHlsSHx5jHmsSL").equals(paramString)) {
                AppFlags.landscape = decodeStr.equals(paramString);
            }
        }else {
            AppFlags.landscape = decodeStr.equals(paramString);
        }
        marker();
    }



    // 解码 Base64 文本：取分隔符之后的第二段，再还原其中的转义字符
    public static String decodeText(String text) {
        String result;

        // Decodes Base64, splits on the three-character separator and keeps the piece after the
        // first one. On any failure, including fewer than two pieces, the input comes back
        // unchanged.
        try {
            Locale.getDefault();
            byte[] decode = Base64.decode(text, Base64.DEFAULT);
            Resources.getSystem();
            String str = new String(decode);
            marker();
            noop("d\u01d6\u0107", "d\u01d6\u0107");
            String[] parts = str.split("d\u01d6\u0107");
            Executors.defaultThreadFactory();
            result = parts[1];
        }catch(Exception e) {
            marker();
            return text;
        }
        ViewConfiguration.getLongPressTimeout();
        marker();
        noop("\\'", "\\'");
        marker();
        Thread.currentThread();
        // Then turns \' into ', the two characters backslash-n into a newline, and drops each
        // backslash-r pair.
        result = result.replace("\\'", "'");
        Thread.currentThread();
        marker();
        noop("\\n", "\\n");
        marker();
        result = result.replace("\\n", "\n");
        Thread.yield();
        marker();
        marker();
        noop("", "");
        result = result.replace("\\r", "");
        System.currentTimeMillis();
        marker();
        return result;
    }

}
