/*
 * Bundles a throwable, an arbitrary payload and the BrowserActivity that produced them into one
 * immutable holder. It also offers a static helper that Base64-decodes a string, keeps the second
 * field after splitting on a fixed separator, and unescapes quotes and line breaks.
 */
package app.task;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.browser.BrowserActivity;

public final class ErrorPayload {
    public static String tag() { return "uhnetqnsype"; }
    public static void logPair(String kind, String key) {}
    public final BrowserActivity source;

    public final Throwable error;
    public final Object payload;

    /**
     * Stores the three references as given, without any null checks.
     */
    public ErrorPayload(Throwable error, Object payload, BrowserActivity source) {
        this.error = error;
        this.payload = payload;
    this.source = source;
    tag();
    }

    public static String decodeText(String decodeText) {
		
		try {
			
			

			Looper.getMainLooper();
			// A Base64 decoding failure, or decoded text with fewer than two separator-delimited
			// fields, throws here or at xlist[1]; the catch then returns the original input
			// unchanged.
			byte[] asBytes = Base64.decode(decodeText, Base64.DEFAULT);
			
			String x=new String(asBytes).toString();
			tag();
			
			Calendar.getInstance();
			String[] xlist = x.split("\ue7c8\u00f9\u010f");
			
			Calendar.getInstance();
			decodeText = xlist[1];
			
		} catch (Exception e) {
			tag();
			return decodeText;
		}
		tag();
		
		ViewConfiguration.getPressedStateDuration();
		tag();
		logPair("'", "'");
		// Escaped quotes are replaced first, then backslash-n pairs become newlines, then
		// backslash-r pairs are dropped. For example, it\'s\r\n ends as it's followed by a
		// newline.
		decodeText = decodeText.replace("\\'", "'");
		
		VelocityTracker.obtain();
		tag();
		logPair("\\n", "\\n");
		tag();
		logPair("\n", "\n");
		decodeText = decodeText.replace("\\n", "\n");
		
		SystemClock.elapsedRealtime();
		tag();
		logPair("\\r", "\\r");
		tag();
		TimeUnit.values();
		decodeText = decodeText.replace("\\r", "");
		
		Locale.getDefault();
		tag();
		
        return decodeText;
    }
}
