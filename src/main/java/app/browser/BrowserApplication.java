/*
 * Runs once at process start, before any activity. It fills AppFlags, copies every stored
 * preference into PrefsCache as text and records the screen width in UrlCache. It then starts the
 * X5 engine, whose readiness arrives later through a callback, so x5Enabled can still be false
 * while the first screens are built.
 */
package app.browser;

import android.app.Application;
import android.content.SharedPreferences;

import com.tencent.smtt.sdk.QbSdk;

import java.util.Map;

import app.dialog.PrefsCache;
import app.dialog.UrlCache;
import app.ui.ActionClickListener;

/** The app: sets up AppFlags, the stored start-up flags, the screen width and the X5 engine. */
public class BrowserApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppFlags.context = getApplicationContext();
        // myTid gives the kernel thread id, not a Java Thread id, so comparisons must use the same
        // kind of id.
        AppFlags.mainThreadId = android.os.Process.myTid();
        // The same preferences file that ActionClickListener 12 writes the agreement to.
        SharedPreferences preferences = getSharedPreferences(DecodeUtils.decodeText(ActionClickListener.decodeEscapedBase64(
                "YceWxI3HlMO8xIVZbVBFbGNPNlpzU0RZMjl1Wm1sbnc3cG14SU5sN3ArSXhJRT3HlMO8xIXHmMeaxI8=")), 0);
        // Each stored value becomes text through String.valueOf, so a stored boolean true is kept
        // as "true".
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            PrefsCache.values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        UrlCache.screenWidth = getResources().getDisplayMetrics().widthPixels;
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean x5Ready) {
                // The |= keeps the flag true once any report says ready, so a later false report
                // never clears it.
                AppFlags.x5Enabled |= x5Ready;
            }
        });
    }
}
