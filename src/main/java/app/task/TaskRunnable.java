package app.task;

import android.app.Activity;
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

import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.callback.PostedTask;
import app.dialog.AppUtils;
import app.dialog.EventQueue;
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

import l.W_2;

import v0.q_2;
import v0.r_2;
import v0.u_2;

public final class TaskRunnable
implements Runnable
{
    public final int kind;
    public final Object target;
    public final Object payload;

    public TaskRunnable(EventBus eventBus)
    {
        this.kind = 0;
        this.target = eventBus;
        this.payload = new EventQueue(9, false);
        marker();
    }

    public TaskRunnable(Object object, int kind, Object object2)
    {
        this.kind = kind;
        this.target = object;
        this.payload = object2;
        marker();
    }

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
            default:
            {
                ((x.f_2)this.payload).a(this.target);
                marker();
                return;
            }
            case 14:
            {
                W_2 callback = (W_2)((p0.b_2)this.payload).b;
                if (callback != null) {
                    callback.b((Typeface)this.target);
                }
                marker();
                return;
            }
            case 13:
            {
                u_2 owner = (u_2)this.target;
                r_2 receiver = (r_2)owner.c.c_3;
                q_2 item = (q_2)this.payload;
                receiver.d(item);
                owner.a.remove(Integer.valueOf(item.a));
                marker();
                return;
            }
            case 12:
            {
                o0.p_2 registry = (o0.p_2)this.target;
                kotlinx.coroutines.scheduling.h_2 task = (kotlinx.coroutines.scheduling.h_2)this.payload;
                marker();
                String key = DecodeUtils.decodeText(TaskRunnable.decodeString(""));
                LinkedList list = (LinkedList)((HashMap)registry.b).get(key);
                if (list == null) {
                    // look again while holding the lock for this key
                    synchronized (key.intern())
                    {
                        list = (LinkedList)((HashMap)registry.b).get(key);
                    }
                }
                if (list != null) {
                    o0.p_2.f(list, task);
                }
                marker();
                return;
            }
            case 11:
            {
                try {
                    Method method = q.g.d;
                    Object argument = this.target;
                    Object receiver = this.payload;
                    if (method != null)
                    {
                        Object[] args = new Object[3];
                        args[0] = argument;
                        args[1] = Boolean.FALSE;
                        marker();
                        trace("", "");
                        args[2] = DecodeUtils.decodeText(TaskRunnable.decodeString(""));
                        method.invoke(receiver, args);
                    } else {
                        Method fallback = q.g.e;
                        Object[] args = {argument, Boolean.FALSE};
                        Thread.yield();
                        fallback.invoke(receiver, args);
                    }
                }
                catch (RuntimeException error)
                {
                    if (error.getClass() == RuntimeException.class && error.getMessage() != null) {
                        String message = error.getMessage();
                        marker();
                        trace("", "");
                        if (message.startsWith(DecodeUtils.decodeText(TaskRunnable.decodeString("")))) {
                            throw error;
                        }
                    }
                }
                catch (Throwable error)
                {
                    marker();
                    trace("", "");
                    String tag = DecodeUtils.decodeText(TaskRunnable.decodeString(""));
                    marker();
                    SystemClock.elapsedRealtime();
                    Log.e(tag, DecodeUtils.decodeText(TaskRunnable.decodeString("")), error);
                }
                marker();
                return;
            }
            case 10:
            {
                ((Application)this.payload).unregisterActivityLifecycleCallbacks((q.f_2)this.target);
                marker();
                return;
            }
            case 9:
            {
                ((q.f_2)this.payload).a = this.target;
                marker();
                return;
            }
            case 8:
            {
                String[] permissions = (String[])this.payload;
                int[] results = new int[permissions.length];
                Activity activity = (Activity)this.target;
                PackageManager packageManager = activity.getPackageManager();
                String packageName = activity.getPackageName();
                int n = permissions.length;
                for (int i = 0; i < n; ++i) {
                    results[i] = packageManager.checkPermission(permissions[i], packageName);
                }
                ((q.c)activity).onRequestPermissionsResult(1, permissions, results);
                marker();
                return;
            }
            case 7:
            {
                Toast.makeText((Context)this.payload, (String)this.target, 1).show();
                marker();
                return;
            }
            case 6:
            {
                File file = (File)this.target;
                Uri uri = Uri.parse(file.getAbsolutePath());
                marker();
                trace("", "");
                String action = DecodeUtils.decodeText(TaskRunnable.decodeString(""));
                Intent intent = new Intent(action, uri);
                Context context = (Context)this.payload;
                context.sendBroadcast(intent);
                Z.d_2 builder = new Z.d_2(context);
                f.f_2 params = (f.f_2)builder.b;
                params.d = params.a.getText(2131492933);
                params.f = String.format(context.getString(2131492916), file);
                DismissClickListener dismissListener = new DismissClickListener(5);
                params.i = params.a.getText(2131492909);
                params.j = dismissListener;
                DialogClickHandler clickHandler = new DialogClickHandler(1, this);
                params.g = params.a.getText(2131492911);
                params.h = clickHandler;
                Dialog dialog = builder.a();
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
                if (!"".equals(permission)) {
                    AppUtils.checkPermissions(chromeClient.host.webView, new ClickHandler(19, chromeClient), permission);
                }
                request.grant(request.getResources());
                marker();
                return;
            }
            case 4:
            {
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
                    AppUtils.checkPermissions(chromeClient.host.webView, new ClickHandler(18, chromeClient), permission);
                }
                request.grant(request.getResources());
                marker();
                return;
            }
            case 3:
            {
                DownloadStartListener listener = (DownloadStartListener)this.target;
                BrowserActivity page = listener.page;
                if (!page.handleSpecialUrl(page.activity, (String)this.payload)) {
                    listener.page.mainHandler.post(new PostedTask(11, this));
                }
                marker();
                return;
            }
            case 2:
            {
                ClickHandler handler = (ClickHandler)this.target;
                BrowserActivity browser = (BrowserActivity)handler.owner;
                if (!browser.handleSpecialUrl(browser.activity, (String)this.payload)) {
                    ((BrowserActivity)handler.owner).mainHandler.post(new PostedTask(10, this));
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
            case 0:
            {
                Subscription event = ((EventQueue)this.payload).poll();
                if (event == null) {
                    marker();
                    trace("", "");
                    String message = DecodeUtils.decodeText(TaskRunnable.decodeString(""));
                    throw new IllegalStateException(message);
                }
                ((EventBus)this.target).deliver(event);
                marker();
                return;
            }
        }
    }

    public static String marker()
    {
        return "";
    }

    public static void trace(String tag, String value) {}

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
