/*
 * Connects the X5 WebView's browser-chrome callbacks for one WebViewHelper to its activity.
 * JavaScript alerts and confirms, and geolocation prompts, become AlertDialogBuilder dialogs whose
 * buttons later answer the pending JsResult or callback. Full-screen video is shown by putting the
 * page's custom view on the window's decor view, and onHideCustomView takes it off again. Load
 * progress drives the progress bar and WebView visibility. Shared state lives in fields of the
 * helper (customView, customViewCallback, progress, placeholderView) and in static AppConfig and
 * AppFlags settings. File-chooser callbacks are stored on the activity before its share dialog
 * opens, so the helper's activity must be a BrowserActivity.
 */
package app.webview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Parcel;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import app.R;
import app.browser.AppFlags;
import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.dialog.MessageEvent;
import org.greenrobot.eventbus.EventBus;
import app.task.TaskRunnable;
import app.ui.AlertDialogBuilder;
import app.ui.DismissClickListener;
import app.web.AppConfig;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class BrowserChromeClient extends WebChromeClient
{
	public final WebViewHelper host;
	public BrowserChromeClient(WebViewHelper host)
	{
		this.host = host;
		new ArrayList<>();
		marker();
	}

	/**
	 * Base64-decodes the input with default flags, splits the text and keeps the element at index
	 * 1, then unescapes quotes. Any exception returns the input unchanged, including an
	 * out-of-range index when the split gives fewer than two elements.
	 */
	public static String decodeText(String encoded) {
		String result;
		try {
			Locale.getDefault();
			byte[] decodedBytes = Base64.decode(encoded, 0);
			ViewConfiguration.getPressedStateDuration();
			String decodedString = new String(decodedBytes);
			marker();
			noopCompare("", "");
			String[] parts = decodedString.split("");
			Collections.emptySet();
			result = parts[1];
		} catch (Exception e) {
			marker();
			return encoded;
		}
		Collections.emptySet();
		marker();
		noopCompare("\\'", "\\'");
		marker();
		noopCompare("'", "'");
		// Turns each escaped quote \' into a plain quote.
		String s2 = result.replace("\\'", "'");
		Calendar.getInstance();
		marker();
		Locale.getDefault();
		marker();
		Resources.getSystem();
		String s41 = s2.replace("", "\n");
		Parcel.obtain();
		marker();
		noopCompare("", "");
		marker();
		String s5 = s41.replace("", "");
		System.nanoTime();
		marker();
		return s5;
	}

	public static String marker(){ return ""; };
	public static void noopCompare(String a, String b){};


	/**
	 * Shows a dialog naming the host of the page's current URL. Its positive button carries the
	 * callback and origin in a type-0 DialogClickListener, which grants the request, and its
	 * negative button only dismisses.
	 */
	@Override
	public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback)
	{
		WebViewHelper helper = this.host;
		marker();
		noopCompare("", "");
		String prefix = DecodeUtils.decodeText(decodeText(""));
		// new URL throws when the WebView's URL is null or malformed. The exception is swallowed
		// here, so no dialog appears in that case.
		try
		{
			AlertDialogBuilder builder = new AlertDialogBuilder(helper.activity);
			builder.title = helper.activity.getString(R.string.js_dialog_title);
			StringBuilder messageBuilder = new StringBuilder(prefix);
			URL url = new URL(helper.webView.getUrl());
			messageBuilder.append(url.getHost());
			marker();
			TimeUnit.values();
			messageBuilder.append(DecodeUtils.decodeText(decodeText("")));
			builder.message = messageBuilder.toString();
			marker();
			noopCompare("", "");
			String tag = DecodeUtils.decodeText(decodeText(""));
			// The arguments (callback, origin, 0) match the (owner, data, type) constructor, so
			// owner is the callback and data is the origin, as onClick case 0 expects.
			DialogClickListener listener = new DialogClickListener(callback, origin, 0);
			builder.positiveText = tag;
			builder.positiveListener = listener;
			marker();
			noopCompare("", "");
			String cancelTag = DecodeUtils.decodeText(decodeText(""));
			DismissClickListener dismiss = new DismissClickListener(4);
			builder.negativeText = cancelTag;
			builder.negativeListener = dismiss;
			builder.show();
		}
		catch (Exception exception)
		{
		}
		// Runs whether or not the dialog was built.
		super.onGeolocationPermissionsShowPrompt(origin, callback);
		marker();
	}

	@Override
	public final void onHideCustomView()
	{
		// With noFullscreen set, onShowCustomView never attaches a view, so there is nothing to
		// undo.
		if (!AppConfig.noFullscreen)
		{
			WebViewHelper helper = this.host;
			if (helper.customView == null)
			{
				marker();
				return;
			}
			String orientation = AppConfig.orientation;
			marker();
			noopCompare("", "");
			boolean portrait = true;
			// Landscape is restored only when the configured orientation equals the string
			// decodeText("") returns; every other value restores portrait.
			if (orientation.equals(decodeText(""))) portrait = false;
			Activity activity = helper.activity;
			int orientationVal = portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			activity.setRequestedOrientation(orientationVal);
			helper.customView.setVisibility(View.GONE);
			((ViewGroup) activity.getWindow().getDecorView()).removeView(helper.customView);
			helper.customView = null;
			// The view is detached and the field cleared before the WebView is told the custom
			// view is gone.
			helper.customViewCallback.onCustomViewHidden();
			helper.webView.setVisibility(View.VISIBLE);
			if (activity instanceof BrowserActivity)
			{
				((BrowserActivity) activity).setFullscreen(AppConfig.fullscreen);
			}
		}
		marker();
	}

	/**
	 * Returning true keeps the WebView from showing its own alert, so one of the two listeners
	 * must finish the JsResult.
	 */
	@Override
	public final boolean onJsAlert(WebView view, String url, String message, JsResult result)
	{
		WebViewHelper helper = this.host;
		try
		{
			Activity activity = helper.activity;
			Context context = helper.activity;
			AlertDialogBuilder builder = new AlertDialogBuilder(activity);
			builder.title = context.getString(R.string.js_dialog_title);
			builder.message = message;
			String positiveTag = context.getString(R.string.dialog_positive);
			JsResultClickListener positiveListener = new JsResultClickListener(result, 1);
			builder.positiveText = positiveTag;
			builder.positiveListener = positiveListener;
			String negativeTag = context.getString(R.string.dialog_negative);
			JsResultClickListener negativeListener = new JsResultClickListener(result, 0);
			builder.negativeText = negativeTag;
			builder.negativeListener = negativeListener;
			builder.show();
		}
		catch (Exception exception)
		{
			// When the dialog cannot be built, the result is cancelled so the page's script does
			// not wait for an answer forever.
			result.cancel();
		}
		return true;
	}

	/**
	 * Works like onJsAlert but uses codes 3 and 2 and has no try block, so an exception while
	 * building the dialog reaches the caller.
	 */
	@Override
	public final boolean onJsConfirm(WebView view, String url, String message, JsResult result)
	{
		WebViewHelper helper = this.host;
		AlertDialogBuilder builder = new AlertDialogBuilder(helper.activity);
		Context context = helper.activity;
		builder.title = context.getString(R.string.js_confirm_title);
		builder.message = message;
		String okTag = context.getString(R.string.dialog_positive);
		JsResultClickListener okListener = new JsResultClickListener(result, 3);
		builder.positiveText = okTag;
		builder.positiveListener = okListener;
		String cancelTag = context.getString(R.string.dialog_negative);
		JsResultClickListener cancelListener = new JsResultClickListener(result, 2);
		builder.negativeText = cancelTag;
		builder.negativeListener = cancelListener;
		builder.show();
		return true;
	}

	@Override
	public final void onPermissionRequest(PermissionRequest permissionRequest)
	{
		// Hands the request to TaskRunnable with code 5 on the activity's main thread.
		this.host.activity.runOnUiThread(new TaskRunnable(this, 5, permissionRequest));
		marker();
	}

	/**
	 * Takes the target from newProgress and the starting point from the stored helper.progress,
	 * which this method never updates. Example: stored 97, new 45 animates 97 to 100, hides the
	 * bar because 45 ≥ 40, and leaves the WebView as it is until progress reaches 60.
	 */
	@Override
	public final void onProgressChanged(WebView view, int newProgress)
	{
		WebViewHelper helper = this.host;
		int currentProgress = helper.progress;
		boolean hit95 = currentProgress >= 95;
		boolean progressHigh = newProgress >= 40;
		if (hit95 && progressHigh)
		{
			helper.animateProgress(currentProgress, 100, 100);
		}

		boolean progressOver40 = newProgress >= 40;
		ProgressBar progressBar = helper.progressBar;
		if (progressOver40 && progressBar.getVisibility() == View.VISIBLE)
		{
			helper.progressBar.setVisibility(View.GONE);
		}

		boolean progressOver60 = newProgress >= 60;
		if (progressOver60 && helper.webView.getVisibility() != View.VISIBLE)
		{
			helper.webView.setVisibility(View.VISIBLE);
		}

		super.onProgressChanged(view, newProgress);
		marker();
	}

	@Override
	public final void onReceivedTitle(WebView webView, String title)
	{
		super.onReceivedTitle(webView, title);
		WebViewHelper helper = this.host;
		helper.getClass();
		// helper.host may be null, so the title is only copied into the activity's URL field when
		// an activity is attached.
		BrowserActivity browser = helper.host;
		if (browser != null)
		{
			browser.urlInput.setText(title);
		}
		marker();
	}
	/**
	 * Switches to full screen. The page's view is added to the decor view unless noFullscreen is
	 * set, in which case the WebView is told at once that the view is hidden and the configured
	 * fullscreen state is restored.
	 */
	@Override
	public final void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback)
	{
		boolean wasLandscape = AppFlags.landscape;
		MessageEvent msg = new MessageEvent(332341);
		EventBus.getDefault().post(msg);
		String orientation = AppConfig.orientation;
		marker();
		noopCompare("", "");
		// AppFlags.landscape records whether the configured orientation matches that decoded
		// value.
		AppFlags.landscape = decodeText("").equals(orientation);
		AppFlags.inFullscreen = true;

		WebViewHelper helper = this.host;
		Activity activity = helper.activity;
		if (activity instanceof BrowserActivity)
		{
			BrowserActivity browser = (BrowserActivity) activity;
			browser.setFullscreen(true);
		}
		if (AppConfig.noFullscreen)
		{
			callback.onCustomViewHidden();
			if (activity instanceof BrowserActivity)
			{
				((BrowserActivity) activity).setFullscreen(AppConfig.fullscreen);
			}
		}
		else
		{
			helper.webView.setVisibility(View.GONE);
			// Only one custom view is kept at a time: a second request is refused by reporting it
			// hidden, and this early return skips the popup.
			if (helper.customView != null)
			{
				callback.onCustomViewHidden();
				super.onShowCustomView(view, callback);
				marker();
				return;
			}

			// A View can have only one parent, so it is removed from its current parent before
			// addView, which would otherwise throw.
			if (view.getParent() != null)
			{
				((ViewGroup) view.getParent()).removeView(view);
			}
			// -1 is MATCH_PARENT, so the view fills the window in both directions.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
			helper.customView = view;

			// 전체 화면으로 뷰 추가
			ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
			decor.addView(helper.customView, params);
			helper.customViewCallback = callback;
		}
		// Also runs in the noFullscreen branch. The cast is unchecked, so showPopup needs a
		// BrowserActivity.
		if (AppConfig.showPopup) {
			BrowserActivity browserActivity = (BrowserActivity) activity;
			PopupWindow popup = browserActivity.popupWindow;
			View anchor = browserActivity.findViewById(R.id.toolbar);
			popup.showAsDropDown(anchor);
			Thread t = new PopupThread(popup);
			t.start();
		}
		super.onShowCustomView(view, callback);
		marker();
	}

	@Override
	public final boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
	{
		WebViewHelper helper = this.host;
		BrowserActivity activity = (BrowserActivity) helper.activity;
		// The newer chooser callback goes into fileCallbackAlt, separate from openFileChooser's
		// fileCallback. Returning true tells the WebView the result will come back through that
		// callback.
		activity.fileCallbackAlt = filePathCallback;
		activity.showShareDialog();
		return true;
	}

	@Override
	public final void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture)
	{
		WebViewHelper helper = this.host;
		BrowserActivity activity = (BrowserActivity) helper.activity;
		activity.fileCallback = uploadMsg;
		activity.showShareDialog();
		marker();
	}
	/**
	 * Inflates the loading layout once and caches it on the helper, so later calls return the same
	 * view.
	 */
	@Override
	public final View getVideoLoadingProgressView()
	{
		WebViewHelper helper = this.host;
		if (helper.placeholderView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(helper.activity);
			int layout = R.layout.video_progress;
			helper.placeholderView = inflater.inflate(layout, null);
		}
		View placeholderView = helper.placeholderView;
		marker();
		return placeholderView;
	}
}
