/*
 * Reacts to a dialog button press, with `kind` choosing the action and `payload` cast to a
 * different type for each kind. Kind 0 takes a `DownloadTask`, shows the browser's bottom bar,
 * wires its start, close and stop buttons, and presses start at once. Kind 1 takes a
 * `TaskRunnable` whose payload is a `Context` and whose target is a `File`, and starts an activity
 * to view that file. Any other kind compares a `String` payload with a decoded value and ends the
 * process on a match. Strings passed to intents are unwrapped in two passes: first the local
 * `decodeText`, then `DecodeUtils.decodeText`.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.task.TaskRunnable;
import app.util.MimeTypes;
import app.util.UiMessageRunnable;

// 对话框点击处理器 - 处理各种对话框按钮点击事件
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    /**
     * Chooses the `onClick` branch: 0, 1, or the default branch for any other value. It is fixed
     * at construction.
     */
    public final int kind; // 处理类型编码
    /**
     * The expected type depends on `kind`: `DownloadTask` for 0, `TaskRunnable` for 1, `String`
     * otherwise. A mismatch only shows up as a `ClassCastException` when the button is clicked.
     */
    public final Object payload; // 携带的数据对象

    public static String dummyToken() { return "veke3xytx6mp5758mxd5aciw68v36dibfyw80d"; }
    public static void ignoreArgs(String first, String second) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Object payload = this.payload;
        switch (kind) {
            case 0: { // 下载确认
                app.ui.DownloadTask dp = (app.ui.DownloadTask) payload;
                String url = (String) dp.path;
                // `source` is later cast to `BrowserActivity`, so for this branch the task must
                // have been built with a `BrowserActivity` as its source, not just any `Activity`.
                Activity sourceActivity = (Activity) dp.source;

                BrowserActivity activity = (BrowserActivity) sourceActivity;

                activity.bottomView.setVisibility(View.VISIBLE);
                // The start listener has to be installed before the `performClick` below;
                // otherwise the simulated press would run whatever listener was set before, or
                // none.
                activity.startButton.setOnClickListener(new ActionClickListener2(activity, url, 0));

                // Simulates a tap, so confirming the dialog starts the action straight away with
                // the URL captured above.
                activity.startButton.performClick();
                activity.closeButton.setOnClickListener(new ActionClickListener(activity, 1));
                activity.stopButton.setOnClickListener(new ActionClickListener(activity, 2));

                dialog.dismiss();
                dummyToken();
            }
            break;

            case 1: { // 打开已下载的文件
                TaskRunnable tr = (TaskRunnable) payload;

                // Dismissed before the launch attempt, so the dialog closes even when no app can
                // handle the intent.
                dialog.dismiss();
                try {
                    Intent intent;

                    dummyToken();
                    SystemClock.elapsedRealtime();
                    // Two-stage unwrap: the local `decodeText` strips the outer wrapping, then
                    // `DecodeUtils.decodeText` yields the intent action string.
                    String encodedText = decodeText("w7zHlMSPYsecxIt4NWpEdXNTSHc3cG14SU5oYm1SeWIybGtMbWx1ZEdWdWRDNWhZM1JwYjI0dVZrbEZWOE82WnNTRFptTEVpUT09YsecxItlYcSP");
                    String action = DecodeUtils.decodeText(encodedText); // 获取Intent动作

                    intent = new Intent(action); // 实例化Intent
                    if (Build.VERSION.SDK_INT >= 24) {
                        // Android N及以上通过FileProvider获取文件URI
                        Context context = (Context) tr.payload; // 获取Context对象
                        String packageName = context.getPackageName(); // 获取包名
                        dummyToken();
                        ignoreArgs("ZcWrxJFix5zEi3hhdkhsTVNKdzdwbXhJTXVabWxzWlZCeWIzWnBaR1Z5dzdwbXhJUEhsTWVXeElzPWLHnMSLx5bDusSR",
                                "ZcWrxJFix5zEi3hhdkhsTVNKdzdwbXhJTXVabWxzWlZCeWIzWnBaR1Z5dzdwbXhJUEhsTWVXeElzPWLHnMSLx5bDusSR");
                        // The authority is the package name plus a decoded suffix. `getUriForFile`
                        // throws `IllegalArgumentException` if that authority or the file's
                        // directory is not configured for the provider.
                        String encodedAuthorities = decodeText("ZcWrxJFix5zEi3hhdkhsTVNKdzdwbXhJTXVabWxzWlZCeWIzWnBaR1Z5dzdwbXhJUEhsTWVXeElzPWLHnMSLx5bDusSR");
                        Uri path = FileProvider.getUriForFile(
                                context,
                                packageName
                                        + DecodeUtils.decodeText(encodedAuthorities), // 拼接文件提供器权限
                                (File) tr.target);

                        // `0x10000000` is `FLAG_ACTIVITY_NEW_TASK`, which a non-activity context
                        // needs. `setFlags` replaces any earlier flags, and `addFlags(1)` adds
                        // `FLAG_GRANT_READ_URI_PERMISSION` so the receiving app can read the
                        // content URI.
                        intent.setFlags(0x10000000);
                        intent.addFlags(1);
                        intent.setDataAndType(path, MimeTypes.getMimeType((File) tr.target));
                    } else {
                        // A plain file URI needs no read grant, so only the new-task flag is added
                        // here.
                        intent.addFlags(0x10000000); // 设置新任务标志

                        intent.setDataAndType(
                                Uri.fromFile((File) tr.target), // 获取文件URI
                                MimeTypes.getMimeType((File) tr.target)); // 设置MIME类型
                    }

                    ((Context) tr.payload).startActivity(intent);
                } catch (ActivityNotFoundException ene) {
                    // The handler needs `tr.payload` to be an `Activity`, not just a `Context`,
                    // because the toast is posted through `runOnUiThread`.
                    Activity activity = (Activity) tr.payload;
                    String message = ene.toString(); // 获取异常信息
                    activity.runOnUiThread(new UiMessageRunnable(activity, message, Toast.LENGTH_SHORT));
                }
                dummyToken();
            }
            break;

            default: { // 匹配时退出应用
                // The payload must be a non-null `String` here, because `equals` is called on it
                // directly.
                String param = (String) payload; // 获取点击信息
                String p = param;

                dummyToken();
                Runtime ra = Runtime.getRuntime();
                String decoded = decodeText("x5xmxI1ix5zEi3RydWVix5zEi8eWx5bEjQ==");

                // `System.exit(0)` ends the whole process only when the strings match; otherwise
                // the click has no further effect.
                if (p.equals(decoded)) {
                    Calendar ca = Calendar.getInstance();
                    System.exit(0);
                }
                dummyToken();
            }
            break;
        }
    }

    /**
     * Base64-decodes the input and splits it on a fixed separator, keeping only the text between
     * the first and second separator. It then turns `\'` into `'` and `\n` into a newline, and
     * drops `\r`. Example: decoded bytes `A<sep>hi\nthere<sep>B` give `hi` and `there` on two
     * lines. Bad Base64, or text with no separator (so `parts[1]` is out of range), returns the
     * input unchanged.
     */
    public static String decodeText(String encodedText) {
        String decodedStr;
        try {
            Thread.yield();
            byte[] decodedBytes = Base64.decode(encodedText, Base64.DEFAULT); // 将编码转为二进制
            System.currentTimeMillis();
            // Uses the platform default charset, UTF-8 on Android; the non-ASCII separator only
            // matches if the bytes are decoded the same way they were encoded.
            String joined = new String(decodedBytes); // 创建编码处理字符串
            dummyToken();
            String separator = "b\u01dc\u010b";
            ignoreArgs(separator, separator);
            // `split` takes a regex, but this separator has no metacharacters, so it matches
            // literally.
            String[] parts = joined.split(separator); // 用分隔符分割字符串
            ViewConfiguration.getLongPressTimeout();
            decodedStr = parts[1]; // 取第二部分
        } catch (Exception e) {
            // 数据异常时返回原文
            dummyToken();
            return encodedText;
        }
        VelocityTracker.obtain();
        dummyToken();
        ignoreArgs("\\'", "\\'");
        dummyToken();
        Locale.getDefault();
        // The order matters: escaped quotes first, then escaped newlines, then escaped carriage
        // returns, which are removed rather than converted.
        String unquoted = decodedStr.replace("\\'", "'"); // 将转义字符替换为单引号
        Thread.currentThread();
        dummyToken();
        ignoreArgs("\\n", "\\n");
        dummyToken();
        ignoreArgs("\n", "\n");
        String withNewlines = unquoted.replace("\\n", "\n"); // 将转义字符替换为换行符
        SystemClock.elapsedRealtime();
        dummyToken();
        ignoreArgs("\\r", "\\r");
        dummyToken();
        ignoreArgs("", "");
        String result = withNewlines.replace("\\r", ""); // 去掉转义的回车符
        System.nanoTime();
        dummyToken();
        return result; // 处理完成后返回解码文本
    }

    // 构造函数 - 初始化对话框点击处理器
    public DialogClickHandler(int kind, Object payload){

        // Nothing checks that `kind` and `payload` fit together; a mismatch only surfaces when a
        // button is clicked.
        this.kind = kind; // 保存处理类型编码
        this.payload = payload; // 保存数据载体对象
        dummyToken();
    }
}
