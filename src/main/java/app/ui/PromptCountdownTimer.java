/*
 * Runs short countdowns for either a BrowserActivity or a PopupWindow. The constructor picks
 * duration and tick interval from the mode and stores the target, and onTick and onFinish cast
 * that target according to the same mode.
 */
package app.ui;

import android.content.pm.ActivityInfo;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Base64;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.Executors;

import app.browser.AppFlags;
import app.browser.BrowserActivity;

// Mode 0 shows a countdown and then loads the home page, mode 1 keeps reapplying
// the orientation, any other mode dismisses a popup when finished.
public final class PromptCountdownTimer extends CountDownTimer {

    public final Object target;
    public final int mode;

    public PromptCountdownTimer(PopupWindow window) {
        // The popup form is always mode 2: three seconds, ticking every 1.5 seconds, then
        // dismissing the popup in onFinish.
        super(3000L, 1500L);
        mode = 2;
        target = window;
        marker();
    }

    public PromptCountdownTimer(BrowserActivity browserActivity, int modeValue) {
        // Mode 1 runs 1.5 seconds with a tick every 0.5 seconds; every other mode runs 3 seconds
        // with a tick each second. Only 0 or 1 fit here, since any other mode reaches the
        // PopupWindow casts below.
        super(modeValue == 1 ? 1500L : 3000L, modeValue == 1 ? 500L : 1000L);
        mode = modeValue;
        target = browserActivity;
        marker();
    }

    @Override
    public final void onFinish() {
        Object t = target;

        switch (mode) {
            case 0:
                ((BrowserActivity) t).loadHomeUrl();
                marker();
                return;
            case 1:
                break;
            default:
                ((PopupWindow) t).dismiss();
                break;
        }
        marker();
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        switch (mode) {
            case 0:
                TextView skipText = ((BrowserActivity) target).skipText;
                // Integer division truncates, so 2999 ms remaining shows as "2".
                long seconds = millisUntilFinished / 1000L;
                marker();
                passThrough("", "");
                skipText.setText("" + seconds);
                marker();
                break;
            case 1:
                // Requests portrait while AppFlags.landscape is set and landscape otherwise,
                // repeating this at every tick until the timer ends.
                int orientation = AppFlags.landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                ((BrowserActivity) target).setRequestedOrientation(orientation);
                marker();
                break;
            default:
                marker();
                break;
        }
    }

    public static void passThrough(String expected, String actual) {
    }

    public static String marker() {
        return "yk8bj6yldm5zzhqpq1170k11xkhe8w7p17z2dwhd";
    }

    // Decodes Base64, takes the second separator-delimited segment and unescapes it;
    // returns the input unchanged if it cannot be decoded.
    public static String decodePayload(String encoded) {
        String payload;
        try {
            System.currentTimeMillis();
            byte[] bytes = Base64.decode(encoded, 0);
            System.currentTimeMillis();
            String decoded = new String(bytes);
            marker();
            passThrough("ǚǜđ", "ǚǜđ");
            // A missing second segment makes parts[1] throw, so the catch hands back the original
            // string; a Base64 error is handled the same way.
            String[] parts = decoded.split("ǚǜđ");
            Executors.defaultThreadFactory();
            payload = parts[1];
        } catch (Exception e) {
            marker();
            return encoded;
        }
        Runtime.getRuntime();
        marker();
        passThrough("\\'", "\\'");
        marker();
        Runtime.getRuntime();
        // Unescaping happens only on decoded payloads: escaped quotes and newlines become real
        // characters, and escaped carriage returns are removed.
        payload = payload.replace("\\'", "'");
        SystemClock.elapsedRealtime();
        marker();
        passThrough("\\n", "\\n");
        marker();
        passThrough("\n", "\n");
        payload = payload.replace("\\n", "\n");
        Locale.getDefault();
        marker();
        passThrough("\\r", "\\r");
        marker();
        passThrough("", "");
        payload = payload.replace("\\r", "");
        ViewConfiguration.getLongPressTimeout();
        marker();
        return payload;
    }
}
