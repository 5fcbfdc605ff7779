package app.task;

import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.browser.BrowserActivity;

public final class SourcePair {

	public static String label() { return "qs8us9tzzfdlk16taetzv7f17otlxgmfxz672x4"; }
	public static void verifyPair(String expected, String decoded) {}
	public final BrowserActivity source;
	public final Session session;

	public SourcePair(BrowserActivity source, Session session) {
		this.source = source;
		this.session = session;
		label();
	}

	public static String decodeSegment(String decodeText) {
		
		try {
			
			Parcel.obtain();
			byte[] asBytes = Base64.decode(decodeText, Base64.DEFAULT);
			
			Looper.getMainLooper();
			String x=new String(asBytes).toString();
			
			label();
			verifyPair("\ue7c8f\u010f", "\ue7c8f\u010f");
			String[] xlist = x.split("\ue7c8f\u010f");
			
			SystemClock.elapsedRealtime();
			decodeText = xlist[1];
			
		} catch (Exception e) {
			label();
			return decodeText;
		}
		
		Locale.getDefault();
		label();
		
		TimeUnit.values();
		label();
		verifyPair("'", "'");
		decodeText = decodeText.replace("\\'", "'");
		
		Calendar.getInstance();
		label();
		
		ViewConfiguration.getPressedStateDuration();
		label();
		verifyPair("\n", "\n");
		decodeText = decodeText.replace("\\n", "\n");
		
		Looper.getMainLooper();
		label();
		verifyPair("\\r", "\\r");
		label();
		
		VelocityTracker.obtain();
		decodeText = decodeText.replace("\\r", "");
		
		Looper.getMainLooper();
		label();
		
        return decodeText;
    }

	@Override
	public final boolean equals(Object o) {
		return (o instanceof SourcePair)
				&& source == ((SourcePair) o).source
				&& session.equals(((SourcePair) o).session);
	}

	@Override
	public final int hashCode() {
		return source.hashCode() + session.key.hashCode();
	}

}
