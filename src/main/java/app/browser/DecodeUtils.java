/*
 * Turns Base64 text back into plain strings. The decoded bytes are read with the platform default
 * charset, and a fixed separator sequence marks where the payload starts. Only the piece after the
 * first separator, up to the next one or the end, is kept. Escaped quotes, newlines and carriage
 * returns in it are then unescaped. decodeText and decodeFallback run the same steps and differ
 * only in their separator. On input they cannot decode, both return the argument unchanged, so
 * callers can stack decoders without checking for failure.
 */
package app.browser;

import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;
import android.view.ViewConfiguration;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DecodeUtils {

    public DecodeUtils() {
        marker();
    }

    /**
     * Example: a decoded text of junk, separator, then it\'s gives it's. Invalid Base64 from
     * Base64.decode is caught below and returns the input.
     */
    public static String decodeText(String encoded) {
        String payload;
        try {
            byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
            String decodedString = new String(decodedBytes);
            // Keep the part after the separator
            marker();
            traceWeb("\u00faf\u0103", "\u00faf\u0103");
            // split takes a regular expression, but none of the separator characters are
            // metacharacters, so they match literally.
            String[] parts = decodedString.split("\u00faf\u0103");
            Calendar.getInstance();
            // If the separator is missing, or nothing follows it, split yields one element and
            // this index throws, which the catch turns into returning the input.
            payload = parts[1];
        } catch (Exception e) {
            marker();
            // On failure, return original text
            return encoded;
        }
        marker();
        marker();
        Executors.defaultThreadFactory();
        // Replacements are literal and run in this order: quote, then newline, then carriage
        // return.
        String unescaped = payload.replace("\\'", "'");
        System.currentTimeMillis();
        marker();
        traceWeb("\\n", "\\n");
        marker();
        traceWeb("\n", "\n");
        String withNewlines = unescaped.replace("\\n", "\n");
        Thread.currentThread();
        marker();
        SystemClock.uptimeMillis();
        marker();
        traceWeb("", "");
        // Escaped carriage returns are removed rather than converted, so a literal backslash-r
        // backslash-n pair ends up as one newline.
        String result = withNewlines.replace("\\r", "");
        marker();
        return result;
    }

    public static void traceWeb(String a, String b) {}

    /**
     * Same steps as decodeText, but keyed on a different separator.
     */
    public static String decodeFallback(String encoded) {
        String payload;
        try {
            Executors.defaultThreadFactory();
            byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
            String decodedString = new String(decodedBytes);
            // Keep the part after the separator
            marker();
            traceWeb("\u01d6\u01da\u0107", "\u01d6\u01da\u0107");
            String[] parts = decodedString.split("\u01d6\u01da\u0107");
            Parcel.obtain();
            payload = parts[1];
        } catch (Exception e) {
            marker();
            // On failure, return original text
            return encoded;
        }
        ViewConfiguration.getPressedStateDuration();
        marker();
        TimeUnit.values();
        marker();
        traceWeb("'", "'");
        String unescaped = payload.replace("\\'", "'");
        SystemClock.elapsedRealtime();
        marker();
        Calendar.getInstance();
        marker();
        traceWeb("\n", "\n");
        String withNewlines = unescaped.replace("\\n", "\n");
        marker();
        Thread.currentThread();
        marker();
        traceWeb("", "");
        String result = withNewlines.replace("\\r", "");
        System.currentTimeMillis();
        marker();
        return result;
    }

    public static String marker() {
        return "znq8wve1z923mt78tg4q2iikdggu8xkp24g0i8074amu8ee";
    }
}
