/*
 * Handles the confirm click of a code entry dialog by checking an entered code against a digest of
 * a second text field plus a salt, then showing a result dialog. A code longer than six characters
 * also carries a hex day count that sets an expiry from a base date. If that expiry is already
 * past, a failure dialog is shown and no digest check runs. If the digest matches, an activation
 * value and the device id are written to the activity's private preferences. Every message, key
 * and pattern comes from decodeBase64 followed by DecodeUtils.decodeText.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;

import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.ui.DismissClickListener;

public final class SpinnerPopup implements DialogInterface.OnClickListener
{

	public KeyEvent.Callback dialog;
	public Object label;
	public Object adapter;
	// 0: code entry dialog
	public final int mode;
	public final Object host;

	/**
	 * The four arguments are kept in untyped fields and cast back in onClick, so the code field,
	 * activity, second field and salt must be passed in this order.
	 */
	public SpinnerPopup(EditText editText, BrowserActivity browserActivity, EditText limitEditText, String str)
	{
		mode = 0;
		dialog = editText;
		label = browserActivity;
		adapter = limitEditText;
		host = str;
		blank();
	}

	public static void pad(String first, String last)
	{

	}

	public static String blank()
	{
		return "";
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		switch (mode)
		{
			case 0:

				// Only the first six characters are matched against the digest; anything after
				// them is read as the day count.
				String purCode = ((EditText)dialog).getText().toString().trim();
				int len = purCode.length();

				BrowserActivity browserActivity = (BrowserActivity)label;

				long currTimeMillis = System.currentTimeMillis();

				blank();
				String DeText = decodeBase64("");
				String failureMessage = DecodeUtils.decodeText(DeText);
				blank();
				pad("", "");
				DeText = decodeBase64("");
				String buttonText = DecodeUtils.decodeText(DeText);
				blank();
				pad("","");
				DeText = decodeBase64("");
				String dialogTitle = DecodeUtils.decodeText(DeText);
				String dateText = "";
				// For example, a suffix of "45" parses as hex 69, which is 3 times 23, so 3 days
				// are added. A suffix that is not hex, or not a multiple of 23, leaves -1, which
				// moves the base date back one day.
				if (len > 6){
					String codePart1 = purCode.substring(6);
					purCode = purCode.substring(0, 6);

					Calendar c = Calendar.getInstance();
					blank();
					pad("","");
					DeText = decodeBase64("");
					String baseDate = DecodeUtils.decodeText(DeText);
					c.setTime(new Date(baseDate));
					// the hex suffix is a day count, accepted only when it is a multiple of 23
					int dayToBeAdded = -1;
					try
					{
						int parsedInt = Integer.parseInt(codePart1, 16);
						if (parsedInt % 23 ==0)
						{
							dayToBeAdded = (parsedInt / 23);
						}
					}
					catch (NumberFormatException nfe){

					}
					c.add(Calendar.DAY_OF_YEAR, dayToBeAdded);
					Date date = c.getTime();
					// An expiry equal to or before the current moment ends the click here.
					if (date.compareTo(new Date())<=0)
					{
						AlertDialog alertDialog = new AlertDialog.Builder(browserActivity).create();
						alertDialog.setMessage(failureMessage);
						alertDialog.setTitle(dialogTitle);
						alertDialog.setCancelable(false);
						alertDialog.setButton(-2, buttonText, new DismissClickListener(6));
						alertDialog.show();
						blank();
						return;
					}
					dateText = date.toString();
					SharedPreferences.Editor sp = browserActivity.getPreferences(Context.MODE_PRIVATE).edit();

					blank();
					pad("","");
					DeText = decodeBase64("");
					String expiryKey = DecodeUtils.decodeText(DeText);
					// The expiry is saved before the digest check, so it is stored even when the
					// six-character part later fails to match.
					sp.putString(expiryKey, dateText);
					sp.commit();

					blank();
					pad("","");
					DeText = decodeBase64("");
					// The success message is built from a decoded prefix, the expiry formatted
					// with the decoded pattern, and a decoded suffix.
					dateText = DecodeUtils.decodeText(DeText);

					String pattern = "";
					blank();
					pattern = DecodeUtils.decodeText(decodeBase64(pattern));

					SimpleDateFormat df = new SimpleDateFormat(pattern);
					dateText += df.format(date);
					blank();
					pad("","");
					DeText = decodeBase64("");
					dateText += DecodeUtils.decodeText(DeText);
				}else
				{
					blank();
					ViewConfiguration.getLongPressTimeout();
					dateText = decodeBase64("");
					dateText = DecodeUtils.decodeText(dateText);
				}



				String etEmailStr = ((EditText)adapter).getText().toString();

				String hashedEmail = null;

				// the first six hex digits of the digest of the entered text plus the salt must match the code
				try {
					String salt = (String) host;
					// The salt is appended after the entered text, so the same text gives a
					// different digest under a different salt.
					String pin = etEmailStr+salt;
					blank();
					pad("", "");

					MessageDigest digest = MessageDigest.getInstance(
							""
							);
					Collections.emptyList();
					digest.update(pin.getBytes());
					currTimeMillis = System.currentTimeMillis();
					byte[] encryptedString;
					encryptedString = digest.digest();
					StringBuilder hexString = new StringBuilder();
					for (int idx = 0; idx < encryptedString.length; idx++) {
						// Adding 0x100 keeps a leading zero, so byte 0x0a gives "10a" and then
						// "0a". Every byte becomes two lowercase hex digits.
						String str2 = Integer.toString((encryptedString[idx] & 0xff) + 0x100, 16).substring(1);
						hexString.append(str2);
					}
					// Six hex digits come from the first three digest bytes.
					hashedEmail = hexString.toString().substring(0,6);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}

				// The comparison is case-sensitive, and the digest is lowercase hex, so uppercase
				// letters in the code will not match.
				if (hashedEmail.equals(purCode)){
					SharedPreferences.Editor sp = browserActivity.getPreferences(Context.MODE_PRIVATE).edit();

					blank();
					pad("", "");
					DeText = decodeBase64("");
					String activationKey = DecodeUtils.decodeText(DeText);

					blank();
					pad("", "");

					DeText = decodeBase64("");
					// Unlike the other keys and messages, this value is stored straight from
					// decodeBase64, without decodeText.
					String activationValue = DeText;
					sp.putString(activationKey, activationValue);
					sp.commit();

					String deviceIdString = AppUtils.getDeviceId(browserActivity);

					sp = browserActivity.getPreferences(Context.MODE_PRIVATE).edit();

					blank();
					pad("","");
					DeText = decodeBase64("");
					String deviceKey = DecodeUtils.decodeText(DeText);
					sp.putString(deviceKey, deviceIdString);
					sp.commit();

					AlertDialog alertDialog = new AlertDialog.Builder(browserActivity).create();
					alertDialog.setMessage(dateText);
					alertDialog.setTitle(dialogTitle);
					alertDialog.setCancelable(false);
					// -2 is DialogInterface.BUTTON_NEGATIVE. The listener's argument differs
					// between the three dialogs: 6 for an expired code, 7 for success, 8 for a
					// mismatch.
					alertDialog.setButton(-2, buttonText,new DismissClickListener(7));
					alertDialog.show();
				}else{
					AlertDialog alertDialog = new AlertDialog.Builder(browserActivity).create();
					alertDialog.setMessage(failureMessage);
					alertDialog.setTitle(dialogTitle);
					alertDialog.setCancelable(false);
					alertDialog.setButton(-2, buttonText,new DismissClickListener(8));
					alertDialog.show();
				}
				blank();

				break;

		}

	}
	/**
	 * Decodes the Base64 input with the platform default charset and keeps element 1 of the split
	 * result. It then replaces backslash-quote pairs with plain quotes. Any exception during
	 * decoding or indexing, such as input that is not valid Base64, returns the input unchanged.
	 */
	public static String decodeBase64(String encodedText) {
		String soFinal;
		try {
			Locale.getDefault();

			byte[] decodedBytes = Base64.decode(encodedText, Base64.DEFAULT);
			String decodedText = new String(decodedBytes);

			blank();

			VelocityTracker.obtain();

			soFinal = decodedText.split("")[1];
		} catch (Exception e) {
			blank();
			return encodedText;
		}

		ViewConfiguration.getPressedStateDuration();

		blank();

		Looper.getMainLooper();

		blank();

		pad("'",
				"'");

		soFinal = soFinal.replace("\\'",

			"'");

		Executors.defaultThreadFactory();
		blank();

		pad("", "");

		blank();

		soFinal = soFinal.replace("",

				"\n");

		Collections.emptyList();

		blank();
		pad("", "");
		blank();

		soFinal = soFinal.replace("", "");
		SystemClock.elapsedRealtime();
		blank();

		return soFinal;
	}
}
