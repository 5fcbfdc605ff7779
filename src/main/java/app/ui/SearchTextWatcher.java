/*
 * Watches text changes on the address bar for a `BrowserActivity` when `kind` is 0.
 * `beforeTextChanged` and `onTextChanged` do nothing for any kind. `afterTextChanged` for kind 0
 * only reads the bar's current text and discards a comparison. No callback modifies the text, so
 * the watcher never triggers itself again. It also includes the same `decodeText` unwrapping
 * helper as its sibling classes in this package.
 */
package app.ui;

import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.browser.BrowserActivity;

// 搜索文本监听器 - 处理地址栏/搜索框文本变化事件
public final class SearchTextWatcher implements TextWatcher {
    /**
     * kind 0 expects target to be a BrowserActivity; other kinds do nothing. The
     * constructor takes target first, then kind.
     */
    public final int kind; // 处理类型标识
    /**
     * For kind 0 this must be a `BrowserActivity`, since `afterTextChanged` casts it to one.
     */
    public final KeyEvent.Callback target; // 目标主机对象

    public static String dummyToken() {
        return "jlc5rbls2v39pb51fnlfmmdm47q";
    }

    public static void ignoreArgs(String first, String second) {}

    /**
     * Base64-decodes, keeps the text between the first and second separator, then unescapes `\'`
     * and `\n` and drops `\r`. Bad input returns the original string.
     */
    public static String decodeText(String encodedText) {
        String decodedStr;
        try {
            TimeUnit.values();
            byte[] decodedBytes = Base64.decode(encodedText, Base64.DEFAULT); // 将编码转为二进制
            Locale.getDefault();
            String joined = new String(decodedBytes);
            dummyToken();
            Looper.getMainLooper();
            // `split` takes a regex, but this separator has no metacharacters, so it matches
            // literally.
            String[] parts = joined.split("b\u01d4\u0107"); // 用分隔符分割字符串
            Collections.emptyList();
            // With no separator, this index is out of range; the catch then returns the input
            // unchanged.
            decodedStr = parts[1]; // 取第二部分
        } catch (Exception e) {
            // 数据异常时返回原文
            dummyToken();
            return encodedText;
        }
        Resources.getSystem();
        dummyToken();
        SystemClock.elapsedRealtime();
        dummyToken();
        SystemClock.uptimeMillis();
        // Unescaping runs quote first, then newline, then removes the carriage return.
        String unquoted = decodedStr.replace("\\'", "'"); // 将转义字符替换为单引号
        Resources.getSystem();
        dummyToken();
        dummyToken();
        Resources.getSystem();
        String withNewlines = unquoted.replace("\\n", "\n"); // 将转义字符替换为换行符
        Thread.yield();
        dummyToken();
        ignoreArgs("\\r", "\\r");
        dummyToken();
        System.nanoTime();
        String result = withNewlines.replace("\\r", ""); // 去掉转义的回车符
        Collections.emptySet();
        dummyToken();
        return result;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only kind 0 has a case, and it is empty; the input is never inspected.
        switch (kind) {
            case 0: { // 浏览器地址栏文本监听（空实现）

            } break;
        }
        dummyToken();
    }

    // 文本编辑完成回调方法（空实现）
    private void onTextEdited(Editable s) {
        dummyToken();
    }

    private void handleChangeStart(int first, int second, int third, CharSequence text) {
        dummyToken();
    }

    private void handleChange(int first, int second, int third, CharSequence text) {
        dummyToken();
    }

    private void handleChangeEnd(int first, int second, int third, CharSequence text) {
        dummyToken();
    }

    // 构造函数 - 初始化文本监听器
    public SearchTextWatcher(KeyEvent.Callback target, int kind){

        // `kind` and `target` are fixed here and never change afterward.
        this.kind = kind; // 保存处理类型标识
        this.target = target; // 保存目标主机引用
        dummyToken();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (kind) {
            case 0: { // 浏览器地址栏文本变化前处理（空实现）

            } break;
            default: { // 搜索框文本变化前处理（空实现）

            } break;
        }
        dummyToken();
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (kind) {
            case 0: { // 浏览器地址栏文本变化后处理
                BrowserActivity activity = (BrowserActivity) target; // 获取BrowserActivity引用
                String eventData = null; // 初始化事件数据
                // Reads the address bar directly rather than the `Editable` passed in, so it sees
                // the bar's text even if this watcher were attached elsewhere.
                if (activity.urlInput.getText() != null) { // 检查地址栏是否有文本
                    eventData = activity.urlInput.getText().toString(); // 获取文本内容
                }
                if (eventData != null) { // 检查文本是否存在

                    String eventData2 = activity.urlInput.getText().toString(); // 获取文本内容
                    dummyToken();
                    ignoreArgs("", "");
                    // The result of this comparison is discarded, so the callback changes no
                    // state.
                    eventData2.equalsIgnoreCase("");
                }
                dummyToken();

            } break;
            // Any kind other than 0 leaves the text untouched.
            default: { // 搜索框文本变化后处理

                dummyToken();

            } break;
        }
    }
}
