/*
 * Routes messages on one Handler to one of three behaviours, chosen once by the constructor
 * through mode. With a ScanActivity, result messages show a toast and close the scan screen. With
 * a BrowserActivity, message 1 builds and configures either the X5 web view or the system WebView
 * according to AppFlags, then wires a pull-to-refresh frame. With no argument, messages forward
 * dialog button clicks or dismiss a dialog, using strings decoded by decodeLabel and
 * DecodeUtils.decodeText.
 */
package app.web;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.utils.TbsLog;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.concurrent.Executors;

import app.R;
import app.base.TencentWebView;
import app.browser.AppFlags;
import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.dialog.HostActivity;
import app.dialog.LongPressHandler;
import app.dialog.WebImageLongClickListener;
import app.browser.core.scanner.activity.ScanActivity;
import app.task.ClickHandler;
import app.ui.BrowserWebClient;
import app.ui.ClickBlocker;
import app.ui.DownloadStartListener;
import app.ui.PageWebViewClient;
import app.ui.PeriodicTask;
import app.ui.PullRefreshHandler;
import app.webview.WebViewHelper;
import app.webview.WebViewSetup;
import app.webview2.ChildWebView;
import app.webview2.TouchWebView;

public final class WebHandler extends Handler {

	/**
	 * Set only by the constructors: 0 for the no-argument form, 1 for a ScanActivity, 2 for a
	 * BrowserActivity; handleMessage switches on it.
	 */
	public final int mode;
	/**
	 * Mode 2 holds the BrowserActivity directly, mode 1 a WeakReference to the ScanActivity;
	 * handleMessage casts it to match the mode.
	 */
	public Object target;

	public WebHandler() {
		super();
		mode = 0;
		placeholder();
	}

	public WebHandler(BrowserActivity browserActivity) {
		super();
		mode = 2;
		target = browserActivity;
		placeholder();
	}

	/**
	 * The weak reference lets the scan activity be collected while messages are still queued;
	 * handleMessage skips the message once get() returns null.
	 */
	public WebHandler(ScanActivity weakReference) {
		super();
		mode = 1;
		target = new WeakReference<ScanActivity>(weakReference);
		placeholder();
	}

	/**
	 * Returns an empty string with no side effects; every call here discards the result.
	 */
	public static String placeholder() { return ""; }
	public static void traceStep(String left, String right) {}
	@Override
	public final void handleMessage(Message message) {
		// Switch cases match by value, so placing default before case 0 does not change dispatch;
		// mode 2 and any other value besides 0 and 1 reach default.
		switch (mode) {
			case 1: {
				HostActivity dialog = ((WeakReference<HostActivity>)target).get();
				if (dialog != null) {
					if (message != null) {
						ScanActivity activity = (ScanActivity) dialog;
						int what = message.what;
						placeholder();
						ViewConfiguration.getLongPressTimeout();
						String header = DecodeUtils.decodeText(decodeLabel(""));
						// 102 always toasts the decoded header before closing. 101 toasts only
						// when the String in obj is null or empty, and closes in both cases. Any
						// other code is ignored.
						if (what != 101) {
							if (what == 102) {
								Toast.makeText(activity, header, Toast.LENGTH_SHORT).show();
								// The progress dialog is dismissed after finish(), and only if one
								// was created.
								activity.finish();
								if (activity.progressDialog != null) {
									activity.progressDialog.dismiss();
								}
							}
						} else {
							String result = (String) message.obj;
							if (TextUtils.isEmpty(result)) {
								Toast.makeText(activity, header, Toast.LENGTH_SHORT).show();
							}
							activity.finish();
							if (activity.progressDialog != null) {
								activity.progressDialog.dismiss();
							}
						}
					}
				}
				placeholder();
			} break;
			default: {
				// A what of 0 does nothing at all; any value other than 0 and 1 only reaches
				// super.handleMessage.
				if (message.what != 0) {
					if (message.what == 1) {
						boolean hasX5Core = AppFlags.x5Enabled;
						placeholder();
						traceStep("", "");
						String cookieDir = DecodeUtils.decodeText(decodeLabel(""));
						placeholder();
						Runtime.getRuntime();
						String localDb = DecodeUtils.decodeText(decodeLabel(""));
						BrowserActivity self = (BrowserActivity) target;
						// AppFlags.x5Enabled selects the X5 branch. In each branch
						// AppFlags.pullRefresh picks which of two layout views becomes both
						// currentView and the typed web view field.
						if (hasX5Core) {
							self.x5WebView = AppFlags.pullRefresh ? (ChildWebView) (self.currentView = (ViewGroup) self
									.findViewById(R.id.webview_c))
									: (ChildWebView) (self.currentView = (ViewGroup) self
											.findViewById(R.id.webview_a));
							self.x5WebView.setDrawingCacheEnabled(true);
							RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(-1, -1);
							self.currentView.setLayoutParams(rlParams);
							// With long presses disallowed, a blocking listener is installed and a
							// PeriodicTask is posted 2000 ms later on a new Handler bound to this
							// thread's looper.
							if (!AppFlags.longPressAllowed) {
								self.currentView
										.setOnLongClickListener(new ClickBlocker(0));
								Handler handler = new Handler();
								handler.postDelayed(new PeriodicTask(self, handler, 0),
										2000);
							}
							self.initProgressBar();
							self.x5WebView.setWebViewPage(self);
							self.x5WebView.setDownloadListener(new ClickHandler(17, self));
							new WebViewHelper(self, self.x5WebView,
									self.progressBar, self.activity);
							// Long-press image handling is attached only when the flag allows it,
							// so exactly one of the two listeners is set.
							if (AppFlags.longPressAllowed)
							self.x5WebView
									.setOnLongClickListener(new WebImageLongClickListener(
											self, self.x5WebView));
							WebSettings settings = self.x5WebView.getSettings();
							settings.setAllowFileAccess(true);
							settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
							settings.setSupportZoom(false);
							settings.setBuiltInZoomControls(false);
							settings.setDisplayZoomControls(false);
							settings.setUseWideViewPort(true);
							settings.setSupportMultipleWindows(false);
							settings.setLoadWithOverviewMode(true);

							// 开启JavaScript支持
							settings.setAppCacheEnabled(true);
							settings.setDatabaseEnabled(true);
							settings.setDomStorageEnabled(true);
							settings.setJavaScriptEnabled(true);
							settings.setGeolocationEnabled(true);

							// Mode 2 matches MIXED_CONTENT_COMPATIBILITY_MODE, the constant used
							// in the system WebView branch.
							settings.setMixedContentMode(2);// 是否允许在一个https连接中加载其他协议的资源
							settings.setDisplayZoomControls(false);
							settings.setUseWideViewPort(true);
							settings.setLoadWithOverviewMode(true);
							settings.setAppCacheMaxSize(Long.MAX_VALUE);

							// 设置缓存
							placeholder();
							traceStep("", "");
							String appCachePath = DecodeUtils.decodeText(decodeLabel(""));
							// getDir with mode 0 (MODE_PRIVATE) creates the named app directory if
							// needed; its path becomes the cache location.
							settings.setAppCachePath(self.getDir(appCachePath, 0).getPath());

							// 设置数据库
							settings.setDatabasePath(self.getDir(localDb, 0).getPath());
							settings.setGeolocationDatabasePath(self
									.getDir(cookieDir, 0).getPath());

							// 开启插件
							settings.setPluginState(com.tencent.smtt.sdk.WebSettings.PluginState.ON_DEMAND);
							self.x5WebView.setWebViewClient(new BrowserWebClient(0, self));

							// The home page loads before the timing and cookie steps below unless
							// AppFlags.skipHomeLoad is set.
							if (!AppFlags.skipHomeLoad) {
								self.loadHomeUrl();
							}

							// 记录当前系统时间

							long l = System.currentTimeMillis();
							placeholder();
							traceStep("", "");
							String msg = DecodeUtils.decodeText(decodeLabel(""));

							String s = new StringBuilder(msg).append(
									System.currentTimeMillis() - l).toString();

							placeholder();
							Parcel.obtain();
							TbsLog.d(DecodeUtils.decodeText(decodeLabel("")), s);

							// createInstance must run before getInstance below;
							// configureX5Extension sits between them, and the final sync pushes
							// cookies to storage.
							CookieSyncManager.createInstance(self);
							self.configureX5Extension();
							CookieSyncManager.getInstance().sync();
						} else {
							self.systemWebView = AppFlags.pullRefresh ? (TouchWebView) (self.currentView = (ViewGroup) self
									.findViewById(R.id.webview_d))
									: (TouchWebView) (self.currentView = (ViewGroup) self
											.findViewById(R.id.webview_b));
							self.systemWebView.setDrawingCacheEnabled(true);
							RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(-1, -1);
							// The layout params go on systemWebView, the same object just stored
							// in currentView.
							self.systemWebView.setLayoutParams(rlParams);
							if (!AppFlags.longPressAllowed) {
								self.systemWebView
										.setOnLongClickListener(new ClickBlocker(1));
								Handler handler = new Handler();
								handler.postDelayed(new PeriodicTask(self, handler,
										1), 2000);
							}
							self.initProgressBar();
							self.systemWebView.setWebViewPage(self);
							self.systemWebView
									.setDownloadListener(new DownloadStartListener(
											self));
							new WebViewSetup(self, self.systemWebView,
									self.progressBar, self.activity);
							final TouchWebView webview = self.systemWebView;
							if (AppFlags.longPressAllowed)
							webview.setOnLongClickListener(new LongPressHandler(self,
									webview));
							self.systemWebView
									.setWebViewClient(new PageWebViewClient(
											0, self));
							android.webkit.WebSettings settings = self.systemWebView
									.getSettings();
							settings.setAllowFileAccess(true);
							settings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
							settings.setSupportZoom(false);
							settings.setBuiltInZoomControls(false);
							settings.setDisplayZoomControls(false);
							settings.setUseWideViewPort(true);
							settings.setSupportMultipleWindows(false);
							settings.setDomStorageEnabled(true);
							settings.setJavaScriptEnabled(true);
							settings.setGeolocationEnabled(true);
							settings.setSavePassword(false);
							settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
							settings.setDisplayZoomControls(false);
							settings.setUseWideViewPort(true);
							settings.setLoadWithOverviewMode(true);
							settings.setDatabasePath(self
									.getDir(localDb, 0).getPath());
							settings.setGeolocationDatabasePath(self
									.getDir(cookieDir, 0).getPath());
							settings.setPluginState(android.webkit.WebSettings.PluginState.ON_DEMAND);
							if (!AppFlags.skipHomeLoad) {
								self.loadHomeUrl();
							}
							System.currentTimeMillis();
							CookieSyncManager.createInstance(self);
							self.configureX5Extension();
							CookieSyncManager.getInstance().sync();
						}

						// The runtime type of currentView, not the x5 flag, decides which refresh
						// frame is wired. With pull-to-refresh on, the plain web view is hidden
						// and the frame shown; with it off, the reverse.
						if (self.currentView instanceof TencentWebView) {
							PtrClassicFrameLayout swipeRefresh = (PtrClassicFrameLayout) self
									.findViewById(R.id.ptr_frame);
							self.findViewById(R.id.webview_a).setVisibility(AppFlags.pullRefresh ? View.GONE : View.VISIBLE);
							swipeRefresh.setVisibility(AppFlags.pullRefresh ? View.VISIBLE : View.GONE);
							// This handler is passed as the object the frame ties its last-update
							// time to, and is handed to the PtrHandler.
							swipeRefresh.setLastUpdateTimeRelateObject(this);
							swipeRefresh.setPtrHandler(new PullRefreshHandler(this,
									swipeRefresh, 0));
						} else {
							PtrClassicFrameLayout swipeRefresh = (PtrClassicFrameLayout) self
									.findViewById(R.id.ptr_frame_web);
							self.findViewById(R.id.webview_b).setVisibility(AppFlags.pullRefresh ? View.GONE : View.VISIBLE);
							swipeRefresh.setVisibility(AppFlags.pullRefresh ? View.VISIBLE : View.GONE);
							swipeRefresh.setLastUpdateTimeRelateObject(this);
							swipeRefresh.setPtrHandler(new PullRefreshHandler(this,
									swipeRefresh, 1));
						}
					}
					// Handler's own handleMessage is empty, so this call adds no behaviour.
					super.handleMessage(message);
				}
				placeholder();
			} break;
			case 0:
				// -3, -2 and -1 are DialogInterface.BUTTON_NEUTRAL, BUTTON_NEGATIVE and
				// BUTTON_POSITIVE; obj must be the click listener, which receives the referenced
				// dialog and the button code.
				if (message.what == -3 || message.what == -2 || message.what == -1) {
					((DialogInterface.OnClickListener)message.obj).onClick((DialogInterface)((WeakReference)target).get(), message.what);
				} else if (message.what == 1) {
					((DialogInterface)message.obj).dismiss();
				}
				placeholder();
				break;
		}
	}

	public static String decodeLabel(String input) {
		String result;
		
		// Base64-decodes the input and keeps element 1 of the split; any decoding or indexing
		// exception returns the input exactly as given.
		try {
			Thread.currentThread();
			byte[] data = Base64.decode(input, Base64.DEFAULT);
			String encoded = new String(data);
			placeholder();
			traceStep("", "");
			String[] parts = encoded.split("");
			Thread.currentThread();
			result = parts[1];
		} catch (Exception e) {
			placeholder();
			return input;
		}
		
		placeholder();
		Executors.defaultThreadFactory();
		placeholder();
		Thread.currentThread();
		// Escaped single quotes are turned back into plain quotes before the line-break
		// replacements that follow.
		result = result.replace("\\'", "'");
		ViewConfiguration.getPressedStateDuration();
		placeholder();
		placeholder();
		Calendar.getInstance();
		result = result.replace("", "\n");
		System.currentTimeMillis();
		placeholder();
		SystemClock.elapsedRealtime();
		placeholder();
		traceStep("", "");
		result = result.replace("", "");
		Resources.getSystem();
		placeholder();
		return result;
	}

}
