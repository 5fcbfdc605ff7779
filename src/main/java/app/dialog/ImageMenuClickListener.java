/*
 * Handles a choice from the image long-press menu built for an X5 hit-test result. It reads the
 * image URL from the result and then starts a background DownloadTask, copies the URL with a
 * toast, or does nothing. The dialog is cancelled in every case.
 */
package app.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.tencent.smtt.sdk.WebView;

import app.webview.DownloadTask;

/** The X5 image menu: 0 save the image, 1 set it as the wallpaper, 2 copy its URL, 3 cancel. */
public final class ImageMenuClickListener implements DialogInterface.OnClickListener {
    public final WebImageLongClickListener owner;
    public final WebView.HitTestResult result;

    public ImageMenuClickListener(WebImageLongClickListener owner, WebView.HitTestResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String url = result.getExtra();
        if (which == 0 || which == 1) {
            // Menu item 0 maps to DownloadTask mode 0 and item 1 to mode 3, and the download runs
            // on a new thread, off the UI thread.
            new Thread(new DownloadTask(url, owner.activity, which == 0 ? 0 : 3, 0)).start();
        } else if (which == 2) {
            ClipboardManager clipboard = (ClipboardManager) owner.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The URL serves as both the clip's label and its text.
            clipboard.setPrimaryClip(ClipData.newPlainText(url, url));
            Toast.makeText(owner.activity, url, Toast.LENGTH_SHORT).show();
        }
        // Reached for every choice, item 3 included, so the menu always closes.
        dialog.cancel();
    }
}
