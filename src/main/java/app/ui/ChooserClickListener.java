/*
 * Handles dialog button presses for the browser screen, with the behaviour chosen by the action
 * code given at construction. Action 0 dismisses the dialog and launches an activity from a
 * decoded intent action. Action 1 dismisses it and requests the storage permissions with request
 * code 1, and action 2 starts a file chooser or camera capture depending on the pressed item.
 * Action 3 finishes the host, and any other code shows a non-cancelable alert. Chooser results
 * return to the host with request code 10000 and camera results with 11, and the camera flow
 * stores its output URI in host.cameraUri before launching.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.util.Base64;
import android.view.ViewConfiguration;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executors;

import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.dialog.AppUtils;
import androidx.core.app.ActivityCompat;

/**
 * Holds only the host and the action code; the which argument of onClick matters only for action
 * 2.
 */
public final class ChooserClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final BrowserActivity activity;

    public ChooserClickListener(BrowserActivity activity, int action) {
        this.activity = activity;
        this.action = action;
        tag();
    }

    public static String tag() {
        return "";
    }

    public static void ignore(String ignored, String value) {
    }

    // Base64-decodes the value, keeps its second part and unescapes it; returns the input on failure.
    public static String decode(String value) {
        String text;
        try {
            ViewConfiguration.getLongPressTimeout();
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            Parcel.obtain();
            String decoded = new String(bytes);
            tag();
            Executors.defaultThreadFactory();
            String[] parts = decoded.split("");
            Locale.getDefault();
            text = parts[1];
        } catch (Exception ex) {
            tag();
            return value;
        }
        tag();
        tag();
        ignore("'", "'");
        text = text.replace("\\'", "'");
        tag();
        ignore("", "");
        tag();
        ignore("\n", "\n");
        text = text.replace("", "\n");
        Locale.getDefault();
        tag();
        Calendar.getInstance();
        tag();
        ignore("", "");
        text = text.replace("", "");
        System.currentTimeMillis();
        tag();
        return text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BrowserActivity host = activity;
        switch (action) {
            case 0:
                // Dismissing first keeps the dialog from staying over the activity that is started
                // next.
                dialog.dismiss();
                tag();
                ignore("", "");
                host.startActivity(new Intent(DecodeUtils.decodeText(decode(""))));
                tag();
                break;
            case 1:
                dialog.dismiss();
                // Request code 1 is what identifies this request in the host's permission result
                // callback.
                ActivityCompat.requestPermissions(host, BrowserActivity.storagePermissions, 1);
                tag();
                break;
            case 2:
                // Item 0 takes the camera branch, items 1 and 2 open choosers, and any other
                // non-zero item builds the title but starts nothing.
                if (which != 0) {
                    tag();
                    String chooserTitle = DecodeUtils.decodeText(decode(""));
                    if (which == 2) {
                        tag();
                        String actionName = DecodeUtils.decodeText(decode(""));
                        Intent documentIntent = new Intent(actionName);
                        tag();
                        Executors.defaultThreadFactory();
                        // The wildcard MIME type lets the chooser offer documents of any type.
                        documentIntent.setType("*/*");
                        // Both chooser variants use request code 10000, so the host cannot tell
                        // them apart by code alone.
                        host.startActivityForResult(Intent.createChooser(documentIntent, chooserTitle), 10000);
                    } else if (which == 1) {
                        tag();
                        Thread.currentThread();
                        String actionName = DecodeUtils.decodeText(decode(""));
                        Intent chooserIntent = new Intent(actionName);
                        tag();
                        ignore("", "");
                        chooserIntent.addCategory(DecodeUtils.decodeText(decode("")));
                        tag();
                        ignore("", "");
                        chooserIntent.setType(DecodeUtils.decodeText(decode("")));
                        host.startActivityForResult(Intent.createChooser(chooserIntent, chooserTitle), 10000);
                    }
                } else {
                    tag();
                    System.currentTimeMillis();
                    String actionName = DecodeUtils.decodeText(decode(""));
                    new Intent(actionName);
                    File targetDir = host.getFilesDir();
                    long stamp = System.currentTimeMillis();
                    tag();
                    Locale.getDefault();
                    // The file name is the current time in milliseconds plus a decoded suffix,
                    // placed in the app's private files directory.
                    File target = new File(targetDir, String.valueOf(stamp)
                            + DecodeUtils.decodeText(decode("")));
                    // A missing target gets its parent directories created, and an existing one is
                    // deleted so the capture writes a fresh file.
                    if (!target.exists()) {
                        target.getParentFile().mkdirs();
                    } else if (target.exists()) {
                        target.delete();
                    }
                    try {
                        Intent cameraIntent = new Intent(actionName);
                        String packageName = host.getPackageName();
                        tag();
                        ignore("", "");
                        // The authority is the package name plus a decoded suffix; if no
                        // FileProvider is declared for it, getUriForFile throws
                        // IllegalArgumentException and the catch below handles it.
                        Uri uri = FileProvider.getUriForFile(host,
                                packageName + DecodeUtils.decodeText(decode("")),
                                target);
                        // The URI is stored on the host before the camera starts, so it stays set
                        // even if startActivityForResult then throws.
                        host.cameraUri = uri;
                        tag();
                        ignore("", "");
                        cameraIntent.putExtra(DecodeUtils.decodeText(decode("")), uri);
                        host.startActivityForResult(cameraIntent, 11);
                    } catch (Exception ex) {
                        // Any failure shows the exception message as a toast and calls
                        // cancelFileCallbacks on the host.
                        AppUtils.showToast(host, ex.getMessage());
                        host.cancelFileCallbacks();
                    }
                }
                tag();
                break;
            case 3:
                host.finish();
                tag();
                break;
            default:
                // Builds a new alert instead of reusing the clicked dialog; because it is not
                // cancelable, back presses and outside touches leave it open, and its only button
                // is the negative one wired to a DismissClickListener created with code 9.
                AlertDialog dialog1 = new AlertDialog.Builder(host).create();
                tag();
                ignore("", "");
                dialog1.setMessage(DecodeUtils.decodeText(decode("")));
                tag();
                ignore("", "");
                dialog1.setTitle(DecodeUtils.decodeText(decode("")));
                dialog1.setCancelable(false);
                DismissClickListener dismiss = new DismissClickListener(9);
                tag();
                ignore("", "");
                dialog1.setButton(DialogInterface.BUTTON_NEGATIVE, DecodeUtils.decodeText(decode("")), dismiss);
                dialog1.show();
                tag();
                break;
        }
    }
}
