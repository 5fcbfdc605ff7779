/*
 * Runs a configurable web-view shell: one activity hosts a page in either a Tencent X5 view
 * (x5WebView) or a system view (systemWebView), and every navigation, file-chooser and teardown
 * step picks the engine by testing whether currentView is a TencentWebView. onCreate reads the
 * static AppConfig flags to set up the window, toolbar listeners, notice, update check, expiry
 * checks and splash or agreement screen, then posts message 1 to uiHandler. Pages reach the
 * activity through loadUrl, loadHomeUrl, searchOrLoad, onNewIntent and EventBus messages.
 * File-chooser results come back through onActivityResult into the pending callback fields, which
 * are each delivered once and then cleared.
 */
package app.browser;

import androidx.core.app.ActivityCompat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.sdk.ValueCallback;
import com.umeng.commonsdk.UMConfigure;

import androidx.core.content.ContextCompat;
import app.R;
import app.task.TaskRunnable;

import app.compat.DisplayCutoutHelper;

import app.web.AppConfig;
import app.web.WebHandler;

import app.ui.ActionClickListener;
import app.ui.AlertDialogBuilder;
import app.ui.ChooserClickListener;
import app.ui.DialogCancelListener;
import app.ui.DismissClickListener;
import app.ui.DownloadTask;
import app.ui.FocusChangeHandler;
import app.ui.NoopTouchListener;
import app.ui.PageActionClickListener;
import app.ui.PromptCountdownTimer;
import app.ui.SearchKeyListener;
import app.ui.SearchTextWatcher;

import app.webview.DialogClickListener;

import app.util.MimeTypes;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import app.dialog.ExitDialogListener;
import app.dialog.MessageEvent;
import app.dialog.PrefsCache;
import app.dialog.AppUtils;
import app.dialog.UpdateChecker;
import app.dialog.UpdateOpenListener;
import app.dialog.UrlCache;

import app.webview2.ChildWebView;
import app.webview2.TouchWebView;
import app.base.TencentWebView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BrowserActivity
extends Activity
{
    /**
     * Created in onCreate from the popup_orientation layout; its landscape and portrait views get
     * ActionClickListener codes 3 and 6, and touching outside dismisses it.
     */
    public PopupWindow popupWindow;
    /**
     * Set in onCreate only when the launching intent carries an http or https URI; loadHomeUrl
     * then loads this instead of the home URL it has just built.
     */
    public URL launchUrl;
    /**
     * Stays null until initProgressBar looks it up, after which its range is 0 to 100.
     */
    public ProgressBar progressBar;
    /**
     * Used whenever currentView is a TencentWebView; apart from configureX5Extension, the methods
     * here call it without a null check, so it must be set before such a view becomes current.
     */
    public ChildWebView x5WebView;
    /**
     * Used in every case where currentView is not a TencentWebView, including when currentView is
     * null in updateNavButtons.
     */
    public TouchWebView systemWebView;

    /**
     * uiHandler is built here rather than in onCreate so that the final field exists from
     * construction; permissionGranted starts false until a check or permission result sets it.
     */
    public BrowserActivity() {
        emptyString();
        noOp("", "");

        currentUrl = "";
        progressBar = null;
        permissionGranted = false;
        uiHandler = new WebHandler(this);
        emptyString();
    }
    /**
     * Static, so it is shared by every instance and survives activity recreation. It is set when
     * the class loads, so a back press within two seconds of that time exits at once in
     * handleBackExit.
     */
    public static long startTime = System.currentTimeMillis();
    /**
     * Filled exactly once, in the static initializer below, with two entries produced by
     * DecodeUtils.decodeText.
     */
    public static final String[] storagePermissions;

    static {
        emptyString();
        noOp("", "");
        String[] strings = new String[2];
        strings[0] = DecodeUtils.decodeText(c64(""));
        emptyString();
        noOp("", "");
        strings[1] = DecodeUtils.decodeText(c64(""));
        storagePermissions = strings;
        emptyString();
    }

    /**
     * Set to this at the start of onCreate; handleBackExit and setFullscreen read it, so they must
     * not run before onCreate.
     */
    public BrowserActivity activity;
    /**
     * Holds the last URL built by loadHomeUrl, including the appended device parameter, even when
     * launchUrl is what actually gets loaded.
     */
    public String currentUrl;
	public WebView webView;
	/**
	 * Looked up only when the splash is enabled, so it stays null otherwise; onCreate null-checks
	 * it before changing its visibility.
	 */
	public FrameLayout agreementPanel;
    /**
     * Decides the engine for every method here: a TencentWebView means x5WebView, anything else
     * means systemWebView. When it is null, loadUrl does nothing and onNewIntent ignores new URIs.
     */
    public ViewGroup currentView;
	public FrameLayout fullscreenContainer;
    /**
     * Written by checkStoragePermission and by onRequestPermissionsResult for request code 1; it
     * reflects the latest answer, not a combined one.
     */
    public boolean permissionGranted;
    /**
     * The URI handed back to the pending callback when request code 11 returns RESULT_OK.
     */
    public Uri cameraUri;
    public final Handler mainHandler = AppFlags.mainHandler;
    /**
     * Receives message 1 ten milliseconds into onCreate; onDestroy removes all of its pending
     * messages so none is handled after teardown.
     */
    public final WebHandler uiHandler;
	public ImageButton backButton;
	public ImageButton forwardButton;
	public ImageButton exitButton;
	public ImageButton homeButton;
	public ImageButton reloadButton;
	public EditText urlInput;
	public ImageView logoView;
	public ViewGroup splashView;
	public LinearLayout loadingLayout;
	/**
	 * At most one permission dialog is kept here: checkStoragePermission dismisses the previous
	 * one before showing a new one, so repeated calls never stack dialogs.
	 */
	public AlertDialog permissionDialog;
    /**
     * Single-URI callback used by the X5 engine; onActivityResult hands it one Uri, then clears
     * it.
     */
    public ValueCallback fileCallback;
    /**
     * Multi-URI callback used by the X5 engine; it gets a Uri array (or null) exactly once, then
     * is cleared so a later result cannot deliver twice.
     */
    public ValueCallback fileCallbackAlt;
    /**
     * System-engine counterpart of fileCallbackAlt, with the same deliver-once-then-clear rule.
     */
    public android.webkit.ValueCallback webFileCallback;
    public TextView statusText;
	public TextView skipText;
	public Button startButton;
	public Button stopButton;
	public Button closeButton;
	/**
	 * The download_bar view, looked up in onCreate together with the status text and the start,
	 * stop and close buttons.
	 */
	public View bottomView;

    /**
     * Returns true when url starts with any one of four prefixes obtained from
     * DecodeUtils.decodeText, checked in order. Each later check runs only after the earlier ones
     * fail. A null url throws NullPointerException on the first startsWith.
     */
    public static boolean isWebUrl(BrowserActivity browserActivity, String url) {
        emptyString();
        if (!url.startsWith(DecodeUtils.decodeText(c64("")))) {
            emptyString();
            noOp("", "");
            if (!url.startsWith(DecodeUtils.decodeText(c64("")))) {
                emptyString();
                noOp("", "");
                if (!url.startsWith(DecodeUtils.decodeText(c64("")))) {
                    emptyString();
                    System.nanoTime();
                    if (!url.startsWith(DecodeUtils.decodeText(c64("")))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static void openExternalIntent(BrowserActivity browserActivity, String url) {
        try {
            // URI_INTENT_SCHEME lets the string carry a full serialized intent as well as a plain
            // URI; a string that does not parse throws URISyntaxException, which the catch below
            // logs.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // A page's link may name no component or selector: only browsable activities open.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing component and selector keeps the parsed intent from targeting a specific
            // class, so only the category and data decide which activity can handle it.
            intent.setComponent(null);
            intent.setSelector(null);
            // When nothing handles the parsed intent, it is replaced by a plain intent whose
            // action comes from DecodeUtils.decodeText and whose data is the raw url. The two
            // branches differ only in whether the url contains a further decoded marker.
            if (browserActivity.getPackageManager().resolveActivity(intent, 0) == null) {
                emptyString();
                noOp("", "");

                if (url.contains(DecodeUtils.decodeText(c64("")))) {
                    emptyString();
                    Looper.getMainLooper();
                    String action = DecodeUtils.decodeText(c64(""));
                    intent = new Intent(action);
                    intent.setData(Uri.parse(url));
                } else {
                    emptyString();
                    Locale.getDefault();
                    String action = DecodeUtils.decodeText(c64(""));
                    Uri uri = Uri.parse(url);
                    intent = new Intent(action, uri);
                }
            }

            // If even the rebuilt intent has no handler, startActivity throws
            // ActivityNotFoundException, which the catch below absorbs.
            browserActivity.startActivity(intent);
        }
        catch (Exception exception) {
            emptyString();
            noOp("==", "==");
            Log.e("==", exception.getMessage());
        }

        emptyString();
    }

    /**
     * Looks for an installed activity matching a decoded action and category whose app label
     * contains one of three decoded substrings, and opens the url in the first such app by class
     * name. If none matches, it falls back to a system chooser, and does nothing at all when no
     * app can view the url.
     */
    public static void openWithBrowserChooser(Activity activity, String url) {
        PackageManager packageManager = activity.getPackageManager();

        emptyString();
        noOp("", "");

        String queryAction = DecodeUtils.decodeText(c64(""));
        Intent queryIntent = new Intent(queryAction, null);
        emptyString();
        System.currentTimeMillis();
        queryIntent.addCategory(DecodeUtils.decodeText(c64("")));
        // MATCH_DEFAULT_ONLY keeps only activities that accept an implicit intent with the default
        // category, which is what the explicit launch below expects.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(queryIntent, PackageManager.MATCH_DEFAULT_ONLY);

        emptyString();
        ViewConfiguration.getPressedStateDuration();

        String viewAction = DecodeUtils.decodeText(c64(""));
        // A null or empty result skips the label search and goes straight to the chooser fallback.
        if (resolveInfos != null && resolveInfos.size() > 0) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                String label = packageManager.getApplicationLabel(resolveInfo.activityInfo.applicationInfo).toString()
                        .toLowerCase(Locale.ROOT);
                emptyString();
                ViewConfiguration.getLongPressTimeout();
                // An entry is skipped only when its label contains none of the three substrings;
                // containing any one of them is enough to launch it.
                if (!label.contains(DecodeUtils.decodeText(c64("")))) {
                    emptyString();
                    VelocityTracker.obtain();
                    if (!label.contains(DecodeUtils.decodeText(c64("")))) {
                        emptyString();
                        System.nanoTime();
                        if (!label.contains(DecodeUtils.decodeText(c64("")))) {
                            continue;
                        }
                    }
                }

                Intent browserIntent = new Intent();
                browserIntent.setAction(viewAction);
                browserIntent.setData(Uri.parse(url));
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                // setClassName makes the intent explicit, so the chosen app opens the url directly
                // without a chooser.
                browserIntent.setClassName(activityInfo.packageName, activityInfo.name);
                activity.startActivity(browserIntent);

                emptyString();
                // Returns after the first match, so at most one app is launched, in the order the
                // package manager listed them.
                return;
            }
        }

        Intent viewIntent = new Intent();
        viewIntent.setAction(viewAction);
        viewIntent.setData(Uri.parse(url));

        // Checking resolveActivity first keeps startActivity from throwing when no installed app
        // can view the url; in that case the method silently does nothing.
        if (viewIntent.resolveActivity(activity.getPackageManager()) != null) {
            viewIntent.resolveActivity(activity.getPackageManager());
            // The chooser title comes from the dialog_open_with string resource.
            activity.startActivity(Intent.createChooser(viewIntent, activity.getString(R.string.dialog_open_with)));
        }

        emptyString();
    }

    public static String emptyString() {
        return "";
    }

    // Decodes a Base64 lookup string and restores escaped characters.
    public static String c64(String encoded) {
        String part;
        try {
            SystemClock.elapsedRealtime();
            // Base64.DEFAULT accepts input with line breaks; malformed input throws
            // IllegalArgumentException, which the catch below turns into returning the argument
            // unchanged.
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            Calendar.getInstance();
            String decoded = new String(bytes);
            emptyString();
            Thread.currentThread();
            String[] parts = decoded.split("");
            Collections.emptyList();
            // Only the second piece of the split is used; when there is no second piece, the index
            // error is caught too and the original argument is returned.
            part = parts[1];
        }
        catch (Exception exception) {
            emptyString();
            // Any failure while decoding or picking the piece returns the argument exactly as
            // given, not an empty string.
            return encoded;
        }

        emptyString();
        noOp("\\'", "\\'");
        emptyString();
        TimeUnit.values();
        // Escaped single quotes in the decoded piece become plain quotes before the further
        // replacements below.
        String unquoted = part.replace("\\'", "'");
        Looper.getMainLooper();
        emptyString();
        noOp("", "");
        emptyString();
        noOp("\n", "\n");
        String withNewlines = unquoted.replace("", "\n");
        Parcel.obtain();
        emptyString();
        emptyString();
        noOp("", "");
        String result = withNewlines.replace("", "");
        ViewConfiguration.getPressedStateDuration();
        emptyString();
        return result;
    }

    public static void noOp(String first, String second) {
    }

    private static boolean isHttpUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Dims the back and forward buttons to reflect the active engine's history: alpha 255 is fully
     * opaque and 120 is about 47% opaque. A null currentView falls to the system branch, so
     * systemWebView must exist at that point.
     */
    public final void updateNavButtons() {
        if (currentView instanceof TencentWebView) {
            if (x5WebView.canGoBack()) {
                backButton.setAlpha(255);
            }
            else {
                backButton.setAlpha(120);
            }

            if (x5WebView.canGoForward()) {
                forwardButton.setAlpha(255);
            }
            else {
                forwardButton.setAlpha(120);
            }
        }
        else {
            if (systemWebView.canGoBack()) {
                backButton.setAlpha(255);
            }
            else {
                backButton.setAlpha(120);
            }

            if (systemWebView.canGoForward()) {
                forwardButton.setAlpha(255);
            }
            else {
                forwardButton.setAlpha(120);
            }
        }

        emptyString();
    }

    /**
     * Returns whether storage access is available right now, with one path per platform level. On
     * API 30 and above the test is all-files access, on 23 to 29 it is a runtime permission, and
     * below 23 access is assumed. When a dialog is shown the method returns false, and any later
     * grant arrives through the dialog listener or onRequestPermissionsResult.
     */
    public final boolean checkStoragePermission() {
        // Reset first so that every branch that shows a dialog leaves the flag false.
        this.permissionGranted = false;
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 30) {
            if (!Environment.isExternalStorageManager()) {
                // Dismissing and clearing the old dialog first keeps at most one permission dialog
                // on screen.
                AlertDialog dialog = this.permissionDialog;
                if (dialog != null) {
                    dialog.dismiss();
                    this.permissionDialog = null;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getText(R.string.tip_title));
                builder.setMessage(this.getText(R.string.grant_storage));
                // The integers passed to DismissClickListener and ChooserClickListener select
                // which action the shared listener class performs; 0 here and 1 in the branch
                // below lead to different actions.
                DismissClickListener dismissListener = new DismissClickListener(0);
                builder.setNegativeButton(this.getText(R.string.dialog_negative), dismissListener);
                ChooserClickListener chooserListener = new ChooserClickListener(this, 0);
                builder.setPositiveButton(this.getText(R.string.dialog_positive), chooserListener);
                (this.permissionDialog = builder.create()).show();
            }
            else {
                this.permissionGranted = true;
            }
        }
        else if (sdkInt >= 23) {
            emptyString();
            noOp("", "");

            if (ContextCompat.checkSelfPermission(this,
                    DecodeUtils.decodeText(c64("")))
                    != PackageManager.PERMISSION_GRANTED) {
                AlertDialog dialog = this.permissionDialog;
                if (dialog != null) {
                    dialog.dismiss();
                    this.permissionDialog = null;
                }

                // This branch has no negative button, so the dialog offers only the positive
                // action.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getText(R.string.tip_title));
                builder.setMessage(this.getText(R.string.grant_storage));
                ChooserClickListener chooserListener = new ChooserClickListener(this, 1);
                builder.setPositiveButton(this.getText(R.string.dialog_positive), chooserListener);
                (this.permissionDialog = builder.create()).show();
            }
            else {
                this.permissionGranted = true;
            }
        }
        else {
            // Below API 23 permissions are granted at install time, so no check is needed.
            this.permissionGranted = true;
        }

        return this.permissionGranted;
    }

    public final void clearClipboard() {
        emptyString();
        noOp("", "");

        // The service name comes from DecodeUtils.decodeText; a null service skips the clearing
        // entirely.
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(
                DecodeUtils.decodeText(c64("")));
        if (clipboard != null) {
            try {
                // The current clip is set back first and then replaced with empty text. Any
                // exception along the way is swallowed, which leaves the clipboard as it was at
                // that point.
                clipboard.setPrimaryClip(clipboard.getPrimaryClip());
                emptyString();
                noOp("", "");

                clipboard.setText("");
            }
            catch (Exception exception) {
            }
        }

        emptyString();
    }

    /**
     * Does anything only when the X5 view and its extension object both exist. It then sends one
     * call, named by a decoded string, to the extension's invokeMiscMethod with a bundle of two
     * boolean options and one integer option set to 2.
     */
    public final void configureX5Extension() {
        if (this.x5WebView != null
                && this.x5WebView.getX5WebViewExtension() != null) {
            Bundle bundle = new Bundle();
            emptyString();
            noOp("", "");

            bundle.putBoolean(DecodeUtils.decodeText(c64("")), true);
            emptyString();
            noOp("", "");

            bundle.putBoolean(DecodeUtils.decodeText(c64("")), false);
            emptyString();
            noOp("", "");

            bundle.putInt(DecodeUtils.decodeText(c64("")), 2);
            IX5WebViewExtension extension = this.x5WebView.getX5WebViewExtension();
            emptyString();
            Resources.getSystem();
            extension.invokeMiscMethod(DecodeUtils.decodeText(c64("")), bundle);
        }

        emptyString();
    }

    /**
     * Decides what a back press does when there is no history left. With confirmExit off it uses
     * the press-twice rule. For example, a press at t=10,000 ms with startTime 5,000 shows the
     * toast and sets startTime to 10,000, and a second press at 11,500 is within 2,000 ms, so it
     * finishes and exits. With confirmExit on it shows a confirm dialog whose positive button uses
     * ChooserClickListener code 3.
     */
    public final void handleBackExit() {
        if (!AppConfig.confirmExit) {
            // A second back press within two seconds exits the app.
            if (System.currentTimeMillis() - BrowserActivity.startTime > 2000L) {
                Toast.makeText(this.getApplicationContext(),
                        this.getString(R.string.press_again), Toast.LENGTH_SHORT).show();
                BrowserActivity.startTime = System.currentTimeMillis();
            }
            else {
                this.finish();
                System.nanoTime();
                // System.exit(0) ends the whole process right after finish, not just this
                // activity.
                System.exit(0);
            }
            emptyString();
            return;
        }

        AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        // Reads through the activity field, so this path needs onCreate to have run first.
        dialog.title = this.activity.getString(R.string.tip_title);
        dialog.message = this.getString(R.string.exit_confirm);
        String positiveText = this.activity.getString(R.string.dialog_positive);
        ChooserClickListener confirmListener = new ChooserClickListener(this, 3);
        dialog.positiveText = positiveText;
        dialog.positiveListener = confirmListener;
        String negativeText = this.getString(R.string.not_now);
        DismissClickListener cancelListener = new DismissClickListener(1);
        dialog.negativeText = negativeText;
        dialog.negativeListener = cancelListener;
        dialog.show();
        emptyString();
    }

    /**
     * Initialises the analytics SDK when a key is configured, then, if AppConfig asks for it,
     * requests the permission groups enabled in permissionFlags. The request goes out only when at
     * least one listed permission is not yet granted.
     */
    public final void requestStartupPermissions() {
        String umengKey = AppConfig.umengKey;
        emptyString();
        VelocityTracker.obtain();
        // An empty key skips UMConfigure.init; a null key would throw here, since equals is called
        // on it.
        boolean keyEmpty = umengKey.equals("");
        int requestNeeded = 1;
        if (!keyEmpty) {
            UMConfigure.init(this, 1, null);
        }

        // The test is SDK above 21, so API 22 also enters; there checkSelfPermission reports
        // declared permissions as granted, so missing stays 0 and nothing is requested.
        if (AppConfig.requestPermissions && Build.VERSION.SDK_INT > 21) {
            String permissionFlags = AppConfig.permissionFlags;
            emptyString();
            noOp(",", ",");
            // Exactly four comma-separated flags are expected; any other count requests nothing.
            // There is no trimming, so in "true, true,false,false" the second flag is " true",
            // which parseBoolean reads as false.
            String[] flags = permissionFlags.split(",");
            ArrayList permissions = new ArrayList<>();
            int missing;
            if (flags.length == 4) {
                boolean firstGroup = Boolean.parseBoolean(flags[0]);
                boolean secondGroup = Boolean.parseBoolean(flags[1]);
                boolean thirdGroup = Boolean.parseBoolean(flags[2]);
                boolean fourthGroup = Boolean.parseBoolean(flags[3]);
                if (firstGroup) {
                    emptyString();
                    Collections.emptyList();
                    String firstPermission = DecodeUtils.decodeText(c64(""));
                    int firstState = ContextCompat.checkSelfPermission(this, firstPermission);
                    emptyString();
                    noOp("", "");
                    String secondPermission = DecodeUtils.decodeText(c64(""));
                    // Result 0 is PERMISSION_GRANTED. missing becomes 1 unless both permissions of
                    // this group are already granted.
                    if (firstState == 0 && ContextCompat.checkSelfPermission(this, secondPermission) == 0) {
                        missing = 0;
                    }
                    else {
                        missing = 1;
                    }
                    // Every enabled permission is added to the list, even if already granted; the
                    // system dialog then shows only the ones still missing.
                    permissions.add(firstPermission);
                    permissions.add(secondPermission);
                }
                else {
                    missing = 0;
                }

                if (secondGroup) {
                    emptyString();
                    noOp("", "");
                    String permission = DecodeUtils.decodeText(c64(""));
                    // Once missing is 1 it stays 1, because the check short-circuits on missing ==
                    // 0 and later groups can only confirm or raise it.
                    if (missing == 0 && ContextCompat.checkSelfPermission(this, permission) == 0) {
                        missing = 0;
                    }
                    else {
                        missing = 1;
                    }
                    permissions.add(permission);
                }

                if (thirdGroup) {
                    emptyString();
                    noOp("", "");
                    String permission = DecodeUtils.decodeText(c64(""));
                    if (missing == 0 && ContextCompat.checkSelfPermission(this, permission) == 0) {
                        missing = 0;
                    }
                    else {
                        missing = 1;
                    }
                    permissions.add(permission);
                }

                if (fourthGroup) {
                    emptyString();
                    System.nanoTime();
                    String firstPermission = DecodeUtils.decodeText(c64(""));
                    emptyString();
                    Collections.emptySet();
                    String secondPermission = DecodeUtils.decodeText(c64(""));
                    // requestNeeded is always 1, so this gives the same result as the earlier
                    // groups; note that this group's two permissions are added in reverse of the
                    // order they were fetched.
                    missing = missing == 0 && ContextCompat.checkSelfPermission(this, secondPermission) == 0
                            && ContextCompat.checkSelfPermission(this, firstPermission) == 0 ? 0 : requestNeeded;
                    permissions.add(secondPermission);
                    permissions.add(firstPermission);
                }
            }
            else {
                missing = 0;
            }

            if (missing != 0) {
                // Request code 1 is the code onRequestPermissionsResult watches; only the first
                // result entry there decides permissionGranted.
                ActivityCompat.requestPermissions(this, (String[]) permissions.toArray(new String[0]), 1);
            }
        }

        emptyString();
    }

    public final void initProgressBar() {
        // findViewById returns null if the current layout has no top_progress view, and setMax
        // would then throw, so this must run after setContentView.
        this.progressBar = findViewById(R.id.top_progress);
        this.progressBar.setMax(100);
        try {
            // If the custom drawable cannot be loaded, the exception is swallowed and the bar
            // keeps its default drawable.
            this.progressBar.setProgressDrawable(
                    this.getResources().getDrawable(R.drawable.progress_drawable));
        }
        catch (Exception exception) {
        }

        emptyString();
    }

    public final boolean handleSpecialUrl(Activity activity, String url) {
        // Returns true when the URL was handled here and false when the caller should let the page
        // handle it. When downloads are disabled, the user is told and false is returned before
        // any other check.
        if (!AppConfig.downloadEnabled) {
            UrlCache.showMessage(activity, activity.getString(R.string.no_downloads));
            return false;
        }

        emptyString();
        Thread.currentThread();
        // URLs with this decoded prefix only get a message, plus for a narrower decoded prefix a
        // script URL built around the URL twice and posted to currentView. They always return true
        // without any network request.
        if (url.startsWith(DecodeUtils.decodeText(c64("")))) {
            UrlCache.showMessage(this, activity.getString(R.string.url_special));
            emptyString();
            SystemClock.elapsedRealtime();
            if (url.startsWith(DecodeUtils.decodeText(c64("")))) {
                emptyString();
                String prefix = DecodeUtils.decodeText(c64(""));
                StringBuilder builder = new StringBuilder(prefix).append(url);
                emptyString();
                VelocityTracker.obtain();
                StringBuilder middleBuilder = builder.append(DecodeUtils.decodeText(c64("")))
                        .append(url);
                emptyString();
                noOp("", "");
                String script = middleBuilder.append(DecodeUtils.decodeText(c64("")))
                        .toString();
                emptyString();
                Looper.getMainLooper();
                String scheme = DecodeUtils.decodeText(c64(""));
                String scriptUrl = new StringBuilder(scheme).append(script).toString();
                // Posting to the view runs the TaskRunnable on the main thread after the current
                // work completes; currentView must be non-null here.
                this.currentView.post(new TaskRunnable(this, 1, scriptUrl));
            }
            return true;
        }

        try {
            // The header request runs on the calling thread. Any exception from it, such as a bad
            // URL or a connection failure, is printed and turns into false.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            emptyString();
            noOp("GET", "GET");
            connection.setRequestMethod("GET");

            Map<String, List<String>> headerFields = connection.getHeaderFields();
            emptyString();
            noOp("", "");
            List<String> typeHeader = headerFields.get(DecodeUtils.decodeText(c64("")));

            // With no matching header the URL is handed back to the page (false) rather than
            // downloaded.
            if (typeHeader == null) {
                connection.disconnect();
                return false;
            }

            String typeValue = typeHeader.toString();
            emptyString();
            noOp("", "");

            // The header list is tested as a string, so a value such as ["text/html;
            // charset=utf-8"] is searched for the decoded marker including brackets; a match means
            // the page, not a download, handles it.
            if (typeValue.contains(DecodeUtils.decodeText(c64("")))) {
                connection.disconnect();
                return false;
            }

            emptyString();
            noOp("", "");
            List<String> dispositionHeader = headerFields.get(DecodeUtils.decodeText(c64("")));
            if (dispositionHeader != null) {
                // The cached value is the list's toString form, so one header value v is stored as
                // "[v]" and two as "[v1, v2]".
                UrlCache.put(url, dispositionHeader.toString());
            }

            connection.disconnect();
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }

        DownloadTask task = new DownloadTask(this, activity, url);
        // Comparing thread ids tells whether this is the main thread. There the download task runs
        // immediately; from any other thread it is posted to the main handler and may run after
        // this method returns true.
        if (AppFlags.mainThreadId == android.os.Process.myTid()) {
            task.run();
        }
        else {
            AppFlags.mainHandler.post(task);
        }

        return true;
    }

    // Builds the home URL with a hashed device key and loads it.
    public final void loadHomeUrl() {
        // Several home URLs can be configured separated by commas; one is picked uniformly at
        // random, so "a,b,c" gives each a one-in-three chance per launch.
        String homeUrl = this.currentUrl = AppConfig.homeUrl;
        emptyString();
        noOp(",", ",");

        if (homeUrl.contains(",")) {
            String[] urls = this.currentUrl.split(",");
            this.currentUrl = urls[new Random().nextInt(urls.length)];
        }

        StringBuilder builder = new StringBuilder().append(this.currentUrl);
        String url = this.currentUrl;
        emptyString();

        String separator = "?";
        noOp("?", "?");
        if (url.contains("?")) {
            emptyString();
            Thread.currentThread();
            separator = "&";
        }

        StringBuilder separatorBuilder = builder.append(separator);
        emptyString();
        Collections.emptySet();
        StringBuilder paramBuilder = separatorBuilder.append(DecodeUtils.decodeText(c64("")));
        ContentResolver contentResolver = getContentResolver();
        emptyString();
        noOp("", "");
        // A null secure setting still concatenates as the text "null", so the key is never null
        // before hashing.
        String deviceKey = Settings.Secure.getString(contentResolver,
                DecodeUtils.decodeText(c64("")))
                + getPackageName() + Build.SERIAL;
        try {
            emptyString();
            ViewConfiguration.getLongPressTimeout();
            MessageDigest digest = MessageDigest.getInstance("");
            byte[] keyBytes = deviceKey.getBytes();
            Runtime.getRuntime();
            byte[] hash = digest.digest(keyBytes);
            StringBuilder hexBuilder = new StringBuilder();
            for (int index = 0; index < hash.length; index++) {
                // Masking with 0xFF turns a signed byte into 0 to 255 before hex formatting. The
                // padding keeps two digits per byte: 0x0A gives "a" and becomes "0a", and -1 gives
                // "ff".
                String hex = Integer.toHexString(hash[index] & 0xFF);
                if (hex.length() < 2) {
                    hexBuilder.append(0);
                }
                hexBuilder.append(hex);
            }
            // Ten hex characters keep the first five bytes of the digest; a digest shorter than
            // five bytes would throw StringIndexOutOfBoundsException here.
            deviceKey = hexBuilder.toString().substring(0, 10);
        }
        catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
        }
        this.currentUrl = paramBuilder.append(deviceKey).toString();
        this.loadingLayout.setVisibility(View.VISIBLE);

        URL launchUrl = this.launchUrl;
        // A launch URI from the starting intent takes priority, but currentUrl still holds the
        // built home URL either way.
        if (launchUrl == null) {
            this.loadUrl(this.currentUrl);
        }
        else {
            this.loadUrl(launchUrl.toString());
        }

        // The splash is hidden only after the load has been started, so the loading layout shown
        // above is what the user sees next.
        this.splashView.setVisibility(View.GONE);

        emptyString();
    }

    /**
     * Sends url to whichever engine currentView selects, then gives focus to the view so key input
     * goes to the page. Nothing happens while currentView is null, and any exception from the
     * engine is swallowed.
     */
    public final void loadUrl(String url) {
        try {
            ViewGroup view = this.currentView;
            if (view == null) {
                emptyString();
                return;
            }

            if (view instanceof TencentWebView) {
                this.x5WebView.loadUrl(url);
            }
            else {
                this.systemWebView.loadUrl(url);
            }

            this.currentView.requestFocus();
        }
        catch (Exception exception) {
        }

        emptyString();
    }

    /**
     * Builds the URI array for a request 10000 chooser result and hands it to the engine's
     * multi-URI callback, which is then cleared. Picking three files through ClipData gives three
     * URIs, but a non-null data string replaces them with that single URI. A non-OK result or
     * missing data delivers null, which tells the page the choice was cancelled.
     */
    public final void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        if (this.currentView instanceof TencentWebView) {
            // For X5, anything other than request 10000 with a pending multi-URI callback returns
            // without delivering anything.
            if (requestCode != 10000 || this.fileCallbackAlt == null) {
                emptyString();
                return;
            }
            Uri[] uris;
            if (resultCode == RESULT_OK && data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    uris = new Uri[clipData.getItemCount()];
                    for (int index = 0; index < clipData.getItemCount(); index++) {
                        uris[index] = clipData.getItemAt(index).getUri();
                    }
                }
                else {
                    uris = null;
                }
                if (dataString != null) {
                    uris = new Uri[]{Uri.parse(dataString)};
                }
            }
            else {
                uris = null;
            }

            this.fileCallbackAlt.onReceiveValue(uris);
            this.fileCallbackAlt = null;
        }
        else if (requestCode == 10000 && this.webFileCallback != null) {
            Uri[] uris;
            if (resultCode == RESULT_OK && data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    uris = new Uri[clipData.getItemCount()];
                    for (int index = 0; index < clipData.getItemCount(); index++) {
                        uris[index] = clipData.getItemAt(index).getUri();
                    }
                }
                else {
                    uris = null;
                }
                if (dataString != null) {
                    uris = new Uri[]{Uri.parse(dataString)};
                }
            }
            else {
                uris = null;
            }

            // Clearing right after delivery keeps a later result from invoking the same callback a
            // second time.
            this.webFileCallback.onReceiveValue(uris);
            this.webFileCallback = null;
        }

        emptyString();
    }

    /**
     * Receives EventBus events on the main thread, which is required because it touches views.
     * Code 33221 loads event.url, code 332341 starts a PromptCountdownTimer in mode 1, and other
     * codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void message(MessageEvent event) {
        int code = event.code;
        if (code == 33221) {
            loadUrl(event.url);
        }
        if (event.code == 332341) {
            new PromptCountdownTimer(this, 1).start();
        }
        emptyString();
    }

    /**
     * Shows text in the address field, then tests it against four decoded markers in a fixed order
     * and loads the decoded URL paired with the first match. The typed text itself is never
     * loaded, and text matching none of the markers loads nothing.
     */
    public final void searchOrLoad(String text) {
        this.urlInput.setText(text);
        emptyString();
        noOp("", "");

        if (!text.contains(DecodeUtils.decodeText(c64("")))) {
            emptyString();
            noOp("", "");
            if (!text.contains(DecodeUtils.decodeText(c64("")))) {
                emptyString();
                noOp("", "");
                if (!text.contains(DecodeUtils.decodeText(c64("")))) {
                    emptyString();
                    noOp("", "");
                    if (text.contains(DecodeUtils.decodeText(c64("")))) {
                        emptyString();
                        SystemClock.uptimeMillis();
                        this.loadUrl(DecodeUtils.decodeText(c64("")));
                    }
                }
                else {
                    emptyString();
                    SystemClock.uptimeMillis();
                    this.loadUrl(DecodeUtils.decodeText(c64("")));
                }
            }
            else {
                emptyString();
                SystemClock.uptimeMillis();
                this.loadUrl(DecodeUtils.decodeText(c64("")));
            }
        }
        else {
            emptyString();
            SystemClock.uptimeMillis();
            this.loadUrl(DecodeUtils.decodeText(c64("")));
        }

        emptyString();
    }

    /**
     * Logs every result, then handles two request codes. Code 11 with RESULT_OK delivers cameraUri
     * to the pending callback of the current engine. RESULT_CANCELED clears every pending callback
     * regardless of request code. Code 10000 passes gallery or file results on to
     * handleFileChooserResult or to the single-URI X5 callback.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        emptyString();
        noOp("", "");
        String prefix = DecodeUtils.decodeText(c64(""));
        StringBuilder builder = new StringBuilder(prefix).append(requestCode);
        emptyString();
        SystemClock.elapsedRealtime();
        StringBuilder resultBuilder = builder.append(DecodeUtils.decodeText(c64("")))
                .append(resultCode);
        emptyString();
        Locale.getDefault();
        String logMessage = resultBuilder.append(DecodeUtils.decodeText(c64("")))
                .append(data).toString();
        emptyString();
        Looper.getMainLooper();
        Log.e("==", logMessage);
        if (resultCode == RESULT_OK) {
            if (this.currentView instanceof TencentWebView) {
                // requestCode != 0 adds nothing once it equals 11; the multi-URI X5 callback is
                // preferred, and the single-URI one is used only when the first is absent.
                if (requestCode != 0 && requestCode == 11) {
                    ValueCallback callbackAlt = this.fileCallbackAlt;
                    if (callbackAlt != null) {
                        callbackAlt.onReceiveValue(new Uri[]{cameraUri});
                        this.fileCallbackAlt = null;
                    }
                    else {
                        ValueCallback callback = this.fileCallback;
                        if (callback != null) {
                            callback.onReceiveValue(cameraUri);
                            this.fileCallback = null;
                        }
                    }
                }
            }
            else if (requestCode != 0 && requestCode == 11) {
                android.webkit.ValueCallback callback = this.webFileCallback;
                if (callback != null) {
                    callback.onReceiveValue(new Uri[]{cameraUri});
                    this.webFileCallback = null;
                }
            }
        }
        else if (resultCode == RESULT_CANCELED) {
            // After a cancel the callbacks are already null, so the request 10000 block below
            // returns early for them.
            this.cancelFileCallbacks();
        }

        if (requestCode == 10000) {
            if (this.currentView instanceof TencentWebView) {
                if (this.fileCallback == null && this.fileCallbackAlt == null) {
                    emptyString();
                    return;
                }

                // The single-URI X5 callback receives the picked item's data URI, or null when the
                // result was not OK or carried no data.
                Uri uri = data != null && resultCode == RESULT_OK ? data.getData() : null;
                if (this.fileCallbackAlt != null) {
                    this.handleFileChooserResult(requestCode, resultCode, data);
                }
                else {
                    ValueCallback callback = this.fileCallback;
                    if (callback != null) {
                        callback.onReceiveValue(uri);
                        this.fileCallback = null;
                    }
                }
            }
            else {
                if (this.webFileCallback == null) {
                    emptyString();
                    return;
                }

                if (data != null && resultCode == RESULT_OK) {
                    data.getData();
                }

                if (this.webFileCallback != null) {
                    this.handleFileChooserResult(requestCode, resultCode, data);
                }
            }
        }

        emptyString();
    }

    /**
     * Walks back in the active engine's history when possible, and otherwise falls to
     * handleBackExit. A null currentView skips history and goes to handleBackExit too.
     */
    @Override
    public final void onBackPressed() {
        ViewGroup view = this.currentView;
        if (view instanceof TencentWebView) {
            if (view != null && this.x5WebView.canGoBack()) {
                this.x5WebView.goBack();
            }
            else {
                this.handleBackExit();
            }
        }
        else if (view != null && this.systemWebView.canGoBack()) {
            this.systemWebView.goBack();
        }
        else {
            this.handleBackExit();
        }

        emptyString();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        // The fullscreen setup allows drawing past the screen edges, applies the cutout mode on
        // API 28 and above, keeps the screen on and hides the title and status bar.
        if (AppConfig.fullscreen) {
            int sdkInt = Build.VERSION.SDK_INT;
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
            if (sdkInt >= 28) {
                DisplayCutoutHelper.applyCutoutMode(attributes);
            }
            this.getWindow().setAttributes(attributes);
            // onWindowFocusChanged reapplies this same visibility value each time the window
            // regains focus.
            this.getWindow().getDecorView().setSystemUiVisibility(5894);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
            // requestWindowFeature must be called before setContentView, which is why all window
            // setup happens before the layout is inflated further down.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        emptyString();
        noOp("", "");

        if (!"".equals(AppConfig.statusBarColor)) {
            // Color.parseColor throws IllegalArgumentException on a malformed value such as
            // "#12345", and nothing catches it here, so the configured color must be a valid color
            // string.
            AppUtils.applyStatusBarColor(this, Color.parseColor(AppConfig.statusBarColor));
        }
        emptyString();
        noOp("", "");

        if (!"".equals(AppConfig.orientation)) {
            emptyString();
            noOp("", "");

            // A value equal to the decoded constant selects portrait; any other non-empty value
            // selects landscape.
            this.setRequestedOrientation(c64("").equals(AppConfig.orientation)
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // When the intent only brought an existing task to the front, this new instance finishes
        // at once and returns before any layout, listener or EventBus setup, leaving the existing
        // instance in charge.
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            this.finish();
            emptyString();
            return;
        }

        Hashtable cachedValues = PrefsCache.values;
        emptyString();
        noOp("", "");
        String startupKey = DecodeUtils.decodeText(c64(""));
        String startupValue;
        // The cached value, or a decoded default when the key is absent, decides matched. matched
        // in turn decides whether startup permissions are requested now and which splash branch
        // runs below.
        if (cachedValues.containsKey(startupKey)) {
            startupValue = (String) cachedValues.get(startupKey);
        }
        else {
            emptyString();
            System.nanoTime();
            startupValue = c64("");
        }
        emptyString();
        noOp("", "");

        boolean matched = startupValue.equals(c64(""));
        // With the splash disabled, matched is forced true, so permissions are requested
        // immediately.
        if (!AppConfig.splashEnabled) {
            matched = true;
        }

        if (matched) {
            this.requestStartupPermissions();
        }

        this.setContentView(R.layout.activity_main);
        View popupView = this.getLayoutInflater().inflate(R.layout.popup_orientation, null);
        // -2 is WRAP_CONTENT for both width and height, so the popup sizes itself to its content.
        this.popupWindow = new PopupWindow(popupView, -2, -2);
        this.popupWindow.setOutsideTouchable(true);
        popupView.findViewById(R.id.view_landscape).setOnClickListener(new ActionClickListener(this, 3));
        popupView.findViewById(R.id.view_portrait).setOnClickListener(new ActionClickListener(this, 6));
        EventBus eventBus = EventBus.getDefault();
        boolean registered;
        // Checking registration first avoids registering this subscriber twice, which EventBus
        // rejects with an exception.
        synchronized (eventBus) {
            registered = eventBus.isRegistered(this);
        }
        if (!registered) {
            EventBus.getDefault().register(this);
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            try {
                Uri dataUri = intent.getData();
                // Only an http or https launch URI is kept; a malformed one is printed and
                // ignored, and other schemes are ignored silently.
                if (isHttpUri(dataUri)) {
                    this.launchUrl = new URL(dataUri.toString());
                }
            }
            catch (MalformedURLException exception) {
                exception.printStackTrace();
            }
            catch (Exception exception) {
            }
        }

        try {
            // Parsing the SDK string can fail only by exception, which is swallowed; the flag
            // requests hardware acceleration for the window.
            if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }
        catch (Exception exception) {
        }

        this.splashView = this.findViewById(R.id.main_splash);
        this.loadingLayout = this.findViewById(R.id.loading_layout);

        // FLAG_SECURE blocks screenshots and screen recording of this window.
        if (!AppConfig.allowScreenshots) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        this.backButton = this.findViewById(R.id.btn_back);
        this.forwardButton = this.findViewById(R.id.btn_go_forward);
        this.exitButton = this.findViewById(R.id.btn_exit);
        this.homeButton = this.findViewById(R.id.btn_home);
        this.urlInput = this.findViewById(R.id.url_input);
        this.reloadButton = this.findViewById(R.id.btn_menu);
        this.logoView = this.findViewById(R.id.app_logo);

        // Toolbar and bottom bar visibility follow the config; setFullscreen later hides them only
        // if they were configured to show.
        this.findViewById(R.id.vbar_top).setVisibility(AppConfig.showToolbar ? View.VISIBLE : View.GONE);
        this.findViewById(R.id.bar_bottom).setVisibility(AppConfig.showBottomBar ? View.VISIBLE : View.GONE);

        // Each ActionClickListener code selects a different action inside the shared listener
        // class, so the codes must stay distinct per button.
        this.backButton.setOnClickListener(new ActionClickListener(this, 4));
        this.forwardButton.setOnClickListener(new ActionClickListener(this, 5));
        this.urlInput.setOnKeyListener(new SearchKeyListener(this));
        this.reloadButton.setOnClickListener(new ActionClickListener(this, 7));
        this.urlInput.setOnFocusChangeListener(new FocusChangeHandler(this, 0));
        this.urlInput.addTextChangedListener(new SearchTextWatcher(this, 0));
        this.homeButton.setOnClickListener(new ActionClickListener(this, 8));
        this.exitButton.setOnClickListener(new ActionClickListener(this, 9));
        this.logoView.setOnClickListener(new ActionClickListener(this, 10));

        // The 10 ms delay lets WebHandler handle message 1 after onCreate has finished and the
        // layout is in place.
        uiHandler.sendEmptyMessageDelayed(1, 10L);

        if (AppConfig.showNotice) {
            String noticeMessage = AppConfig.noticeMessage;
            String noticeUrl = AppConfig.noticeUrl;
            boolean cancelable = AppConfig.noticeCancelable;
            // The dialog cannot be dismissed by back or outside touch; noticeCancelable is passed
            // to ExitDialogListener, which governs the negative button, and the positive button
            // gets noticeUrl.
            Dialog noticeDialog = new AlertDialog.Builder(this).setTitle(this.getString(R.string.tip_title)).setMessage(noticeMessage)
                    .setCancelable(false).setNegativeButton(this.getString(R.string.dialog_negative), new ExitDialogListener(cancelable))
                    .setPositiveButton(this.getString(R.string.dialog_positive), new DialogClickListener(noticeUrl, 2, this)).create();
            if (!cancelable) {
                noticeDialog.setCancelable(false);
            }

            noticeDialog.show();
        }

        if (AppConfig.checkUpdate) {
            String updateUrl = AppConfig.updateUrl;
            boolean forceUpdate = AppConfig.forceUpdate;
            // On API 22 and above, two permissions are requested with code 1 if the first is not
            // granted; the answer then lands in onRequestPermissionsResult and updates
            // permissionGranted.
            if (Build.VERSION.SDK_INT > 21) {
                emptyString();
                Parcel.obtain();
                String permission = DecodeUtils.decodeText(c64(""));
                if (ContextCompat.checkSelfPermission(this, permission) != 0) {
                    emptyString();
                    VelocityTracker.obtain();
                    ActivityCompat.requestPermissions(this,
                            new String[]{DecodeUtils.decodeText(c64("")),
                            permission}, 1);
                }
            }

            UpdateChecker checker = new UpdateChecker(forceUpdate, this, updateUrl);
            // The update check runs on its own thread, so network work does not block onCreate.
            new Thread(checker).start();
        }

        // The labelled block lets the expired case break out and skip the remaining expiry and
        // version checks.
        expiry: {
            if (AppConfig.expiryEnabled) {
                String renewUrl = AppConfig.renewUrl;
                String renewMessage = AppConfig.renewMessage;
                emptyString();
                noOp("", "");
                String expiryKey = DecodeUtils.decodeText(c64(""));
                emptyString();
                noOp("", "");
                // getPreferences(0) opens this activity's private preferences file in
                // MODE_PRIVATE; every read below goes to the same file.
                SharedPreferences preferences = this.getPreferences(0);
                emptyString();
                SystemClock.uptimeMillis();
                String checkKey = DecodeUtils.decodeText(c64(""));
                emptyString();
                noOp("", "");
                // The expiry date is checked only when a separate stored marker is non-empty.
                if (!preferences.getString(checkKey, "").equals("")) {
                    String expiryDate = this.getPreferences(0).getString(expiryKey, "");
                    // The stored date goes through the Date(String) parser, which throws
                    // IllegalArgumentException on text it cannot read. compareTo <= 0 means the
                    // expiry is now or already past, which shows the blocking dialog; a future
                    // date shows a toast with the formatted date instead.
                    if (new Date(expiryDate).compareTo(new Date()) <= 0) {
                        AlertDialog expiredDialog = new AlertDialog.Builder(this).create();
                        emptyString();
                        expiredDialog.setMessage(DecodeUtils.decodeText(c64("")));
                        emptyString();
                        noOp("", "");
                        expiredDialog.setTitle(DecodeUtils.decodeText(c64("")));
                        // The expired dialog cannot be dismissed; its only button, at position -2
                        // (the negative button), opens the renew flow.
                        expiredDialog.setCancelable(false);
                        UpdateOpenListener openListener = new UpdateOpenListener(this, renewUrl, renewMessage);
                        emptyString();
                        Parcel.obtain();
                        expiredDialog.setButton(-2,
                                DecodeUtils.decodeText(c64("")),
                                openListener);
                        expiredDialog.show();
                        break expiry;
                    }

                    emptyString();
                    noOp("", "");
                    String messagePrefix = DecodeUtils.decodeText(c64(""));
                    StringBuilder messageBuilder = new StringBuilder(messagePrefix);
                    emptyString();
                    String pattern = DecodeUtils.decodeText(c64(""));
                    DateFormat format = new SimpleDateFormat(pattern);
                    String storedDate = this.getPreferences(0).getString(expiryKey, "");
                    StringBuilder dateBuilder = messageBuilder.append(format.format(new Date(storedDate)));
                    emptyString();
                    noOp("", "");
                    Toast.makeText(this,
                            dateBuilder.append(DecodeUtils.decodeText(c64("")))
                            .toString(), Toast.LENGTH_LONG).show();
                }

                SharedPreferences versionPreferences = this.getPreferences(0);
                emptyString();
                noOp("", "");
                String storedVersion = versionPreferences.getString(DecodeUtils.decodeText(c64("")),
                        "");
                emptyString();
                noOp("", "");
                // When the stored value equals the decoded marker, the renew dialog appears only
                // if another stored value differs from the current app version; any other stored
                // value always shows it.
                if (storedVersion.equals(c64(""))) {
                    SharedPreferences clientPreferences = this.getPreferences(0);
                    emptyString();
                    noOp("", "");
                    if (!clientPreferences.getString(DecodeUtils.decodeText(c64("")),
                            "").equals(AppUtils.getAppVersion(this))) {
                        AppUtils.showRenewDialog(this, renewUrl, renewMessage);
                    }
                }
                else {
                    AppUtils.showRenewDialog(this, renewUrl, renewMessage);
                }
            }
        }

        this.splashView.setVisibility(AppConfig.splashEnabled ? View.VISIBLE : View.GONE);
        // With the splash, its countdown (or the agreement) loads the home page, not WebHandler.
        AppFlags.skipHomeLoad = AppConfig.splashEnabled;

        new EditText(this).setOnTouchListener(new NoopTouchListener(0));
        this.statusText = this.findViewById(R.id.text_status);
        this.startButton = this.findViewById(R.id.text_b_start);
        this.stopButton = this.findViewById(R.id.text_stop);
        this.closeButton = this.findViewById(R.id.text_d_close);
        this.bottomView = this.findViewById(R.id.download_bar);

        if (!AppConfig.allowScreenshots) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Everything below concerns only the splash screen, so without it onCreate ends here.
        if (!AppConfig.splashEnabled) {
            emptyString();
            return;
        }

        this.webView = this.findViewById(R.id.web_splash);
        this.agreementPanel = this.findViewById(R.id.splash_agreement);
        this.fullscreenContainer = this.findViewById(R.id.screen_full);
        this.skipText = this.findViewById(R.id.count_down);
        // When not matched and the splash ad is on, the countdown is hidden and the agreement
        // panel shown, so the user must answer the agreement first.
        if (!matched && AppConfig.splashAdEnabled) {
            if (skipText != null) {
                skipText.setVisibility(View.GONE);
            }

            View container = this.agreementPanel;
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }
        }
        else {
            View container = this.agreementPanel;
            if (container != null) {
                container.setVisibility(View.GONE);
            }

            if (AppConfig.splashAdEnabled) {
                Hashtable prefsValues = PrefsCache.values;
                emptyString();
                noOp("", "");
                String cacheKey = DecodeUtils.decodeText(c64(""));
                String cacheValue;
                if (prefsValues.containsKey(cacheKey)) {
                    cacheValue = (String) prefsValues.get(cacheKey);
                }
                else {
                    emptyString();
                    Collections.emptyList();
                    cacheValue = c64("");
                }
                emptyString();
                Looper.getMainLooper();

                // A cached value different from the decoded marker relaunches a fresh instance of
                // this activity. finish does not stop the rest of this method, so the listeners
                // below are still set on the finishing instance.
                if (!cacheValue.equals(c64(""))) {
                    this.startActivity(new Intent(this, BrowserActivity.class));
                    this.finish();
                }
            }
        }

        // Codes 11 and 12 are the disagree and agree actions of the agreement panel; codes 13 and
        // 14 are the two links.
        this.findViewById(R.id.view_disagree).setOnClickListener(new ActionClickListener(this, 11));
        this.findViewById(R.id.view_agree).setOnClickListener(new ActionClickListener(this, 12));
        // The image and the countdown share PageActionClickListener and receive matched, so their
        // behaviour follows the same decision as the rest of the splash.
        this.findViewById(R.id.splash_image).setOnClickListener(new PageActionClickListener(this, matched, 0));
        this.findViewById(R.id.count_down).setOnClickListener(new PageActionClickListener(this, matched, 1));
        this.findViewById(R.id.splash_link_one).setOnClickListener(new ActionClickListener(this, 13));
        this.findViewById(R.id.splash_link_two).setOnClickListener(new ActionClickListener(this, 14));
        this.findViewById(R.id.btn_close_full).setOnClickListener(new ActionClickListener(this, 0));

        this.skipText.setVisibility(View.GONE);
        // The countdown starts only when the ad is off or matched is true; otherwise it waits for
        // the agreement panel.
        if (!AppConfig.splashAdEnabled || matched) {
            this.skipText.setVisibility(AppConfig.showSkip ? View.VISIBLE : View.GONE);
            new PromptCountdownTimer(this, 0).start();
        }

        emptyString();
    }

    @Override
    public final void onDestroy() {
        Handler handler = this.uiHandler;
        if (handler != null) {
            // Removing all callbacks and messages keeps a delayed message from reaching the
            // handler after the activity is gone.
            handler.removeCallbacksAndMessages(null);
        }

        ViewGroup view = this.currentView;
        if (view != null) {
            // Only the engine that is current gets destroyed; the other view, if it exists, is
            // left as it is.
            if (view instanceof TencentWebView) {
                this.x5WebView.destroy();
            }
            else {
                this.systemWebView.destroy();
            }
        }

        // Unregistering balances the register in onCreate so EventBus holds no reference to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        emptyString();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while a page is in fullscreen first leaves fullscreen: the flag is cleared, the
        // configured orientation is restored and the bars come back according to
        // AppConfig.fullscreen.
        if (keyCode == KeyEvent.KEYCODE_BACK && AppFlags.inFullscreen) {
            AppFlags.inFullscreen = false;
            String orientation = AppConfig.orientation;
            emptyString();
            SystemClock.uptimeMillis();

            if (!"".equals(orientation)) {
                String currentOrientation = AppConfig.orientation;
                emptyString();

                this.setRequestedOrientation(c64("").equals(currentOrientation)
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            this.setFullscreen(AppConfig.fullscreen);
            // With backNavigation on, the same press also goes back one page when history allows;
            // returning true skips the default handling, so onBackPressed does not also run for
            // this press.
            if (AppConfig.backNavigation) {
                ViewGroup view = this.currentView;
                if (view instanceof TencentWebView) {
                    if (view != null && this.x5WebView.canGoBack()) {
                        this.x5WebView.goBack();
                        // The nav button refresh runs only on API 16 and above.
                        if (Integer.parseInt(Build.VERSION.SDK) >= 16) {
                            this.updateNavButtons();
                        }

                        return true;
                    }
                    // With no history, control passes to the default handling, which can lead to
                    // onBackPressed and its exit logic.
                    return super.onKeyDown(keyCode, event);
                }

                if (view != null && this.systemWebView.canGoBack()) {
                    this.systemWebView.goBack();
                    if (Integer.parseInt(Build.VERSION.SDK) >= 16) {
                        this.updateNavButtons();
                    }

                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Only http or https URIs are loaded, and only once a web view is current. getIntent keeps
        // returning the original launch intent because setIntent is not called.
        if (intent != null && this.currentView != null && isHttpUri(intent.getData())) {
            this.loadUrl(intent.getData().toString());
        }

        emptyString();
    }

    @Override
    public final void onPause() {
        super.onPause();
        emptyString();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Only request code 1 is handled, and only the first result counts. An empty result
            // array, as when the request is interrupted, gives false.
            this.permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }

        emptyString();
    }

    @Override
    public final void onResume() {
        super.onResume();
        emptyString();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the same system UI visibility value set in onCreate whenever the window
        // regains focus.
        if (AppConfig.fullscreen) {
            if (hasFocus) {
                this.getWindow().getDecorView().setSystemUiVisibility(5894);
            }
        }

        emptyString();
    }

    public final void showShareDialog() {
        // The three items appear in the order camera, gallery, any file; ChooserClickListener code
        // 2 receives the clicked index. Cancelling goes through DialogCancelListener instead.
        AppUtils.prepareShare(this);
        String[] items = new String[3];
        items[0] = this.getString(R.string.choose_camera);
        items[1] = this.getString(R.string.image_gallery);
        items[2] = this.getString(R.string.choose_any_file);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ChooserClickListener itemListener = new ChooserClickListener(this, 2);
        builder.setItems(items, itemListener);
        builder.setOnCancelListener(new DialogCancelListener(this));
        builder.create().show();
        emptyString();
    }

    /**
     * Sends null to every pending callback of the current engine and clears it, which tells the
     * page the choice was cancelled. For X5 both the single- and multi-URI callbacks are cleared;
     * callbacks of the other engine are left untouched.
     */
    public final void cancelFileCallbacks() {
        if (this.currentView instanceof TencentWebView) {
            ValueCallback callbackAlt = this.fileCallbackAlt;
            if (callbackAlt != null) {
                callbackAlt.onReceiveValue(null);
                this.fileCallbackAlt = null;
            }

            ValueCallback callback = this.fileCallback;
            if (callback != null) {
                callback.onReceiveValue(null);
                this.fileCallback = null;
            }
        }
        else {
            android.webkit.ValueCallback callback = this.webFileCallback;
            if (callback != null) {
                callback.onReceiveValue(null);
                this.webFileCallback = null;
            }
        }

        emptyString();
    }

    /**
     * Hides the toolbar and bottom bar when enabled is true, but only those the config shows; when
     * false it shows them again. The progress bar is toggled regardless of the config.
     */
    public final void setFullscreen(boolean enabled) {
        boolean showToolbar = AppConfig.showToolbar;
        if (showToolbar) {
            this.findViewById(R.id.vbar_top).setVisibility(!enabled ? View.VISIBLE : View.GONE);
        }

        if (AppConfig.showBottomBar) {
            this.findViewById(R.id.bar_bottom).setVisibility(!enabled ? View.VISIBLE : View.GONE);
        }

        this.findViewById(R.id.top_progress).setVisibility(!enabled ? View.VISIBLE : View.GONE);
        int flags = enabled ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0;
        // Passing FLAG_FULLSCREEN as the mask sets or clears only that flag: enabled=false gives
        // flags 0, which removes fullscreen without touching other window flags.
        this.activity.getWindow().setFlags(flags, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        emptyString();
    }
}
