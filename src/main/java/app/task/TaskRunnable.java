/*
 * Runs one of several small UI and browser actions, chosen by the kind code fixed at construction.
 * Each action casts target and payload to the types it expects. Kinds 1 to 3 load or route a URL
 * through BrowserActivity. Kinds 4 and 5 answer a web page's permission request for two different
 * WebView engines, kind 6 announces a saved file and asks the user about it, and kind 7 shows a
 * toast. Strings that the actions compare or send come from decodeString followed by
 * DecodeUtils.decodeText.
 */
package app.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.R;
import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.callback.PostedTask;
import app.dialog.AppUtils;
import app.ui.DialogClickHandler;
import app.ui.DismissClickListener;
import app.ui.DownloadStartListener;
import app.webview.BrowserChromeClient;
import app.webview.WebViewChromeClient;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Executors;

/**
 * All fields are final, so one instance always performs the same action. Instances are run as
 * Runnables and are also handed to the dialog handlers and posted tasks they create.
 */
public final class TaskRunnable
implements Runnable
{
    /**
     * Selects the branch in run. Values outside 1 to 7 make run do nothing, because the switch has
     * no default.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Stores operands in (target, kind, payload) order. For example, new TaskRunnable(browser, 1,
     * url) later loads url in browser.
     */
    public TaskRunnable(Object object, int kind, Object object2)
    {
        this.kind = kind;
        this.target = object;
        this.payload = object2;
        marker();
    }

    /**
     * Takes the payload first and the target second, the reverse of the other constructor, so
     * callers must match this order. The boolean only selects this signature and is not stored.
     */
    public TaskRunnable(Object object, Object object2, int kind, boolean flag)
    {
        this.kind = kind;
        this.payload = object;
        this.target = object2;
        marker();
    }

    @Override
    public final void run()
    {
        switch (this.kind)
        {
            case 7:
            {
                // The payload is the Context and the target is the message text. Any other types
                // fail the casts with a ClassCastException.
                Toast.makeText((Context)this.payload, (String)this.target, Toast.LENGTH_LONG).show();
                marker();
                return;
            }
            case 6:
            {
                File file = (File)this.target;
                // The URI is parsed from the bare absolute path, so it carries no scheme.
                Uri uri = Uri.parse(file.getAbsolutePath());
                marker();
                trace("", "");
                String action = DecodeUtils.decodeText(TaskRunnable.decodeString(""));
                Intent intent = new Intent(action, uri);
                Context context = (Context)this.payload;
                // The broadcast is sent before the dialog is built, so receivers are told about
                // the file whether or not the user ever answers.
                context.sendBroadcast(intent);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getText(R.string.tip_title));
                builder.setMessage(String.format(context.getString(R.string.file_saved), file));
                DismissClickListener dismissListener = new DismissClickListener(5);
                builder.setNegativeButton(context.getText(R.string.dialog_negative), dismissListener);
                DialogClickHandler clickHandler = new DialogClickHandler(1, this);
                builder.setPositiveButton(context.getText(R.string.dialog_positive), clickHandler);
                Dialog dialog = builder.create();
                // Not cancelable, so back presses and outside taps cannot close it and the user
                // must pick a button. The positive handler gets this runnable, which gives it the
                // same file and context.
                dialog.setCancelable(false);
                dialog.show();
                marker();
                return;
            }
            case 5:
            {
                com.tencent.smtt.export.external.interfaces.PermissionRequest request = (com.tencent.smtt.export.external.interfaces.PermissionRequest)this.payload;
                String[] resources = request.getResources();
                BrowserChromeClient chromeClient = (BrowserChromeClient)this.target;
                int n = resources.length;
                marker();
                Looper.getMainLooper();
                String permission = "";
                // Each resource is tested against several decoded tokens, and a later match
                // overwrites permission. If resources [a, b] both match, b's permission is the one
                // checked.
                for (int i = 0; i < n; ++i) {
                    String resource = resources[i];
                    marker();
                    if (!resource.contains(DecodeUtils.decodeText(TaskRunnable.decodeString("")))) {
                        marker();
                        trace("", "");
                        if (resource.contains(DecodeUtils.decodeText(TaskRunnable.decodeString("")))) {
                            marker();
                            trace("", "");
                            permission = DecodeUtils.decodeText(TaskRunnable.decodeString(""));
                        }
                    } else {
                        marker();
                        trace("", "");
                        permission = DecodeUtils.decodeText(TaskRunnable.decodeString(""));
                    }
                    marker();
                    VelocityTracker.obtain();
                    if (!resource.contains(DecodeUtils.decodeText(TaskRunnable.decodeString("")))) {
                        marker();
                        if (!resource.contains(DecodeUtils.decodeText(TaskRunnable.decodeString("")))) {
                            continue;
                        }
                    }
                    marker();
                    ViewConfiguration.getPressedStateDuration();
                    permission = DecodeUtils.decodeText(TaskRunnable.decodeString(""));
                }
                // A non-empty permission starts AppUtils.checkPermissions with a kind 19
                // ClickHandler bound to the chrome client, asking through the host activity.
                if (!"".equals(permission)) {
                    AppUtils.checkPermissions(chromeClient.host.activity, new ClickHandler(19, chromeClient), permission);
                }
                // The grant covers every requested resource, not only the matched one. An empty
                // permission means no token matched, and the request is granted without any system
                // check.
                if ("".equals(permission) || ContextCompat.checkSelfPermission(chromeClient.host.activity, permission) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
                marker();
                return;
            }
            case 4:
            {
                // Same flow as kind 5, but for the platform android.webkit request and
                // WebViewChromeClient, with a kind 18 ClickHandler.
                PermissionRequest request = (PermissionRequest)this.payload;
                String[] resources = request.getResources();
                WebViewChromeClient chromeClient = (WebViewChromeClient)this.target;
                int n = resources.length;
                marker();
                Executors.defaultThreadFactory();
                String permission = "";
                for (int i = 0; i < n; ++i) {
                    String resource = resources[i];
                    marker();
                    trace("", "");
                    if (!resource.contains(DecodeUtils.decodeText(TaskRunnable.decodeString("")))) {
                        marker();
                        trace("", "");
                        if (resource.contains(DecodeUtils.decodeText(TaskRunnable.decodeString("")))) {
                            marker();
                            Thread.yield();
                            permission = DecodeUtils.decodeText(TaskRunnable.decodeString(""));
                        }
                    } else {
                        marker();
                        Thread.yield();
                        permission = DecodeUtils.decodeText(TaskRunnable.decodeString(""));
                    }
                    marker();
                    trace("", "");
                    if (!resource.contains(DecodeUtils.decodeText(TaskRunnable.decodeString("")))) {
                        marker();
                        trace("", "");
                        if (!resource.contains(DecodeUtils.decodeText(TaskRunnable.decodeString("")))) {
                            continue;
                        }
                    }
                    marker();
                    trace("", "");
                    permission = DecodeUtils.decodeText(TaskRunnable.decodeString(""));
                }
                if (!"".equals(permission)) {
                    AppUtils.checkPermissions(chromeClient.host.activity, new ClickHandler(18, chromeClient), permission);
                }
                if ("".equals(permission) || ContextCompat.checkSelfPermission(chromeClient.host.activity, permission) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
                marker();
                return;
            }
            case 3:
            {
                DownloadStartListener listener = (DownloadStartListener)this.target;
                BrowserActivity page = listener.browser;
                // A true result from handleSpecialUrl means the URL was consumed. Otherwise a kind
                // 11 PostedTask carrying this runnable is posted to the browser's main handler, so
                // the follow-up runs later on that handler's thread rather than inside run.
                if (!page.handleSpecialUrl(page.activity, (String)this.payload)) {
                    listener.browser.mainHandler.post(new PostedTask(11, this));
                }
                marker();
                return;
            }
            case 2:
            {
                // The target is a ClickHandler whose own target is the BrowserActivity. Routing
                // matches kind 3, but the fallback PostedTask has kind 10.
                ClickHandler handler = (ClickHandler)this.target;
                BrowserActivity browser = (BrowserActivity)handler.target;
                if (!browser.handleSpecialUrl(browser.activity, (String)this.payload)) {
                    ((BrowserActivity)handler.target).mainHandler.post(new PostedTask(10, this));
                }
                marker();
                return;
            }
            case 1:
            {
                ((BrowserActivity)this.target).loadUrl((String)this.payload);
                marker();
                return;
            }
        }
    }

    /**
     * Always returns an empty string, and every caller discards the result, so these calls do not
     * change any action's outcome.
     */
    public static String marker()
    {
        return "";
    }

    /**
     * The body is empty, so every trace call does nothing whatever its arguments.
     */
    public static void trace(String tag, String value) {}

    /**
     * Decodes Base64 with the DEFAULT flag into text using the platform charset and keeps the
     * element at index 1 of a split. It then applies three replacements in a fixed order.
     * Malformed Base64 or a split too short to have index 1 throws inside the try, and the input
     * is returned unchanged.
     */
    public static String decodeString(String base64)
    {
        String part;
        try {
            Collections.emptySet();
            byte[] bytes = Base64.decode(base64, 0);
            String decoded = new String(bytes);
            marker();
            trace("", "");
            part = decoded.split("")[1];
        } catch (Exception e) {
            marker();
            return base64;
        }
        SystemClock.uptimeMillis();
        marker();
        trace("\\'", "\\'");
        marker();
        trace("'", "'");
        // Replacements run only once the split has succeeded. Escaped \' sequences become plain
        // quotes before the other two replacements are applied.
        part = part.replace("\\'", "'");
        marker();
        Calendar.getInstance();
        marker();
        trace("\n", "\n");
        part = part.replace("", "\n");
        Collections.emptySet();
        marker();
        Looper.getMainLooper();
        marker();
        ViewConfiguration.getLongPressTimeout();
        part = part.replace("", "");
        Executors.defaultThreadFactory();
        marker();
        return part;
    }
}
