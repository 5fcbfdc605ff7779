/*
 * Handles WebView browser-side callbacks for a WebViewSetup host, reading and writing its shared
 * fields: progress, progressBar, webView, customView, customViewCallback and loadingView. Page
 * progress hides the bar and reveals the WebView, the title goes to the browser's address field,
 * and JavaScript alerts and confirms become dialogs whose buttons answer the JsResult. Fullscreen
 * video is entered in onShowCustomView, which stores the view and its callback; onHideCustomView
 * needs both to be set to undo it. Permission requests go to TaskRunnable, and file choosers are
 * handed to BrowserActivity.
 */
package app.webview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.browser.AppFlags;
import app.browser.BrowserActivity;
import app.R;
import app.task.TaskRunnable;
import org.greenrobot.eventbus.EventBus;
import app.web.AppConfig;
import app.dialog.MessageEvent;
import app.ui.AlertDialogBuilder;
import app.ui.PromptCountdownTimer;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class WebViewChromeClient extends WebChromeClient {

    public final WebViewSetup host;

    public WebViewChromeClient(WebViewSetup host) {
        this.host = host;
        new ArrayList<>();
        marker();
    }


    /**
     * 设置进度条当前的进度百分比
     */
    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        // Example: with host.progress at 96 and a new value of 50, the bar animates from 96 to 100
        // and is hidden, since 50 is at least 40. The WebView stays hidden until a value of 60 or
        // more arrives.
        int oldProgress = host.progress;
        // 当上一个进度大于等于95，且新进度大于等于40时，将进度动画推进到100
        if(oldProgress >= 95 && newProgress >= 40) {
            host.animateProgress(oldProgress, 100, 100);
        }
        // 当最新的进度大于等于40，且进度条可见时，隐藏进度条
        if(newProgress >= 40 && host.progressBar.getVisibility() == View.VISIBLE) {
            host.progressBar.setVisibility(View.GONE);
        }
        // 当最新的进度大于等于60，且 WebView 不可见，则显示 WebView
        if(newProgress >= 60 && host.webView.getVisibility() != View.VISIBLE) {
            host.webView.setVisibility(View.VISIBLE);
        }
        super.onProgressChanged(view, newProgress);
        marker();
    }

    /**
     * 网页标题更新时，把标题交给浏览器界面显示.
     */
    @Override
    public final void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // host.host may be null, and then the title is not shown.
        BrowserActivity browser = host.host;
        if(browser != null) {
            browser.urlInput.setText(title);
        }
        marker();
    }


    /**
     * 全屏显示的函数，添加一个 View 并显示出来，如果当前页面上已经存在一个 View 了，那么回调 CustomViewCallback 的 onCustomViewHidden() 函数.
     *
     * Notify the host application that the current page has entered full screen mode.
     * The host application must show the custom View which contains the web contents -
     * video or other HTML content – full screen. While the custom view is shown,
     * the content view (the web page) should be hidden.
     *
     * @param view Is the View object to be shown.
     * @param callback Invoke this callback to notify WebChromeClient that the custom view has been dismissed.
     */
    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback) {
        boolean before = AppFlags.landscape;
        // Posts a MessageEvent on the default EventBus before any view changes.
        MessageEvent event = new MessageEvent(332341);
        EventBus.getDefault().post(event);
        String screenType = AppConfig.fullscreenMode;
        marker();
        // landscape is true only when the configured fullscreenMode equals the decoded constant.
        AppFlags.landscape = decodeText("Y8O8xJPDuseWxJF0cnVlw7rHlsSRZmLElQ==").equals(screenType);
        AppFlags.inFullscreen = true;
        if(host.activity instanceof BrowserActivity) {
            // 进入全屏模式
            ((BrowserActivity)host.activity).setFullscreen(true);
        }
        // 不显示全屏时
        if(AppConfig.noFullscreen) {
            // 通知 WebChromeClient 自定义视图已关闭.
            callback.onCustomViewHidden();
            if(host.activity instanceof BrowserActivity) {
                ((BrowserActivity)host.activity).setFullscreen(AppConfig.fullscreen);
            }
        }else {
            // 隐藏 WebView
            host.webView.setVisibility(View.GONE);

            // 已经有自定义视图在显示
            if(host.customView != null) {
                // 调用 WebChromeClient 的 onCustomViewHidden() 函数通知关闭成功.
                callback.onCustomViewHidden();
                super.onShowCustomView(view, callback);
                marker();
                return;
            }

            // 把自定义视图从原父容器中移出，再铺满添加到窗口的 DecorView 上
            if(view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            host.customView = view;
            ((ViewGroup) host.activity.getWindow().getDecorView()).addView(host.customView, params);
            // The callback is kept so that onHideCustomView can report the removal.
            host.customViewCallback = callback;
        }

        // Shows the toolbar popup and starts a PromptCountdownTimer on it.
        if(AppConfig.showPopup) {
            PopupWindow pw = ((BrowserActivity)host.activity).popupWindow;
            pw.showAsDropDown(((BrowserActivity)host.activity).findViewById(R.id.toolbar));
            PromptCountdownTimer timer = new PromptCountdownTimer(pw);
            timer.start();
        }
        // 最后执行父类定义的全屏模式
        super.onShowCustomView(view, callback);
        marker();
    }


    /**
     * 隐藏全屏控件，即当前页面从全屏模式返回.
     */
    @Override
    public final void onHideCustomView() {
        // 假如不是不需要全屏
        if(!AppConfig.noFullscreen) {
            // 如果 customView 为空，表示不用退出全屏.
            if(host.customView == null) {
                marker();
                return;
            }

            final String type = AppConfig.fullscreenMode;
            marker();
            ViewConfiguration.getLongPressTimeout();
            // force is true for any fullscreenMode other than the decoded constant and selects
            // portrait; that constant selects landscape.
            final boolean force = !type.equals(decodeText("7p+Ix5zEkcO6x5bEkWZhbHNlw7rHlsSRw7xixJM="));
            int orientation = force ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            // 设置屏幕方向
            host.activity.setRequestedOrientation(orientation);
            // 隐藏自定义View
            host.customView.setVisibility(View.GONE);
            // 把自定义View从Window容器中移除
            ViewGroup decor = (ViewGroup) host.activity.getWindow().getDecorView();
            // Removes the view from the DecorView, where onShowCustomView added it, and clears the
            // reference so the next onShowCustomView is not refused.
            decor.removeView(host.customView);
            // 把已隐藏的自定义View引用置空
            host.customView = null;
            // 调用传递过来的回调，告知Web容器自定义View已隐藏
            host.customViewCallback.onCustomViewHidden();
            // 显示WebView
            host.webView.setVisibility(View.VISIBLE);
            // 退出全屏，恢复设置中的全屏状态
            if(host.activity instanceof BrowserActivity) {
                ((BrowserActivity)host.activity).setFullscreen(AppConfig.fullscreen);
            }
        }
        marker();
    }


    @Override
    public final View getVideoLoadingProgressView() {
        // Inflated on first request and reused from host.loadingView after that.
        if(host.loadingView == null) {
            host.loadingView = LayoutInflater.from(host.activity).inflate(R.layout.video_progress, null);
        }
        View view = host.loadingView;
        marker();
        return view;
    }


    @Override
    public final boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Returning true tells WebView this alert is handled here, so the script waits until a
        // ButtonClickListener answers result. If the dialog cannot be built, cancel releases the
        // script.
        try{
            Activity context = host.activity;
            AlertDialogBuilder b = new AlertDialogBuilder(context);
            b.title = context.getString(R.string.js_dialog_title);
            b.message = message;
            b.positiveText = context.getString(R.string.dialog_positive);
            b.positiveListener = new ButtonClickListener(result, 1);
            b.negativeText = context.getString(R.string.dialog_negative);
            b.negativeListener = new ButtonClickListener(result, 0);
            b.show();
        }catch(Exception e) {
            // 弹窗失败时取消，页面脚本不再等待
            result.cancel();
        }
        return true;
    }


    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // Built like the alert dialog, but with the confirm title and listener codes 3 and 2.
        // Returning true keeps the script waiting for a button.
        AlertDialogBuilder b = new AlertDialogBuilder(host.activity);
        Context context = host.activity;
        b.title = context.getString(R.string.js_confirm_title);
        b.message = message;
        b.positiveText = context.getString(R.string.dialog_positive);
        b.positiveListener = new ButtonClickListener(result, 3);
        b.negativeText = context.getString(R.string.dialog_negative);
        b.negativeListener = new ButtonClickListener(result, 2);
        b.show();
        return true;
    }


    @Override
    public final void onPermissionRequest(final PermissionRequest request) {
        // Posted to the UI thread as TaskRunnable kind 4; this method neither grants nor denies
        // the request.
        host.activity.runOnUiThread(new TaskRunnable(this, 4, request));
        marker();
    }


    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The callback is stored on BrowserActivity for the dialog it opens. Returning true means
        // WebView waits for that callback.
        BrowserActivity activity = (BrowserActivity)host.activity;
        activity.webFileCallback = filePathCallback;
        activity.showShareDialog();
        return true;
    }


    // 返回固定的标记字符串，没有其他作用
    public static String marker() {
        return "zjyd11wqv7hquv6pp9taxsg23zvq459ybbr";
    }


    public static void noop(String lhs, String rhs) {
    }


    // 解码 Base64 文本：取分隔符之后的第二段，再还原其中的转义字符
    public static String decodeText(String text) {
        String result;

        // On any exception, such as bad Base64 or a missing separator so that parts[1] fails, the
        // input comes back unchanged.
        try {
            TimeUnit.values();
            byte[] decode = Base64.decode(text, Base64.DEFAULT);
            Executors.defaultThreadFactory();
            String str = new String(decode);
            marker();
            String[] parts = str.split("\u00fa\u01d6\u0111");
            Runtime.getRuntime();
            result = parts[1];
        }catch(Exception e) {
            marker();
            return text;
        }
        System.currentTimeMillis();
        marker();
        VelocityTracker.obtain();
        marker();
        noop("'", "'");
        // Turns \' into ', the two characters backslash-n into a newline, and drops each
        // backslash-r pair.
        result = result.replace("\\'", "'");
        Resources.getSystem();
        marker();
        noop("\\n", "\\n");
        marker();
        noop("\n", "\n");
        result = result.replace("\\n", "\n");
        System.currentTimeMillis();
        marker();
        SystemClock.elapsedRealtime();
        marker();
        noop("", "");
        result = result.replace("\\r", "");
        SystemClock.elapsedRealtime();
        marker();
        return result;
    }

}
