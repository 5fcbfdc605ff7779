/*
 * For kind 0, checks storage permission on the host `BrowserActivity`, builds a short display name
 * from the download URL, and shows a `DownloadDialog` asking the user to confirm. The name comes
 * from `UrlCache.nameCache` when it holds the URL. Otherwise it is the last path segment cut at
 * the first matching extension keyword: one decoded keyword first, then five primary, then
 * eighteen secondary. When that segment holds `=` or `&`, the URL's MD5 hex is used instead. Only
 * the local `url` is replaced by the display name; the `path` field keeps the full URL. Confirming
 * hands this task to `DialogClickHandler` kind 0, which reads `source` and `path`.
 */
package app.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;

import app.R;
import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.dialog.UrlCache;

public final class DownloadTask implements Runnable {
    /**
     * 0 shows the download confirmation.
     */
    public final int kind; // 任务类型索引
    /**
     * Holds the `BrowserActivity` whose storage permission is checked and whose string resources
     * supply the dialog title.
     */
    public Object host; // 宿主对象（BrowserActivity或Handler）
    /**
     * `DialogClickHandler` later casts this to `BrowserActivity`, so the `Activity` passed in must
     * in fact be one.
     */
    public Object source; // 数据源对象（Activity或CallableTask）
    /**
     * Stays the full download URL throughout `run`; only a local copy is shortened for display.
     */
    public Object path; // 下载URL或结果回调对象

    public static void ignoreArgs(String first, String second) {}
    public static String dummyToken() { return "en0l9so1241uwbpq38gun86oioxxhugj62xlk8di67l"; }

    /**
     * Uses the same unwrapping scheme as the other `decodeText` helpers, with its own separator.
     * When the separator is absent, `[1]` is out of range and the input is returned unchanged.
     */
    public static String decodeText(String encodedText) {
        String decodedStr;
        try {
            Parcel.obtain();
            byte[] decodedBytes = Base64.decode(encodedText, Base64.DEFAULT); // 将编码转为二进制
            Resources.getSystem();
            String joined = new String(decodedBytes); // 创建编码处理字符串
            dummyToken();
            Executors.defaultThreadFactory();
            decodedStr = joined.split("d\u00f9\u0115")[1]; // 用分隔符分割字符串并取第二部分
        } catch (Exception e) {
            // 数据异常时返回原文
            dummyToken();
            return encodedText;
        }
        Executors.defaultThreadFactory();
        dummyToken();
        ignoreArgs("\\'", "\\'");
        dummyToken();
        String unquoted = decodedStr.replace("\\'", "'"); // 将转义字符替换为单引号
        Locale.getDefault();
        dummyToken();
        Executors.defaultThreadFactory();
        dummyToken();
        String withNewlines = unquoted.replace("\\n", "\n"); // 将转义字符替换为换行符
        Thread.currentThread();
        dummyToken();
        ignoreArgs("\\r", "\\r");
        dummyToken();
        SystemClock.uptimeMillis();
        String result = withNewlines.replace("\\r", ""); // 去掉转义的回车符
        Calendar.getInstance();
        dummyToken();
        return result; // 处理完成后返回解码文本
    }

    // 构造函数 - 初始化下载确认任务
    public DownloadTask(BrowserActivity host, Activity source, String path) {
        // This constructor always sets kind 0, the only kind `run` handles.
        kind = 0; // 设置任务类型为0（下载对话框）
        this.host = host; // 保存BrowserActivity宿主对象
        this.source = source; // 保存Activity上下文对象
        this.path = path; // 保存下载URL路径
        dummyToken();
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: { // 下载对话框处理及事件
                BrowserActivity activity = (BrowserActivity) host;
                // Without storage permission, `run` shows nothing at all.
                if (activity.checkStoragePermission()) { // 检查存储权限是否授予
                    String url = (String) path; // 获取下载URL
                    dummyToken();
                    VelocityTracker.obtain().recycle();
                    String encodedKeyword = decodeText("w7rFq8SBZMO5xJVZOE81eEpQRHVtYkVneTVoY0d2RHVtYkVnMlBEdWNTVGTDucSVx5bHlsSD");
                    // The URL is lower-cased before `contains`, so this keyword can only ever
                    // match if it is lower case itself.
                    String decodedKeyword = DecodeUtils.decodeText(encodedKeyword); // 获取文件名检测关键词
                    dummyToken();
                    try {
                        // 从缓存或解析URL确定实际文件名
                        HashMap cache = UrlCache.nameCache;
                        // A cache hit skips all name derivation, but the 40-character trim below
                        // still applies to the cached name.
                        if (cache != null && cache.containsKey(url)) { // 检查缓存中是否有该URL
                            url = (String) UrlCache.nameCache.get(url); // 使用缓存的文件名
                        } else {
                            // The substring keeps the leading `/`. With no `/` at all,
                            // `substring(-1)` throws, the outer catch swallows it, and `url` stays
                            // the full URL.
                            String fileName = url.substring(url.lastIndexOf("/")); // 提取URL最后部分
                            byte[] bytes = url.getBytes(); // 获取URL的字节数组
                            char hexDigits[] = { // 十六进制数字字符数组
                                    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
                            };
                            String ftid = null; // URL的MD5十六进制串
                            try {
                                dummyToken();
                                ignoreArgs("MD5", "MD5");
                                Looper.getMainLooper();
                                MessageDigest md = MessageDigest.getInstance("MD5"); // 获取MessageDigest实例
                                Executors.defaultThreadFactory();
                                md.update(bytes); // 更新摘要数据
                                ViewConfiguration.getPressedStateDuration();
                                byte[] md5Bytes = md.digest(); // 生成摘要并获取字节数组
                                char str[] = new char[md5Bytes.length * 2]; // 创建字符数组
                                // Each byte becomes two hex characters, high nibble first. For
                                // byte `0xAB` (-85), sign extension gives `0xFFFFFFAB`; `>>> 4`
                                // and `& 0xf` yield `0xA`, then `0xB`, producing "ab". MD5's 16
                                // bytes give 32 characters.
                                for (int i = 0, k = 0; i < md5Bytes.length; i++) {
                                    byte byte0 = md5Bytes[i]; // 获取每个字节
                                    str[k++] = hexDigits[byte0 >>> 4 & 0xf]; // 高半字节映射为16进制字符
                                    str[k++] = hexDigits[byte0 & 0xf]; // 低半字节映射为16进制字符
                                }
                                ftid = new String(str); // 创建字符串
                            } catch (Exception e) { // 异常处理

                            }
                            boolean ckb = url.toLowerCase().contains(decodedKeyword); // 检查是否包含关键词
                            dummyToken();
                            Collections.emptySet();
                            dummyToken();
                            try {
                                boolean flagFileType = false; // 初始化匹配标志
                                if (ckb) { // 如果检测到关键词
                                    String fnl = url.toLowerCase(); // 获取小写URL
                                    // 截取到关键词为止的最后一段
                                    fileName = (fnl.substring(0, fnl.indexOf(decodedKeyword)) + decodedKeyword)
                                            .substring(url.lastIndexOf("/"));
                                    // An `=` or `&` means query parameters sit before the keyword.
                                    // The MD5 hex plus the keyword gives a stable name instead.
                                    if (fileName.contains("=") || fileName.contains("&")) { // 检查文件名是否包含特殊字符
                                        fileName = ftid + decodedKeyword; // 使用MD5替代
                                    }
                                    flagFileType = true;
                                }
                                if (!flagFileType) { // 未匹配时检查第一组关键词
                                    // The fixed count of 5 requires `primaryKeywords` to have at
                                    // least five entries. A shorter array throws inside this
                                    // `try`, leaving `url` as the full URL. The first keyword in
                                    // array order wins.
                                    for (int i = 0; i < 5; i++) {
                                        String[] keywords = UrlCache.primaryKeywords;
                                        String fnL = url.toLowerCase(); // 转换URL为小写
                                        String lowerKeyword = keywords[i]; // 获取关键词
                                        if (fnL.contains(lowerKeyword)) { // 检查是否包含关键词
                                            fileName = (fnL.substring(0, fnL.indexOf(lowerKeyword)) + keywords[i])
                                                    .substring(url.lastIndexOf("/")); // 重新获取文件名
                                            if (fileName.contains("=") || fileName.contains("&")) { // 检查文件名是否包含特殊字符
                                                fileName = ftid + lowerKeyword; // 使用MD5替代
                                            }
                                            flagFileType = true;
                                            break;
                                        }
                                    }
                                }
                                if (!flagFileType) { // 仍未匹配时检查第二组关键词
                                    // Last group, so no flag is set on a match. With no match here
                                    // either, `fileName` stays the raw last segment from above.
                                    for (int i = 0; i < 18; i++) {
                                        String[] keywords = UrlCache.secondaryKeywords;
                                        String fnL = url.toLowerCase(); // 转换URL为小写
                                        String lowerKeyword = keywords[i]; // 获取关键词
                                        if (fnL.contains(lowerKeyword)) { // 检查是否包含关键词
                                            String candidate = (fnL.substring(0, fnL.indexOf(lowerKeyword)) + keywords[i])
                                                    .substring(url.lastIndexOf("/")); // 重新获取文件名
                                            fileName = candidate.contains("=") || candidate.contains("&")
                                                    ? ftid + lowerKeyword : candidate;
                                            break;
                                        }
                                    }
                                }
                                // 限制文件名长度：如过长则保留最后30个字符
                                String shortName = fileName.length() > 30
                                        ? fileName.substring(fileName.length() - 30) : fileName;
                                dummyToken();
                                Collections.emptyList();
                                // Removes the leading `/` left by the `substring` calls; from here
                                // `url` holds the display name.
                                url = shortName.replace("/", ""); // 去掉路径分隔符
                            } catch (Exception e) { // 异常处理

                            }
                        }
                    } catch (Exception e) { // 异常处理

                    }

                    // The final bound covers every path, including cache hits and the full-URL
                    // fallback. A 41-character value becomes `..` plus its last 40 characters, 42
                    // in all.
                    if (url.length() > 40) { // 文件名长度超过40字符
                        dummyToken();
                        ignoreArgs("..", "..");
                        url = ".." + url.substring(url.length() - 40); // 保留最后40字符并加前缀
                    }

                    Activity context = (Activity) source; // 获取Activity上下文
                    DownloadDialog dialog = new DownloadDialog(context, R.style.DownloadDialog);
                    // These placeholder values are replaced below: the width by a resource
                    // dimension, the height by `WRAP_CONTENT`, and the texts and listeners by real
                    // ones.
                    dialog.width = 0; // 设置对话框宽度
                    dialog.height = 300; // 设置对话框高度
                    dialog.title = null; // 设置对话框标题
                    dialog.message = null; // 设置对话框消息内容
                    dialog.positiveText = null; // 设置主要按钮文本
                    dialog.negativeText = null; // 设置次要按钮文本
                    dialog.positiveListener = null; // 设置主要按钮监听器
                    dialog.negativeListener = null; // 设置次要按钮监听器

                    // 显示下载确认对话框
                    DownloadDialog alert = dialog;

                    try {
                        alert.activity = context; // 设置上下文
                        context.getResources();

                        // 设置对话框宽度为资源中的尺寸，高度自适应
                        Window window = alert.getWindow(); // 获取窗口对象
                        // The resource width goes both into the dialog's field and into the
                        // window's layout parameters.
                        int windowDefaultWidth = alert.width = context.getResources().getDimensionPixelSize(R.dimen.dialog_width); // 窗口默认宽度
                        alert.height = WindowManager.LayoutParams.WRAP_CONTENT; // 设置高度为自适应
                        WindowManager.LayoutParams layoutParams = window.getAttributes(); // 获取布局参数
                        layoutParams.width = windowDefaultWidth; // 设置宽度
                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT; // 设置高度为自适应
                        window.setAttributes(layoutParams); // 应用布局参数
                        alert.setCanceledOnTouchOutside(true); // 启用触摸外部可取消
                        alert.setCancelable(true); // 启用取消操作
                    } catch (Exception e) {
                        // A failure while sizing only shows a message; the dialog is still built
                        // and shown.
                        DownloadDialog.showMessage(
                                context,
                                e.getLocalizedMessage()); // 获取异常消息
                    }

                    // 设置对话框标题和消息
                    alert.title = activity.getString(R.string.web_download_title); // 设置标题
                    // This call comes after the `setCancelable(true)` above and wins, so the back
                    // key cannot dismiss the dialog.
                    alert.setCancelable(false); // 禁用对话框取消操作
                    String msg = context.getString(R.string.download_confirm); // 获取消息模板
                    // The template must contain a placeholder for the display name.
                    String downFileMsg = String.format(msg, url); // 格式化消息，包含文件名
                    alert.message = downFileMsg; // 设置消息内容

                    // 添加确定按钮
                    String confirmText = context.getString(R.string.dialog_positive);
                    // Passes this task itself. The handler reads `source` and `path`, so it gets
                    // the full URL, not the shortened name.
                    DialogClickHandler confirmListener = new DialogClickHandler(0, this);

                    alert.positiveText = confirmText; // 设置主要按钮文本
                    alert.positiveListener = confirmListener; // 设置主要按钮监听器

                    // 添加取消按钮
                    String cancelText = context.getString(R.string.dialog_negative);
                    DismissClickListener cancelListener = new DismissClickListener(2);

                    alert.negativeText = cancelText; // 设置次要按钮文本
                    alert.negativeListener = cancelListener; // 设置次要按钮监听器
                    // Every text and listener field is assigned before `show`.
                    alert.show(); // 显示对话框

                }
                dummyToken();
            } break;
        }
    }
}
