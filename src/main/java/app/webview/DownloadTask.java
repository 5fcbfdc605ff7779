/*
 * Saves web content to local files and acts on images, each DownloadTask holding one request that
 * run carries out. The first constructor sets action to -1, so run takes the data-URL path: it
 * reads its paths and tips through both decoders, makes up a random name from the MIME type when
 * none was given, strips the header, writes under the save folder through AppConfig.saveDataUrl,
 * then toasts the path and opens the file. The second constructor passes an action of zero or
 * more, which sends run to runImage. runImage gets the bytes from openImage, then saves them to
 * Pictures, shares them, or sets them as the wallpaper.
 */
package app.webview;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.R;
import app.dialog.AppUtils;
import filetype.FileInfo;
import app.task.TaskRunnable;
import app.util.MimeTypes;
import app.util.UiMessageRunnable;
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
        // -1 marks the data-URL save, so run never mistakes this task for an image action.
        this.action = -1;
        marker();
    }

    /**
     * An image from the long-press menus, saved into the pictures folder: action 0 saves it and
     * shows the "saved" dialog (TaskRunnable kind 6), 1 shares the saved image to an app, 2 shares
     * its address natively, 3 sets it as the wallpaper.
     */
    public DownloadTask(String imageUrl, Activity activity, int action, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.fileName = "";
        this.dataUrl = imageUrl;
        this.action = action;
        marker();
    }

    public final int mode;
    /**
     * -1 for the data-URL save; 0 to 3 choose the operation in runImage.
     */
    public final int action;

    @Override
    public void run() {
        // Any action of zero or more came from the image constructor, so only data-URL saves go
        // past this point.
        if (action >= 0) {
            runImage();
            return;
        }
        marker();
        noop("", "");
        // The save prefix, folder, tips, picture-name prefix, character pool, permission names and
        // placeholder suffix are stored as encoded text and read through decodeText and then
        // DecodeUtils.decodeText.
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
            // requestPermissions only starts the request and returns at once, so this pass goes on
            // regardless; checkStoragePermission below decides whether to save now.
            if(Build.VERSION.SDK_INT > 21) {
                if(ContextCompat.checkSelfPermission(context, checkedPermission) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(context, new String[]{requestedPermission, checkedPermission}, 1);
            }

            // The cast means a task built with any other Activity throws ClassCastException, and
            // the catch below turns that into the failure toast.
            if(((BrowserActivity)context).checkStoragePermission()) {
                if(filename.equals("")) {
                    // 取 type 也即 <mime_type>，借 mime_type 获取文件后缀，然后生成一个随机文件名.
                    String t = content.substring(0, content.indexOf(";"));
                    String type = t.substring(content.indexOf(":") + 1);
                    // For "image/png" MimeTypeMap gives "png"; a type it does not know gives null,
                    // and nothing is saved.
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                    if(extension == null) {
                        AppUtils.showToast(context, invalidNameTip);
                        return;
                    }
                    final int len = 4;
                    StringBuilder sb = new StringBuilder(len);
                    Random rand = new Random();
                    // Each draw picks an index from 0 to 35, so charPool must hold at least 36
                    // characters or charAt throws.
                    for(int i = 0; i < len; i++) {
                        sb.append(charPool.charAt(rand.nextInt(36)));
                    }
                    // 至此，sb 存储着随机生成的字符串.
                    String name = new StringBuilder(sPicPrefix).append(sb).toString();
                    // The name is the picture prefix, four random characters, a dot and the
                    // extension, for example prefix + "k3x9.png".
                    filename = new StringBuilder(name).append(".").append(extension).toString();
                }
                // A name with no dot, whether given or built, is refused with a tip and nothing is
                // written.
                if(!filename.contains(".")) {
                    AppUtils.showToast(context, invalidNameTip);
                }else {
                    // Only the text after the first comma is the payload; content without a comma
                    // is passed on whole.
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
                    // The path is plain concatenation, so a name holding ".." could point outside
                    // the folder; isWithin rejects any such path before the write.
                    absolutePath = new StringBuilder(savePrefix).append(filename).toString();
                    if(!isWithin(dir, new File(absolutePath))) {
                        AppUtils.showToast(context, invalidNameTip);
                        return;
                    }
                    // AppConfig.saveDataUrl receives the payload and the target path and does the
                    // writing.
                    AppConfig.saveDataUrl(content, absolutePath);
                    // When the name ends in the placeholder suffix, the real type is read from the
                    // written file and swapped in by renaming. replace changes every occurrence of
                    // that text in the path, not only the last. If the rename fails, the old path
                    // is kept.
                    if(absolutePath.endsWith(placeholderSuffix)) {
                        File file = new File(absolutePath);
                        String suffix = FileInfo.getSuffix(file);
                        String newFileName = absolutePath.replace(placeholderSuffix, "." + suffix);
                        File newFilePath = new File(newFileName);
                        File originFilePath = new File(absolutePath);
                        if (originFilePath.renameTo(newFilePath)) {
                            absolutePath = newFileName;
                        }
                    }
                    // The toast and the open both use the final path, so after a successful rename
                    // they show the renamed file.
                    String format = String.format(context.getString(R.string.save_to_sys_album), absolutePath);
                    AppUtils.showToast(context, format);
                    MimeTypes.openFile(context, new File(absolutePath));
                }
            }
        }catch(Exception e) {
            // 保存失败时弹出提示
            marker();
            System.nanoTime();
            // Any exception in the save, from a bad header to a failed write, ends in this decoded
            // failure toast.
            AppUtils.showToast(context, DecodeUtils.decodeText(
                    decodeText(""))
            );
        }
        marker();
    }

    /** Runs on a background thread (the menus start it on one). */
    private void runImage() {
        try {
            // Action 2 shares only the address as text; nothing is downloaded.
            if (action == 2) {
                Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, dataUrl);
                activity.startActivity(Intent.createChooser(text, null));
                return;
            }
            if (action == 3) {
                // Action 3 streams the bytes straight to the wallpaper, and try-with-resources
                // closes the stream.
                try (InputStream in = openImage()) {
                    WallpaperManager.getInstance(activity).setStream(in);
                }
                return;
            }
            // Actions 0 and 1 first copy the bytes into Pictures as "IMG_" plus the current
            // milliseconds, with no extension yet.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            File file = new File(dir, "IMG_" + System.currentTimeMillis());
            try (InputStream in = openImage(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // Copies 8 KB at a time until read returns -1.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // FileInfo.getSuffix works out the extension from the saved file, and a rename adds
            // it; if the rename fails, the bare name is used.
            File image = new File(file.getPath() + "." + FileInfo.getSuffix(file));
            if (!file.renameTo(image)) {
                image = file;
            }
            // runImage is not on the UI thread, so the "saved" dialog is posted to it.
            if (action == 0) {
                activity.runOnUiThread(new TaskRunnable(image, 6, activity));
            } else {
                // Other actions share the file through a FileProvider URI, with the package name
                // as the authority. The read grant lets the chosen app open it.
                Intent share = new Intent(Intent.ACTION_SEND).setType(MimeTypes.getMimeType(image))
                        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName(), image))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(share, null));
            }
        } catch (Exception e) {
            // Failures in any branch show the exception text as a short toast, posted to the UI
            // thread.
            activity.runOnUiThread(new UiMessageRunnable(activity, e.toString(), Toast.LENGTH_SHORT));
        }
    }

    /** The image's bytes: decoded from a data URL, or fetched from its address. */
    private InputStream openImage() throws IOException {
        // A data URL is decoded from the text after its first comma: "data:image/png;base64,AAAA"
        // yields the bytes of "AAAA". The caller closes the returned stream.
        if (dataUrl.startsWith("data:")) {
            return new ByteArrayInputStream(Base64.decode(dataUrl.substring(dataUrl.indexOf(",") + 1), Base64.DEFAULT));
        }
        return new URL(dataUrl).openStream();
    }

    /**
     * Tells whether target, once "." and ".." are resolved by getCanonicalPath, lies under base.
     * The added separator keeps a sibling such as /data/dl2 from passing as inside /data/dl.
     */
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

        // On any exception, such as bad Base64 or a split with fewer than two pieces so that
        // parts[1] fails, the input comes back unchanged.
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
        // Turns each backslash-quote pair into a plain quote.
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
