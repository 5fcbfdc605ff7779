/*
 * Handles clicks for two actions on the browser screen, chosen by the integer given to the
 * constructor. Action 0 treats the attached data as a URL and configures a RequestBuilder with a
 * decoded path, overwrite on, interval 300 and delay 400. It then starts the builder and flips the
 * host's start and stop buttons. Any other action treats the data as an EditText, copies its text
 * to the clipboard and shows a short toast. Each text passed to the system or shown to the user is
 * first run through decode and then DecodeUtils.decodeText.
 */
package app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Collections;

import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.task.ClickHandler;
import download.RequestBuilder;

/**
 * Holds the host activity, a payload whose type depends on the action, and the action code, all
 * fixed at construction.
 */
public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Zero selects the download branch; every other value selects the clipboard branch.
     */
    public final int action;
    public final BrowserActivity activity;
    /**
     * Must be a String URL for action 0 and an EditText for any other action, or the cast in
     * onClick throws ClassCastException.
     */
    public final Object data;

    public ActionClickListener2(BrowserActivity activity, Object data, int action) {
        this.action = action;
        this.activity = activity;
        this.data = data;
        tag();
    }

    public static void ignore(String ignored, String value) {
    }

    public static String tag() {
        return "f13g1l4ua929qf8t6ri357";
    }

    // Base64-decodes the value, keeps the part after the marker and unescapes it; returns the input on failure.
    public static String decode(String value) {
        String text;
        try {
            Thread.currentThread();
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which the catch
            // turns into returning the input unchanged.
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            String decoded = new String(bytes);
            tag();
            ignore("\u01da\u00f9\u0113", "\u01da\u00f9\u0113");
            // Splitting on the three-character marker and taking index 1 keeps the text between
            // the first and second marker, so with marker M the text aMbMc yields b; text with no
            // marker leaves a single part, parts[1] throws, and the input is returned.
            String[] parts = decoded.split("\u01da\u00f9\u0113");
            Parcel.obtain();
            text = parts[1];
        } catch (Exception ex) {
            tag();
            return value;
        }
        tag();
        ignore("\\'", "\\'");
        tag();
        Parcel.obtain();
        // Unescaping runs in a fixed order: escaped quotes first, then a literal backslash-n
        // becomes a newline, then a literal backslash-r is removed, so an escaped \r\n pair
        // becomes backslash-r plus newline and then a single newline.
        text = text.replace("\\'", "'");
        SystemClock.elapsedRealtime();
        tag();
        ignore("\\n", "\\n");
        tag();
        ignore("\n", "\n");
        text = text.replace("\\n", "\n");
        Calendar.getInstance();
        tag();
        ignore("\\r", "\\r");
        tag();
        text = text.replace("\\r", "");
        Collections.emptySet();
        tag();
        return text;
    }

    @Override
    public void onClick(View view) {
        BrowserActivity host = activity;
        // Any action other than 0 falls to default, so there is no separate case for 1.
        switch (action) {
            case 0:
                String url = (String) data;
                // All builder fields are set before start(), which is why the started check sits
                // after the configuration and just before the call.
                RequestBuilder builder = new RequestBuilder(url);
                tag();
                System.nanoTime();
                builder.path = DecodeUtils.decodeText(decode(
                        "x5pjxIXHmsO5xJN4NWhqeEkvRHVtYkVneTl6WkdOaGNtUXZVR2xqZEhWeVpYUER1bWJFZzhlVVk4U1LHmsO5xJPFq8WrxIU="));
                builder.overwrite = true;
                builder.extra = null;
                builder.interval = 300;
                builder.model.options.delay = 400;
                builder.listener = new ClickHandler(16, this);
                // A builder that already reports started is rejected with an IllegalStateException
                // carrying a decoded message, and neither start() nor the button changes run.
                if (builder.started) {
                    tag();
                    Collections.emptyList();
                    throw new IllegalStateException(DecodeUtils.decodeText(decode(
                            "x5zHmMSHx5rDucSTeDViSGxzU1J3N3BteElOSlppQjViM1VnYzNSaGNuUWdkR2hsSUhSaGMyc2diV0Z1ZFdGc2JIa3NJR2wwSUcxbFlXNXpJSFJvYVhNZ2RHRnpheUJrYjJWemJsd25kQ0JpWld4dmJtY2dkRzhnWVNCeGRXVjFaU3dnYzI4Z2VXOTFJRzExYzNRZ2JtOTBJR2x1ZG05clpTQkNZWE5sUkc5M2JteHZZV1JVWVhOckkzSmxZV1I1S0NrZ2IzSWdTVzVSZFdWMVpWUmhjMnNqWlc1eGRXVjFaU2dwSUdKbFptOXlaU0I1YjNVZ2MzUmhjblFvS1NCMGFHbHpJRzFsZEdodlpDNGdSbTl5SUdSbGRHRnBiRG9nU1dZZ2RHaHBjeUIwWVhOcklHUnZaWE51WENkMElHSmxiRzl1WnlCMGJ5QmhJSEYxWlhWbExDQjNhR0YwSUdseklHcDFjM1FnWVc0Z2FYTnZiR0YwWldRZ2RHRnpheXdnZVc5MUlHcDFjM1FnYm1WbFpDQjBieUJwYm5admEyVWdRbUZ6WlVSdmQyNXNiMkZrVkdGemF5TnpkR0Z5ZENncElIUnZJSE4wWVhKMElIUm9hWE1nZEdGemF5d2dkR2hoZEZ3bmN5QmhiR3d1SUVsdUlHOTBhR1Z5SUhkdmNtUnpMQ0JKWmlCMGFHbHpJSFJoYzJzZ1pHOWxjMjVjSjNRZ1ltVnNiMjVuSUhSdklHRWdjWFZsZFdVc0lIbHZkU0J0ZFhOMElHNXZkQ0JwYm5admEyVWdRbUZ6WlVSdmQyNXNiMkZrVkdGemF5TnlaV0ZrZVNncElHMWxkR2h2WkNCdmNpQkpibEYxWlhWbFZHRnpheU5sYm5GMVpYVmxLQ2tnYldWMGFHOWtJR0psWm05eVpTQnBiblp2YTJVZ1FtRnpaVVJ2ZDI1c2IyRmtWR0Z6YXlOemRHRnlkQ2dwTENCSlppQjViM1VnWkc4Z2RHaGhkQ0JoYm1RZ2FXWWdkR2hsY21VZ2FYTWdkR2hsSUhOaGJXVWdiR2x6ZEdWdVpYSWdiMkpxWldOMElIUnZJSE4wWVhKMElHRWdjWFZsZFdVZ2FXNGdZVzV2ZEdobGNpQjBhSEpsWVdRc0lIUm9hWE1nZEdGemF5QnRZWGtnWW1VZ1lYTnpaVzFpYkdWa0lHSjVJSFJvWlNCeGRXVjFaU3dnYVc0Z2RHaGhkQ0JqWVhObExDQjNhR1Z1SUhsdmRTQnBiblp2YTJVZ1FtRnpaVVJ2ZDI1c2IyRmtWR0Z6YXlOemRHRnlkQ2dwSUcxaGJuVmhiR3g1SUhSdklITjBZWEowSUhSb2FYTWdkR0Z6YXlCdmNpQjBhR2x6SUhSaGMyc2dhWE1nYzNSaGNuUmxaQ0JpZVNCMGFHVWdjWFZsZFdVc0lIUm9aWEpsSUdseklHRnVJR1Y0WTJWd2RHbHZiaUJpZFhKcFpXUWdhVzRnZEdobGNtVXNJR0psWTJGMWMyVWdkR2hwY3lCMFlYTnJJRzlpYW1WamRDQnBjeUJ6ZEdGeWRHVmtJSFIzYnlCMGFXMWxjeUIzYVhSb2IzVjBJR1JsWTJ4aGNtVWdRbUZ6WlVSdmQyNXNiMkZrVkdGemF5TnlaWFZ6WlNncElEb2dNUzRnZVc5MUlHbHVkbTlyWlNCQ1lYTmxSRzkzYm14dllXUlVZWE5ySTNOMFlYSjBLQ2tnYldGdWRXRnNiSGs3SUNBeUxpQjBhR1VnY1hWbGRXVWdjM1JoY25RZ2RHaHBjeUIwWVhOcklHRjFkRzl0WVhScFkyRnNiSGt1dzdwbXhJUHVuNGpIbE1TVMeaw7nEk8O6xavEhw==")));
                }
                builder.start();
                // Buttons change only after start() returns normally, so an exception from start
                // leaves start enabled and stop as it was.
                host.startButton.setEnabled(false);
                host.stopButton.setEnabled(true);
                tag();
                break;
            default:
                Activity activity = host;
                tag();
                ViewConfiguration.getLongPressTimeout();
                // The service name is decoded at runtime and the result is cast to
                // ClipboardManager, so a name for any other service would throw ClassCastException
                // here.
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(
                        DecodeUtils.decodeText(decode(
                                "x5ZmxJXHmsO5xJNZOGVZeEl2RHVtYkVnMk5zYVhCaWIyRnlaTU82WnNTRHg1VEhsTVNOx5rDucSTx5rDusSB")));
                EditText editText = (EditText) data;
                // The same EditText content serves as both the clip's label and its text.
                ClipData clip = ClipData.newPlainText(editText.getText(), editText.getText());
                clipboardManager.setPrimaryClip(clip);
                tag();
                ignore("w7nDvMSDx5rDucSTWWNPNnhJM0R1bWJFZythY3V1V1pxT2VnZ2VXM3N1ZTdqK2FMdCtpMG5lV0lzT1dKcXVXSWgrYWR2OE82WnNTRFkyTEVqdz09x5rDucSTw7rFq8SD",
                        "w7nDvMSDx5rDucSTWWNPNnhJM0R1bWJFZythY3V1V1pxT2VnZ2VXM3N1ZTdqK2FMdCtpMG5lV0lzT1dKcXVXSWgrYWR2OE82WnNTRFkyTEVqdz09x5rDucSTw7rFq8SD");
                // The toast is shown only after setPrimaryClip returns, so it follows a completed
                // copy.
                Toast.makeText(activity, DecodeUtils.decodeText(decode(
                        "w7nDvMSDx5rDucSTWWNPNnhJM0R1bWJFZythY3V1V1pxT2VnZ2VXM3N1ZTdqK2FMdCtpMG5lV0lzT1dKcXVXSWgrYWR2OE82WnNTRFkyTEVqdz09x5rDucSTw7rFq8SD"
                )), Toast.LENGTH_SHORT).show();
                tag();
                break;
        }
    }
}
