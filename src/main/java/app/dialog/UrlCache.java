/*
 * Static state shared by download code. put parses a Content-Disposition value into nameCache
 * under its URL, and showMessage lets any thread queue a toast.
 */
package app.dialog;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;

import app.browser.AppFlags;
import app.util.UiMessageRunnable;

/**
 * Download helpers shared by the browser: file names announced by servers (Content-Disposition),
 * the file-type suffixes a download name is cut at, the screen width, and a toast from any thread.
 */
public final class UrlCache {
    public static int screenWidth;
    /**
     * An unsynchronized raw map from URL to file name; a later put for the same URL replaces the
     * earlier name.
     */
    public static HashMap nameCache = new HashMap();
    public static String[] primaryKeywords = {".apk", ".zip", ".rar", ".exe", ".pdf"};
    public static String[] secondaryKeywords = {".7z", ".gz", ".tar", ".docx", ".doc", ".xlsx", ".xls", ".pptx",
            ".ppt", ".txt", ".mp3", ".mp4", ".avi", ".mkv", ".flv", ".jpg", ".png", ".gif"};

    /** Shows the message as a toast on the main thread, so background tasks may call it. */
    public static void showMessage(Context context, String message) {
        AppFlags.mainHandler.post(new UiMessageRunnable(context, message, Toast.LENGTH_SHORT));
    }

    /** Keeps the file name that a Content-Disposition header (or its header list's text) gives for url. */
    public static void put(String url, String contentDisposition) {
        int start = contentDisposition.indexOf("filename=");
        if (start < 0) {
            return;
        }
        // Takes the text after filename=, cuts it at the first ; or ], trims it and drops quotes:
        // for attachment; filename="a b.zip"; size=3 the result is a b.zip.
        String name = contentDisposition.substring(start + 9).split("[;\\]]")[0].trim().replace("\"", "");
        // An empty result, as from filename="", is not stored, so any earlier name for the URL
        // stays.
        if (!name.isEmpty()) {
            nameCache.put(url, name);
        }
    }
}
