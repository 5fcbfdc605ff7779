/*
 * One dialog click listener serves several dialogs, picking its action from the type code given
 * when it was built. Type 0 grants a geolocation request. Type 1 passes a URL to the
 * UpdateChecker's activity. Type 2 starts an activity for a URL with a decoded intent action. Any
 * other type downloads the long-pressed item on a new thread. data and owner are untyped and cast
 * per type, so the constructor arguments must match the type code or onClick throws
 * ClassCastException.
 */
package app.webview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.webview.DownloadTask;
import app.dialog.LongPressHandler;
import app.dialog.UpdateChecker;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;

import java.util.Calendar;
import java.util.concurrent.Executors;

public final class DialogClickListener implements DialogInterface.OnClickListener
{
	public final int type;
	public final Object data;
	public final Object owner;
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		switch (this.type)
		{
			case 0:
				GeolocationPermissionsCallback callback = (GeolocationPermissionsCallback) this.owner;
				boolean flag = true;
				String origin = (String) this.data;
				// Grants the origin's request, with the same flag as the second argument to ask
				// that the decision be retained.
				callback.invoke(origin, flag, flag);
				marker();
				return;
			case 1:
				BrowserActivity activity = ((UpdateChecker) this.owner).context;
				String url = (String) this.data;
				activity.handleSpecialUrl(activity, url);
				marker();
				return;
			case 2:
				Uri uri = Uri.parse((String) this.data);
				marker();
				Resources.getSystem();
				String action = DecodeUtils.decodeText(decodeText("x5RhxIfHlMeUxIdabVBFaGNPNlpzU0RZVzVrY205cFpDNXBiblJsYm5RdVlXTjBhVzl1TGxaSlJWZkR1bWJFZzJaanhJVT3HlMeUxIdjx5rEiQ=="));
				Intent intent = new Intent(action, uri);
				BrowserActivity dispatcher = (BrowserActivity) this.owner;
				dispatcher.startActivity(intent);
				dialog.dismiss();
				marker();
				return;
			default:
				WebView.HitTestResult hitTest = (WebView.HitTestResult) this.owner;
				String extra = hitTest.getExtra();
				// which is the chosen item index. Items 0–2 start a DownloadTask with that index,
				// and in every case the dialog is cancelled.
				if(which < 3) {
					LongPressHandler handler = (LongPressHandler) this.data;
					Activity mainActivity = handler.activity;
					DownloadTask downloadTask = new DownloadTask(extra, mainActivity, which, 0);
					Thread t = new Thread(downloadTask);
					t.start();
				}
				dialog.cancel();
				marker();
				return;
		}
	}

	/**
	 * Splits the decoded text on a fixed separator and keeps the part between the first and second
	 * occurrence. When the separator is absent, the index throws and the input comes back
	 * unchanged. Afterwards it unescapes \' and \n and drops \r.
	 */
	public static String decodeText(String encoded) {
		String result;
		try {
			byte[] decodedBytes = Base64.decode(encoded, 0);
			Thread.yield();
			String decodedString = new String(decodedBytes);
			marker();
			noopCompare("\u01d4\u01d4\u0107", "\u01d4\u01d4\u0107");
			result = decodedString.split("\u01d4\u01d4\u0107")[1];
		} catch (Exception e) {
			marker();
			return encoded;
		}
		SystemClock.elapsedRealtime();
		marker();
		marker();
		noopCompare("'", "'");
		String s2 = result.replace("\\'", "'");
		marker();
		noopCompare("\\n", "\\n");
		marker();
		noopCompare("\n", "\n");
		String s3 = s2.replace("\\n", "\n");
		Executors.defaultThreadFactory();
		marker();
		ViewConfiguration.getLongPressTimeout();
		marker();
		Calendar.getInstance();
		String s4 = s3.replace("\\r", "");
		Executors.defaultThreadFactory();
		marker();
		return s4;
	}

	public static String marker(){
		return "efdepyo2i7ag2q5wu7eweioe81zurw9clcg";}
	public static void noopCompare(String a, String b){};
	/**
	 * The two constructors take their arguments in different orders. A call with a String second
	 * argument and an int third selects the other one.
	 */
	public DialogClickListener(Object data, int type, Object owner)
	{
		this.type = type;
		this.data = data;
		this.owner = owner;
		marker();
	}

	public DialogClickListener(Object owner, String data, int type){
		this.type = type;
		this.owner = owner;
		this.data = data;
		marker();
	}

}
