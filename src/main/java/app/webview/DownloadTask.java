package app.webview;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.browser.main.R;
import app.dialog.AppUtils;
import permission.PermissionCheck;
import request.PermissionHelper;
import filetype.FileInfo;
import file.FileOpener;
import app.web.AppConfig;

public final class DownloadTask implements Runnable{

    public final String fileName;
    public final String dataUrl;
    public final Activity activity;

    /**
     * 将 dataUrl 数据保存为本地文件.
     *
     * @param activity Activity.
     * @param str base64字符串.
     */
    public DownloadTask(Activity activity, String fileName, String str, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.fileName = fileName;
        this.dataUrl = str;
        marker();
    }

    public final int mode;

    @Override
    public void run() {
        marker();
        noop("", "");
        String savePrefix = DecodeUtils.decodeText(decodeText(""));
        marker();
        TimeUnit.values();
        String saveDir = DecodeUtils.decodeText(decodeText(""));
        marker();
        noop("", "");
        String outOfMemoryTip = DecodeUtils.decodeText(decodeText(""));
        marker();
        System.currentTimeMillis();
        String sPicPrefix = DecodeUtils.decodeText(decodeText(""));
        marker();
        noop("", "");
        String charPool = DecodeUtils.decodeText(decodeText(""));
        marker();
        noop(":", ":");
        marker();
        noop(";", ";");
        String content = dataUrl;
        marker();
        noop(".", ".");
        marker();
        SystemClock.elapsedRealtime();
        String invalidNameTip = DecodeUtils.decodeText(decodeText(""));
        marker();
        Thread.yield();
        String filename = fileName;
        marker();
        Collections.emptySet();
        String requestedPermission = DecodeUtils.decodeText(decodeText(""));
        Activity context = activity;
        marker();
        noop("", "");
        String checkedPermission = DecodeUtils.decodeText(decodeText(""));
        marker();
        noop(",", ",");
        marker();
        noop("", "");
        String placeholderSuffix = DecodeUtils.decodeText(decodeText(""));

        // mode 为 0 与其他取值时执行相同的保存流程
        try {
            String absolutePath;
            if(Build.VERSION.SDK_INT > 21) {
                if(PermissionCheck.check(context, checkedPermission) != PackageManager.PERMISSION_GRANTED)
                    PermissionHelper.request(context, new String[]{requestedPermission, checkedPermission});
            }

            if(((BrowserActivity)context).checkStoragePermission()) {
                if(filename.equals("")) {
                    // 取 type 也即 <mime_type>，借 mime_type 获取文件后缀，然后生成一个随机文件名.
                    String t = content.substring(0, content.indexOf(";"));
                    String type = t.substring(content.indexOf(":") + 1);
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                    if(extension == null) {
                        AppUtils.showToast(context, invalidNameTip);
                        return;
                    }
                    final int len = 4;
                    StringBuilder sb = new StringBuilder(len);
                    Random rand = new Random();
                    for(int i = 0; i < len; i++) {
                        sb.append(charPool.charAt(rand.nextInt(36)));
                    }
                    // 至此，sb 存储着随机生成的字符串.
                    String name = new StringBuilder(sPicPrefix).append(sb).toString();
                    filename = new StringBuilder(name).append(".").append(extension).toString();
                }
                if(!filename.contains(".")) {
                    AppUtils.showToast(context, invalidNameTip);
                }else {
                    if(content.contains(",")) {
                        try {
                            String data = content.substring(content.indexOf(",") + 1);
                            content = data;
                        }catch(OutOfMemoryError e) {
                            AppUtils.showToast(context, outOfMemoryTip);
                            return;
                        }
                    }
                    File dir = new File(saveDir);
                    if(!dir.exists()) {
                        dir.mkdirs();
                    }
                    absolutePath = new StringBuilder(savePrefix).append(filename).toString();
                    if(!isWithin(dir, new File(absolutePath))) {
                        AppUtils.showToast(context, invalidNameTip);
                        return;
                    }
                    AppConfig.saveDataUrl(content, absolutePath);
                    if(absolutePath.endsWith(placeholderSuffix)) {
                        new FileInfo(context);
                        File file = new File(absolutePath);
                        String suffix = FileInfo.getSuffix(file);
                        String newFileName = absolutePath.replace(placeholderSuffix, "." + suffix);
                        File newFilePath = new File(newFileName);
                        File originFilePath = new File(absolutePath);
                        originFilePath.renameTo(newFilePath);
                        absolutePath = newFileName;
                    }
                    String format = String.format(context.getString(R.string.save_to_sys_album), absolutePath);
                    AppUtils.showToast(context, format);
                    FileOpener.openFile(context, new File(absolutePath));
                }
            }
        }catch(Exception e) {
            // 保存失败时弹出提示
            marker();
            System.nanoTime();
            AppUtils.showToast(context, DecodeUtils.decodeText(
                    decodeText(""))
            );
        }
        marker();
    }

    private static boolean isWithin(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        if(!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    // 返回固定的标记字符串，没有其他作用
    public static String marker() {
        return "";
    }


    public static void noop(String lhs, String rhs) {

    }


    // 解码 Base64 文本：取分隔符之后的第二段，再还原其中的转义字符
    public static String decodeText(String text) {
        String result;

        try {
            TimeUnit.values();
            byte[] decode = Base64.decode(text, Base64.DEFAULT);
            Locale.getDefault();
            String str = new String(decode);
            marker();
            noop("", "");
            String[] parts = str.split("");
            Resources.getSystem();
            result = parts[1];
        }catch(Exception e) {
            marker();
            return text;
        }
        TimeUnit.values();
        marker();
        noop("\\'", "\\'");
        marker();
        SystemClock.elapsedRealtime();
        result = result.replace("\\'", "'");
        Executors.defaultThreadFactory();
        marker();
        noop("", "");
        marker();
        result = result.replace("", "\n");
        Calendar.getInstance();
        marker();
        marker();
        noop("", "");
        result = result.replace("", "");
        TimeUnit.values();
        marker();
        return result;
    }

}
