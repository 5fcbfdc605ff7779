/*
 * One static, mutable set of app settings with their defaults, plus three helpers. They are a
 * status test for downloads, a debug logger tagged with the caller's class name, and a writer that
 * turns a Base64 data-URL body into a file.
 */
package app.web;

import android.util.Base64;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's settings, in one place. Each field is read where the setting applies; the README lists
 * them with these defaults.
 */
public final class AppConfig {

    // Start page and splash
    public static String homeUrl = "http://localhost:8080/";
    public static boolean splashEnabled = true;
    public static boolean splashAdEnabled = false;
    public static boolean showSkip = true;

    // Window and bars
    public static boolean fullscreen = false;
    public static String statusBarColor = "";
    public static String orientation = "";
    public static boolean allowScreenshots = true;
    public static boolean showToolbar = true;
    public static boolean showBottomBar = true;

    // Navigation
    public static boolean confirmExit = false;
    public static boolean backNavigation = true;
    public static boolean reloadBlocked = false;
    public static String blockedHosts = "";

    // Pages
    public static String userAgent = "";
    public static boolean cacheEnabled = true;
    public static String startScript = "";
    public static String startupCode = "";
    public static boolean injectEnabled = false;
    public static boolean extraEnabled = false;
    public static boolean imageOptionsEnabled = true;

    // Full-screen video
    public static boolean noFullscreen = false;
    public static String fullscreenMode = "";
    public static boolean showPopup = true;

    // Downloads
    public static boolean downloadEnabled = true;

    // Start-up checks
    public static boolean requestPermissions = false;
    /**
     * Four comma-separated booleans held in one string.
     */
    public static String permissionFlags = "false,false,false,false";
    public static boolean showNotice = false;
    public static String noticeMessage = "";
    public static String noticeUrl = "";
    public static boolean noticeCancelable = true;
    public static boolean checkUpdate = false;
    public static String updateUrl = "";
    public static boolean forceUpdate = false;
    public static boolean expiryEnabled = true;
    public static String renewUrl = "";
    public static String renewMessage = "";
    public static String umengKey = "";

    private AppConfig() {
    }

    /** A download status below zero (completed, error, paused) ends the task. */
    public static boolean isOver(int status) {
        // Zero and positive statuses mean the task is still running: isOver(0) is false and
        // isOver(-1) is true.
        return status < 0;
    }

    public static void log(Object source, String format, Object... args) {
        // format follows String.format rules, so a mismatched placeholder throws in the caller.
        Log.d(source.getClass().getSimpleName(), String.format(format, args));
    }

    /** Writes the decoded bytes of a data URL's Base64 part to the file at path. */
    public static void saveDataUrl(String base64, String path) throws IOException {
        // Only the part after the comma may be passed: a data: prefix is not valid Base64 and
        // makes decode throw IllegalArgumentException.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // try-with-resources closes the stream even when write fails, and an existing file at path
        // is overwritten.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        }
    }
}
