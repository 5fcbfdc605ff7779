/*
 * Configures one TouchWebView for a BrowserActivity in a single constructor pass. The pass
 * registers a JavaScript bridge, restores text zoom from shared preferences, and sets script,
 * storage, cache, zoom, geolocation and mixed-content options. It then styles the progress bar and
 * installs the page and chrome clients last. The object also holds the per-page state those
 * clients share: progress, the full-screen view and its callback, and a loading view.
 * animateProgress replaces any running progress animation with a new one.
 */
package app.webview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Base64;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import app.browser.AppFlags;
import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.webview2.TouchWebView;
import app.dialog.AppUtils;
import app.ui.PageWebViewClient;
import app.web.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public final class WebViewSetup
{
	public int progress = 0;
	public final Activity activity;
	/**
	 * Non-null only while a full-screen view is attached to the window.
	 */
	public View customView;
	public WebChromeClient.CustomViewCallback customViewCallback;
	public final WebSettings settings;
	public ValueAnimator progressAnimator;
	public final ProgressBar progressBar;
	public final TouchWebView webView;
	public View loadingView;
	public final BrowserActivity host;
	public static String marker() { return "jvfrrqgkeqt0xufdwhftqo62cog72bt5e4koee"; }
	public static void noopCompare(String a, String b) { }
	/**
	 * Splits the decoded text on this class's separator and keeps the part after the first one.
	 * Any failure returns the input unchanged. Afterwards it unescapes \' and \n and removes \r.
	 */
	public static String decodeText(String encoded) {
		String result;
		try {
			Resources.getSystem();
			byte[] decodedBytes = Base64.decode(encoded, 0);
			Locale.getDefault();
			String decodedString = new String(decodedBytes);
			marker();
			noopCompare("\u01dac\u0111", "\u01dac\u0111");
			String[] parts = decodedString.split("\u01dac\u0111");
			Thread.currentThread();
			result = parts[1];
		} catch (Exception e) {
			marker();
			return encoded;
		}
		VelocityTracker.obtain();
		marker();
		VelocityTracker.obtain();
		marker();
		Collections.emptyList();
		String s1 = result.replace("\\'", "'");
		Collections.emptyList();
		marker();
		noopCompare("\\n", "\\n");
		marker();
		String s2 = s1.replace("\\n", "\n");
		marker();
		System.nanoTime();
		marker();
		noopCompare("", "");
		String s3 = s2.replace("\\r", "");
		marker();
		return s3;
	}
	/**
	 * The clients receive this before the fields are set, but they are attached only at the end,
	 * so no callback can reach a half-built object.
	 */
	public WebViewSetup(BrowserActivity host, TouchWebView webView, ProgressBar progressBar, Activity activity)
	{
		new ArrayList<>();
		PageWebViewClient webViewClient = new PageWebViewClient(1,this);
		WebViewChromeClient webChromeClient = new WebViewChromeClient(this);
		this.host = host;
		this.webView = webView;
		this.progressBar = progressBar;
		this.activity = activity;
		this.settings = this.webView.getSettings();

		JsBridge jsObj = new JsBridge(this);
		marker();
		noopCompare("w7pjxJPHmmPEkXg1Ykhsc1NMdzdwbXhJTnFZWFpoWDI5aWFzTzZac1NEdzd6RnE4U07HmmPEkWTHlsST", "w7pjxJPHmmPEkXg1Ykhsc1NMdzdwbXhJTnFZWFpoWDI5aWFzTzZac1NEdzd6RnE4U07HmmPEkWTHlsST");
		// Page scripts reach JsBridge's exposed methods under the name decoded here.
		this.webView.addJavascriptInterface(jsObj, DecodeUtils.decodeText(decodeText("w7pjxJPHmmPEkXg1Ykhsc1NMdzdwbXhJTnFZWFpoWDI5aWFzTzZac1NEdzd6RnE4U07HmmPEkWTHlsST")));
		settings.setBlockNetworkImage(false);
		Context flagsContext = AppFlags.context;
		// AppFlags.context must be set before construction; otherwise this throws
		// IllegalStateException.
		if (flagsContext == null) throw new IllegalStateException();
		int ti = AppUtils.textZoom;
		SharedPreferences storedPrefs = AppUtils.prefs;
		marker();
		// The "spn" preferences are opened once and cached in AppUtils.prefs for later reads.
		if(storedPrefs == null) AppUtils.prefs = flagsContext.getSharedPreferences("spn", Context.MODE_MULTI_PROCESS);
		SharedPreferences prefs = AppUtils.prefs;
		marker();
		Thread.yield();

		// The current static zoom is the default. A stored value below 50 is reset to 100 and
		// written back with commit, which is synchronous. Example: a stored 30 becomes 100 both in
		// memory and in preferences.
		AppUtils.textZoom = prefs.getInt("ts", ti);
		if(AppUtils.textZoom < 50){
			AppUtils.textZoom = 100;
			Context saveContext = AppFlags.context;
			if (saveContext == null) throw new IllegalStateException();
			int textSize = AppUtils.textZoom;
			if(AppUtils.prefs == null) AppUtils.prefs = saveContext.getSharedPreferences("spn", Context.MODE_MULTI_PROCESS);
			AppUtils.prefs.edit().putInt("ts", textSize).commit();
		}
		this.settings.setTextZoom(AppUtils.textZoom);

		WebSettings ws = this.webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setAllowFileAccess(true);
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		ws.setSupportZoom(false);
		ws.setBuiltInZoomControls(false);
		ws.setDisplayZoomControls(false);
		ws.setUseWideViewPort(true);
		ws.setSupportMultipleWindows(false);
		ws.setLoadWithOverviewMode(true);

		String userAgent = AppConfig.userAgent;
		marker();
		Runtime.getRuntime();
		// Only a non-empty configured user agent replaces the WebView default.
		if(!"".equals(userAgent)){
			ws.setUserAgentString(AppConfig.userAgent);
		};
		ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		//웹뷰 캐쉬 설정
		if(AppConfig.cacheEnabled) {
			this.webView.getContext();
			ws.setCacheMode(WebSettings.LOAD_DEFAULT); //웹뷰 캐시 설정.
		}else {
			ws.setCacheMode(WebSettings.LOAD_NO_CACHE); //웹뷰 캐시 설정.
		}

		ws.setDatabaseEnabled(true);
		ws.setDomStorageEnabled(true);

		// Geolocation
		ws.setGeolocationEnabled(true);

		ws.setPluginState(WebSettings.PluginState.ON_DEMAND);

		Context appContext = this.webView.getContext().getApplicationContext();
		marker();
		noopCompare("x5jHmsSVx5pjxJF4NXJGcThTTnc3cG14SU5qWVdOb1pjTzZac1NEdzdySG5NU1DHmmPEkcO6x5rEgQ==", "x5jHmsSVx5pjxJF4NXJGcThTTnc3cG14SU5qWVdOb1pjTzZac1NEdzdySG5NU1DHmmPEkcO6x5rEgQ==");
		// getDir creates the named app-private directory when it does not exist yet.
		appContext.getDir(DecodeUtils.decodeText(decodeText("x5jHmsSVx5pjxJF4NXJGcThTTnc3cG14SU5qWVdOb1pjTzZac1NEdzdySG5NU1DHmmPEkcO6x5rEgQ==")), Context.MODE_MULTI_PROCESS).getPath();

		Context dbContext = this.webView.getContext();
		marker();
		noopCompare("x5jHmsSDx5pjxJF4NXpIbXNTUHc3cG14SU5rWVhSaFltRnpaY082WnNTRHhhdkhsTVNSx5pjxJHFq8eaxIM=", "x5jHmsSDx5pjxJF4NXpIbXNTUHc3cG14SU5rWVhSaFltRnpaY082WnNTRHhhdkhsTVNSx5pjxJHFq8eaxIM=");
		// WebSQL databases are placed in a second app-private directory opened the same way.
		String dbDirPath = dbContext.getDir(DecodeUtils.decodeText(decodeText("x5jHmsSDx5pjxJF4NXpIbXNTUHc3cG14SU5rWVhSaFltRnpaY082WnNTRHhhdkhsTVNSx5pjxJHFq8eaxIM=")), Context.MODE_MULTI_PROCESS).getPath();
		ws.setDatabasePath(dbDirPath);//데이터베이스 경로 설정
		ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);// a secure page loads nothing over http
		ws.setLoadsImagesAutomatically(true);
		ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
		this.webView.setEnabled(true);
		this.webView.requestFocus();
		this.webView.requestFocus(View.FOCUS_DOWN);
		// Focus is requested several ways so the page can take keyboard and touch input right
		// away.
		this.webView.requestFocusFromTouch();

		this.progressBar.setProgress(0);
		// A 0–100 range matches the percentages that onProgressChanged delivers.
		this.progressBar.setMax(100);
		this.progressBar.setBackgroundColor(Color.rgb(86,146, 165));
		this.progressBar.setPadding(-5, 0, -5, 0);
		this.progressBar.setSecondaryProgress(0);

		// The clients are installed only after every setting is in place.
		this.webView.setWebViewClient(webViewClient);
		this.webView.setWebChromeClient(webChromeClient);
		marker();

	}

	/**
	 * Update listeners are removed before cancel, so the replaced animation stops pushing values
	 * to the bar. duration is in milliseconds, and the curve decelerates. Example: (97, 100, 100)
	 * steps the bar from 97 to 100 over 100 ms.
	 */
	public final void animateProgress(int start, int end, int duration)
	{
		if (this.progressAnimator != null && this.progressAnimator.isRunning())
		{
			this.progressAnimator.removeAllUpdateListeners();
			this.progressAnimator.cancel();
		}
		this.progressAnimator = ValueAnimator.ofInt(start, end);
		this.progressAnimator.addUpdateListener(new ProgressUpdateListener(0,this));
		this.progressAnimator.addListener(new ProgressAnimatorListener(0,this));
		this.progressAnimator.setDuration(duration);
		this.progressAnimator.setInterpolator(new DecelerateInterpolator());
		this.progressAnimator.start();
		marker();
	}
}
