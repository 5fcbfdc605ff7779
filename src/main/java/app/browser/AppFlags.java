/*
 * Process-wide mutable flags and handles kept as static fields, which activities, web clients and
 * background tasks all read and write. context and mainThreadId stay unset until the Application's
 * onCreate runs, so code that runs earlier sees null and 0.
 */
package app.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Runtime state shared across the app. The Application class sets context and mainThreadId. */
public final class AppFlags {
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread, whichever thread
     * posts it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static int mainThreadId;
    public static Context context;
    /** Whether the X5 core is ready; WebHandler picks the X5 engine when it is. */
    public static boolean x5Enabled = false;
    public static boolean pullRefresh = false;
    public static boolean longPressAllowed = true;
    public static boolean skipHomeLoad = false;
    /** Full-screen video orientation, applied by PromptCountdownTimer mode 1. */
    public static boolean landscape = false;
    /** A custom (full-screen) view is shown; the back key restores the page. */
    public static boolean inFullscreen = false;

    private AppFlags() {
    }
}
