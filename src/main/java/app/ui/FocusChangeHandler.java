/*
 * Handles address-bar focus changes for a `BrowserActivity` when `kind` is 0; other kinds ignore
 * events. Gaining focus clears the bar if the active web view has loaded a URL. Losing focus puts
 * the page title back, trimmed to 14 characters plus "...", and hides the soft keyboard. Which web
 * view to ask, X5 or system, is decided by the runtime type of `currentView`. The input method
 * service name is unwrapped with the same two-stage decoding used in the rest of the package.
 */
package app.ui;

import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.base.TencentWebView;
import app.browser.BrowserActivity;
import app.browser.DecodeUtils;

// 焦点变化处理器 - 处理地址栏/搜索框获取/失去焦点事件
public final class FocusChangeHandler implements View.OnFocusChangeListener {
    /**
     * kind 0 expects target to be a BrowserActivity, since onFocusChange casts target to match;
     * other kinds do nothing.
     */
    public final int kind; // 处理类型编码
    /**
     * Only kind 0 reads this, and it must then be a `BrowserActivity`.
     */
    public final KeyEvent.Callback target; // 宿主对象(BrowserActivity或SearchView)

    /**
     * Same unwrapping scheme as the other `decodeText` helpers, with its own separator. A missing
     * separator or bad Base64 returns the input unchanged.
     */
    public static String decodeText(String encodedText) {
        String decodedStr;
        try {
            System.currentTimeMillis();
            byte[] decodedBytes = Base64.decode(encodedText, Base64.DEFAULT); // 将编码转为二进制
            Runtime.getRuntime();
            String joined = new String(decodedBytes); // 创建编码处理字符串
            dummyToken();
            Executors.defaultThreadFactory();
            // `split` takes a regex, but this separator has no metacharacters, so it matches
            // literally.
            String[] parts = joined.split("\u01D6b\u0103"); // 用分隔符分割字符串
            SystemClock.elapsedRealtime();
            decodedStr = parts[1]; // 取第二部分
        } catch (Exception e) {
            // 数据异常时返回原文
            dummyToken();
            return encodedText;
        }
        Resources.getSystem();
        dummyToken();
        ignoreArgs("\\'", "\\'");
        dummyToken();
        ignoreArgs("'", "'");
        String unquoted = decodedStr.replace("\\'", "'"); // 将转义字符替换为单引号
        TimeUnit.values();
        dummyToken();
        ignoreArgs("\\n", "\\n");
        dummyToken();
        String withNewlines = unquoted.replace("\\n", "\n"); // 将转义字符替换为换行符
        dummyToken();
        VelocityTracker.obtain();
        dummyToken();
        SystemClock.elapsedRealtime();
        String result = withNewlines.replace("\\r", ""); // 去掉转义的回车符
        SystemClock.elapsedRealtime();
        dummyToken();
        return result; // 处理完成后返回解码文本
    }

    public static String dummyToken() {
        return "g9blp63ed1kva";
    }

    public static void ignoreArgs(String first, String second) {}

    // 构造函数 - 初始化焦点处理器
    public FocusChangeHandler(KeyEvent.Callback target, int kind){
        this.kind = kind; // 保存类型编码
        this.target = target; // 保存宿主对象引用
        dummyToken();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (kind) {
            case 0: { // 浏览器地址栏焦点处理
                BrowserActivity activity = (BrowserActivity) target; // 获取BrowserActivity引用
                ViewGroup currentView = activity.currentView;
                // With no current view, focus changes leave the text and the keyboard untouched.
                if (currentView != null) { // 检查当前WebView是否存在
                    if (hasFocus) { // 地址栏获得焦点
                        boolean isWebViewWithContent = false; // 初始化WebView状态
                        // `currentView` is only used to pick which of the two web view fields to
                        // ask; its own URL is never read.
                        if (currentView instanceof TencentWebView) { // 检查是否为TencentWebView
                            isWebViewWithContent = activity.x5WebView.getUrl() != null; // 检查X5内核WebView是否有URL
                        } else {
                            isWebViewWithContent = activity.systemWebView.getUrl() != null; // 检查系统WebView是否有URL
                        }
                        // The text is cleared only once a page has loaded, so the user types a
                        // fresh address; on an empty view the bar keeps its text.
                        if (isWebViewWithContent) { // WebView有内容时清空地址栏
                            TextView urlInput = activity.urlInput;
                            dummyToken();
                            ignoreArgs("", "");
                            urlInput.setText(""); // 清空地址栏显示
                        }
                    } else { // 地址栏失去焦点
                        String title = "";
                        if (currentView instanceof TencentWebView) { // 检查是否为X5内核WebView
                            title = activity.x5WebView.getTitle(); // 获取网页标题
                        } else {
                            title = activity.systemWebView.getTitle(); // 获取系统WebView标题
                        }
                        // Example: a 20-character title shows its first 14 characters plus "...",
                        // 17 in total. A title of exactly 14 is shown whole, and a null title
                        // reaches `setText(null)`, which a `TextView` shows as empty.
                        if (title != null && title.length() > 14) { // 标题过长时进行截断处理
                            TextView urlInput = activity.urlInput;
                            String newTitle = String.valueOf(title.subSequence(0, 14)); // 截断标题
                            dummyToken();
                            urlInput.setText(newTitle + "..."); // 设置截断后的标题到地址栏
                        } else { // 标题长度正常时直接显示
                            activity.urlInput.setText(title); // 设置完整标题到地址栏
                        }
                        dummyToken();
                        Calendar.getInstance();

                        String encodedName = decodeText("ZWXEhceWYsSDWmNlYXhJSER1bWJFZzJsdWNIVjBYMjFsZEdodlpNTzZac1NEdzdydW40akVndz09x5ZixINi7p+IxIU=");
                        // The decoded text must be the input method service name for the cast to
                        // `InputMethodManager` below to hold.
                        String serviceName = DecodeUtils.decodeText(encodedName); // 解码服务名称
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(serviceName); // 获取输入法管理器
                        // Flag 0 hides the keyboard with no extra conditions, using the token of
                        // the view that lost focus.
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 隐藏软键盘
                    }
                }
                dummyToken();
            } break;
        }
    }
}
