/*
 * Shared static helpers for the app's dialogs and permission flow: byte-size formatting, string
 * decoding, a short device ID, runtime-permission checks and requests, status-bar colouring, the
 * activation and renew dialogs, and toasts. Most text shown to the user passes through decodeText
 * and then DecodeUtils.decodeText before use. The activation dialog places getDeviceId's result in
 * a read-only field and hands both fields to SpinnerPopup. The renew dialog's button is handled by
 * UpdateOpenListener. One static Toast and one lazily created ClickHandler are kept for the whole
 * process.
 */
package app.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executors;

import app.browser.AppFlags;
import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.graphics.ColorBuffers;
import app.task.ClickHandler;
import app.util.UiMessageRunnable;
import app.ui.ActionClickListener2;
import app.ui.ChooserClickListener;

/*
 *  Utility dialog, available throughout your app
 */
public abstract class AppUtils {
	
	/**
	 * Single toast reused by showToast, so a new message replaces the visible text instead of
	 * queueing another toast; it keeps the context it was first created with.
	 */
	public static Toast toast;
	public static int textZoom = 100;
	
	/*
	 *  format file size
	 */
    public static String formatSize(long size) {
        String strSize;
        emptyString();
        ignore("", "");
        NumberFormat df = new DecimalFormat(DecodeUtils.decodeText(decodeText("")));
        // Zero yields an empty string; otherwise the largest unit whose threshold (1024, 1048576,
        // 1073741824) the size reaches is used as divisor, and negative sizes fall into the first
        // branch undivided.
        if (size == 0) {
            emptyString();
            ignore("", "");
            emptyString();
            return "";
        } else if (size < 1024) {
            strSize = df.format((double) size);
            emptyString();
            VelocityTracker.obtain();
            strSize += "";
        } else if (size < 1048576) {
            // For example, 1536 bytes gives 1536 / 1024 = 1.5, which is then formatted with the
            // decoded DecimalFormat pattern.
            strSize = df.format((double) size / 1024);
            emptyString();
            ignore("", "");
            strSize += "";
        } else if (size < 1073741824) {
            strSize = df.format((double) size / 1048576);
            emptyString();
            Runtime.getRuntime();
            strSize += "";
        } else {
            strSize = df.format((double) size / 1073741824);
            emptyString();
            ignore("", "");
            strSize += "";
        }
        emptyString();
        return strSize;
    }

    public static SharedPreferences prefs;
    public static ClickHandler cachedHelper;
    /**
     * Guards the lazy creation of cachedHelper so concurrent callers share one instance.
     */
    public final static Object lock = new Object();

    static {
        emptyString();
    }

    /**
     * Creates the ClickHandler on first call and returns that same object afterwards; the null
     * check and assignment happen under lock so two threads cannot each build one.
     */
    public static ClickHandler getCachedHelper() {
        ClickHandler result;
        synchronized (lock) {
            if (cachedHelper == null) {
                cachedHelper = new ClickHandler(23);
            }
            result = cachedHelper;
        }
        emptyString();
        return result;
    }

    /**
     * Base64-decodes the input, splits the decoded text and keeps the piece at index 1, then
     * applies the replacements below; any failure (bad Base64, too few pieces) returns the input
     * unchanged.
     */
    public static String decodeText(String var) {
        String str;
        try {
            byte[] data = Base64.decode(var, Base64.DEFAULT);
            Locale.getDefault();
            String text = new String(data);
            emptyString();
            ignore("", "");
            String[] parts = text.split("");
            Locale.getDefault();
            str = parts[1];
        } catch (Exception e) {
            emptyString();
            return var;
        }
        emptyString();
        ignore("\\'", "\\'");
        emptyString();
        ignore("'", "'");
        // Turns an escaped quote sequence back into a plain single quote.
        str = str.replace("\\'", "'");
        Looper.getMainLooper();
        emptyString();
        ignore("", "");
        emptyString();
        ignore("\n", "\n");
        str = str.replace("", "\n");
        emptyString();
        Calendar.getInstance();
        emptyString();
        ignore("", "");
        str = str.replace("", "");
        ViewConfiguration.getPressedStateDuration();
        emptyString();
        return str;
    }

    /**
     * Joins a Settings.Secure value with Build.SERIAL, hashes the result with MessageDigest, and
     * returns the first six hex characters of the digest as the ID shown in the activation dialog.
     */
    public static String getDeviceId(Activity activity) {
        emptyString();
        ignore("", "");
        String sourceString = Settings.Secure.getString(activity.getContentResolver(), DecodeUtils.decodeText(decodeText(""))) + Build.SERIAL;
        try {
            emptyString();
            ignore("", "");
            MessageDigest md = MessageDigest.getInstance("");
            byte[] bytes = sourceString.getBytes();
            System.currentTimeMillis();
            byte[] result = md.digest(bytes);
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes exactly two lowercase hex digits: 0x0A masks to 10, which
            // is below 0x10, so "0" is prepended to give "0a", while -1 masks to 255 and gives
            // "ff".
            for (byte b : result) {
                int val = b & 0xff;
                if (val < 0x10) sb.append("0");
                sb.append(Integer.toHexString(val));
            }
            // Six hex characters cover the first three digest bytes.
            sourceString = sb.toString().substring(0, 6);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            emptyString();
            // If the algorithm is unavailable, the unhashed joined string is returned instead of a
            // hash.
            return sourceString;
        }
        emptyString();
        return sourceString;
    }
	
	// requests the runtime permissions when any of them is missing
    public static void requestPermissions(Activity activity) {
        // Runs only above API level 21; on older releases nothing is checked or requested.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            emptyString();
            Runtime.getRuntime();
            String firstPermission = DecodeUtils.decodeText(decodeText(""));
            int firstResult = ContextCompat.checkSelfPermission(activity, firstPermission);
            emptyString();
            String secondPermission = DecodeUtils.decodeText(decodeText(""));
            emptyString();
            System.nanoTime();
            String thirdPermission = DecodeUtils.decodeText(decodeText(""));
            emptyString();
            VelocityTracker.obtain();
            String fourthPermission = DecodeUtils.decodeText(decodeText(""));

            if (firstResult != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, fourthPermission) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, thirdPermission) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, secondPermission) != PackageManager.PERMISSION_GRANTED) {
                // If any one of the four is missing, all four are requested together under request
                // code 1.
                ActivityCompat.requestPermissions(activity, new String[]{thirdPermission, secondPermission, firstPermission, fourthPermission}, 1);
            }
        }
        emptyString();
    }
	
	
	/**
	 * Returns true only when the last permission checked is granted; it stops at the first denied
	 * one. Null or empty entries are skipped, so a null context, an empty array or an array of
	 * only empty entries gives false.
	 */
	public static boolean hasPermissions(Context context, String[] permissions) {
		boolean bStatus = false;
	    if (context != null) {
	        for (String perm : permissions) {
	        	if(perm != null){
	        		emptyString();
	        		ignore("", "");
	        		if (!perm.equals("")) {
			            bStatus = context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
			            emptyString();
			            final String msg = perm + ":" + bStatus;
			            emptyString();
			            ignore("", "");
			            Log.i(DecodeUtils.decodeText(decodeText("")), msg);
			            if (!bStatus) break;
	        		}
	        	}
	        }
	    }
	    return bStatus;
	}	
	
	/**
	 * Reports to helper whether every listed permission is already held; with an empty list the
	 * result is true.
	 */
	public static void checkPermissions(Activity activity, ClickHandler helper, String...permissions){
		// A null activity returns without ever calling the helper.
		if (activity == null) {
            emptyString();
            return;      
        }
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			boolean hasAllPermissions = true;
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
					hasAllPermissions = false;
					break;
				}
			}
			if(hasAllPermissions){
				  helper.onResult(true);
			}else{
				 ActivityCompat.requestPermissions(activity, permissions, 1);
	             // False is reported at once, before the user answers the system request, so the
	             // helper must not wait for the grant.
	             helper.onResult(false);
			}
		}else{
			 // Below API 23 permissions are granted at install time, so true is reported straight
			 // away.
			 helper.onResult(true);
		}
		emptyString();
	}	
	
	/**
	 * Sets the status-bar colour, then picks dark or light status-bar icons from the colour's
	 * relative luminance (the Y of CIE XYZ).
	 */
	public static void applyStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
	    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
	    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	    window.setStatusBarColor(color);
	    // The XYZ array comes from ColorBuffers.xyzBuffer and is created and stored there only
	    // when absent, so later calls reuse it.
	    double[] xyz = ColorBuffers.xyzBuffer.get();
	    if (xyz == null) {
	        xyz = new double[3];
	        ColorBuffers.xyzBuffer.set(xyz);
	    }
	    
	    final double r = Color.red(color);
	    final double g = Color.green(color);
	    final double b = Color.blue(color);

	    if (xyz.length != 3) {
	        emptyString();
	        Parcel.obtain();
	        throw new IllegalArgumentException(DecodeUtils.decodeText(decodeText("")));
	    }
	    double var_R = (r / 255);                
	    double var_G = (g / 255);
	    double var_B = (b / 255);

	    double var_R1;
	    // Standard sRGB linearisation: channels above 0.04045 use the 2.4 power curve, darker ones
	    // the linear 1/12.92 segment.
	    if (var_R > 0.04045) {
	        var_R1 = Math.pow((var_R + 0.055) / 1.055, 2.4);
	    } else {
	        var_R1 = var_R / 12.92;
	    }
	    double var_G1;
	    if (var_G > 0.04045) {
	        var_G1 = Math.pow((var_G + 0.055) / 1.055, 2.4);
	    } else {
	        var_G1 = var_G / 12.92;
	    }
	    double var_B1;
	    if (var_B > 0.04045) {
	        var_B1 = Math.pow((var_B + 0.055) / 1.055, 2.4);
	    } else {
	        var_B1 = var_B / 12.92;
	    }

	    // Linear RGB to XYZ with the sRGB/D65 matrix; only Y drives the decision below.
	    double X =  (var_R1 * 0.4124) + (var_G1 * 0.3576) + (var_B1 * 0.1805);
	    double Y =  (var_R1 * 0.2126) + (var_G1 * 0.7152) + (var_B1 * 0.0722);
	    double Z =  (var_R1 * 0.0193) + (var_G1 * 0.1192) + (var_B1 * 0.9505);

	    X *= 100;
	    Y *= 100;
	    Z *= 100;
	    xyz[0] = X;
	    xyz[1] = Y;
	    xyz[2] = Z;

        // statusbar icon color based on readability
		if (xyz[1]/100 >= 0.5) {
		   // Pure white gives Y = 0.2126 + 0.7152 + 0.0722 = 1.0, so the light-status-bar flag
		   // (dark icons) is set; pure red gives Y = 0.2126 and takes the other branch.
		   window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);    
		} else {
		   // Setting 0 replaces every system-UI flag on the decor view, not just the
		   // light-status-bar one.
		   window.getDecorView().setSystemUiVisibility(0);
		}
		emptyString();
	}
	
    /**
     * Builds a vertical layout of title, description, read-only device ID, label and an editable
     * activation-code field, and shows it in a dialog that cannot be dismissed by touching
     * outside.
     */
    public static void showInputDialog(final BrowserActivity browserActivity, String dialogTitle, final String message) {
        LinearLayout layout = new LinearLayout(browserActivity);
        TextView titletxt = new TextView(browserActivity);
        emptyString();
        Thread.currentThread();
        titletxt.setText(dialogTitle.concat(DecodeUtils.decodeText(decodeText(""))));
        layout.addView(titletxt);
        TextView descriptiontxt = new TextView(browserActivity);
        emptyString();
        ignore("", "");
        descriptiontxt.setText(DecodeUtils.decodeText(decodeText("")));
        layout.addView(descriptiontxt);
        final EditText deviceIDEditText = new EditText(browserActivity);
        deviceIDEditText.setText(getDeviceId(browserActivity));
        deviceIDEditText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // No input type and no key listener make the ID field read-only, while setTextIsSelectable
        // still lets the user select and copy it.
        deviceIDEditText.setInputType(InputType.TYPE_NULL);
        deviceIDEditText.setKeyListener(null);
        deviceIDEditText.setTextIsSelectable(true);
        deviceIDEditText.setOnClickListener(new ActionClickListener2(browserActivity, deviceIDEditText, 1));
        layout.addView(deviceIDEditText);
        
        TextView activationCode = new TextView(browserActivity);
        emptyString();
        ignore("", "");
        activationCode.setText(DecodeUtils.decodeText(decodeText("")));
        layout.addView(activationCode);
        final EditText activation = new EditText(browserActivity);
        activation.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(activation);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10, 10, 10, 10);
        AlertDialog customDialog = new AlertDialog.Builder(browserActivity).create();
        emptyString();
        Executors.defaultThreadFactory();
        customDialog.setTitle(DecodeUtils.decodeText(decodeText("")));
        customDialog.setView(layout);
        emptyString();
        ignore("", "");
        // The positive button receives both fields and the message, so it can read the typed code
        // together with the device ID.
        customDialog.setButton(DialogInterface.BUTTON_POSITIVE, DecodeUtils.decodeText(decodeText("")), new SpinnerPopup(activation, browserActivity, deviceIDEditText, message));
        emptyString();
        ignore("", "");
        customDialog.setButton(DialogInterface.BUTTON_NEGATIVE, DecodeUtils.decodeText(decodeText("")), new ChooserClickListener(browserActivity, 4));
        customDialog.setCancelable(false);
        customDialog.setOnKeyListener(new BackKeyListener(1));        
        customDialog.show();
        emptyString();
    }	
    
    // the app's version name, which the activation check compares with the stored one
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // the renew dialog: its button opens the activation input dialog
    public static void showRenewDialog(BrowserActivity browserActivity, String url, String message) {
        AlertDialog renewDialog = new AlertDialog.Builder(browserActivity).create();
        renewDialog.setTitle(browserActivity.getString(2131492933));
        renewDialog.setMessage(message);
        renewDialog.setCancelable(false);
        // The negative button is the dialog's only button, and the dialog is not cancelable, so
        // this listener handles every way out of it.
        renewDialog.setButton(DialogInterface.BUTTON_NEGATIVE, browserActivity.getString(2131492911), new UpdateOpenListener(browserActivity, url, message));
        renewDialog.show();
    }

    // before the file-source dialog: the camera item needs the camera permission
    public static void prepareShare(BrowserActivity browserActivity) {
        // Request code 2 keeps this camera request apart from the code-1 requests made elsewhere
        // in this class.
        if (ContextCompat.checkSelfPermission(browserActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(browserActivity, new String[]{Manifest.permission.CAMERA}, 2);
        }
    }

    public static void showToastOnUiThread(final Activity activity, final String message){
		// Posts the message to the activity's UI thread so callers on background threads can show
		// it.
		activity.runOnUiThread(new UiMessageRunnable(activity, message, 1));
		emptyString();
    }
    
    /**
     * Reuses the shared toast when it exists, otherwise creates it with LENGTH_SHORT, then shows
     * it.
     */
    public static void showToast(final Context context, final String msg){
		try {
            if (toast != null) {
                toast.setText(msg);
            } else {
                toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            }

            toast.show();
        } catch (Exception e) {
            // If creating or showing the toast throws, for example on a thread without a Looper,
            // the message is posted to the main handler instead.
            AppFlags.mainHandler.post(new UiMessageRunnable(context, msg, Toast.LENGTH_SHORT));
        }
		emptyString();
    }
    
    public static void ignore(String var1, String var2){
    	//dummy method
	}    
    
    public static String emptyString(){
    	//dummy method
    	return "";
	}  
}
