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

import androidx.appcompat.app.AlertController.RecycleListView;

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
import app.web.DialogParams;
import app.web.PopupDialog;

import prefs.MimeTypes;

import builder.DialogBuilder;

import widget.ListViewUtils;
import widget.PopupPresenter;
import widget.SpinnerAdapter;
import widget.SpinnerView;

public final class SpinnerPopup implements DialogInterface.OnClickListener, PopupPresenter
{

	public KeyEvent.Callback dialog;
	public Object label;
	public Object adapter;
	// 0: code entry dialog, 1: spinner popup
	public final int mode;
	public final Object host;

	public SpinnerPopup(EditText editText, BrowserActivity browserActivity, EditText limitEditText, String str)
	{
		mode = 0;
		dialog = editText;
		label = browserActivity;
		adapter = limitEditText;
		host = str;
		blank();
	}

	public SpinnerPopup(SpinnerView spinnerview)
	{
		mode = 1;
		host = spinnerview;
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
	public final int getHorizontalOffset()
	{
		return 0;
	}

	@Override
	public final int getVerticalOffset()
	{
		return 0;
	}

	@Override
	public final Drawable getBackground()
	{
		blank();
		return null;
	}

	@Override
	public final void setHorizontalOffset(int i)
	{
		blank();
		String str = decodeBase64("");
		str = DecodeUtils.decodeText(str);
		blank();
		pad("", "");
		String message = decodeBase64("");
		message = DecodeUtils.decodeText(message);

		Log.e(str, message);

		blank();
	}

	@Override
	public final void setVerticalOffset(int i)
	{
		blank();
		pad("", "");
		String str = decodeBase64("");
		str = DecodeUtils.decodeText(str);
		String message = decodeBase64("");
		message = DecodeUtils.decodeText(message);

		blank();

		java.util.Collections.emptyList();
		Log.e(str, message);
		blank();
	}

	@Override
	public final void setHorizontalOriginalOffset(int i)
	{
		blank();
		pad("", "");

		String str = decodeBase64("");
		str = DecodeUtils.decodeText(str);
		String message = decodeBase64("");
		message = DecodeUtils.decodeText(message);

		blank();

		Log.e(str, message);

		blank();
	}

	@Override
	public final CharSequence getHintText()
	{
		CharSequence charsequence = (CharSequence) label;
		blank();
		return charsequence;
	}

	@Override
	public final void setBackgroundDrawable(Drawable drawable)
	{
		blank();

		Looper.getMainLooper();

		String str = decodeBase64("");
		str = DecodeUtils.decodeText(str);

		pad("", "");
		String message = decodeBase64("");
		message = DecodeUtils.decodeText(message);
		blank();

		Log.e(str, message);

		blank();
	}

	@Override
	public final void setPromptText(CharSequence charsequence)
	{
		label = charsequence;
		blank();
	}

	@Override
	public final void setAdapter(ListAdapter listadapter)
	{
		adapter = (SpinnerAdapter) listadapter;
		blank();
	}

	@Override
	public final void show(int textDirection, int textAlignment)
	{
		if (adapter == null)
		{
			blank();
			return;
		}
		Context context = ((SpinnerView) host).getPopupContext();
		DialogBuilder builder = new DialogBuilder(context);
		DialogParams params = builder.params;
		if (label != null)
		{
			params.title = ((CharSequence) (label));
		}
		params.adapter = (SpinnerAdapter) adapter;
		params.onClickListener = this;
		params.checkedItem = ((SpinnerView) host).getSelectedItemPosition();
		params.isSingleChoice = true;
		dialog = builder.create();
		PopupDialog popupDialog = ((PopupDialog) (dialog));
		RecycleListView listView = popupDialog.controller.listView;
		ListViewUtils.setTextDirection(listView, textDirection);
		ListViewUtils.setTextAlignment(listView, textAlignment);
		((PopupDialog) (dialog)).show();
		blank();
	}

	@Override
	public final boolean isShowing()
	{
		return dialog != null ? ((PopupDialog) dialog).isShowing() : false;
	}

	@Override
	public final void dismiss()
	{
		if (dialog != null)
		{
			((PopupDialog) dialog).dismiss();
			dialog = null;
		}
		blank();
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		switch (mode)
		{
			case 0:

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
					int prefsMode = MimeTypes.mode;
					SharedPreferences.Editor sp = browserActivity.getPreferences(Context.MODE_PRIVATE).edit();

					blank();
					pad("","");
					DeText = decodeBase64("");
					String expiryKey = DecodeUtils.decodeText(DeText);
					sp.putString(expiryKey, dateText);
					sp.commit();

					blank();
					pad("","");
					DeText = decodeBase64("");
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
						String str2 = Integer.toString((encryptedString[idx] & 0xff) + 0x100, 16).substring(1);
						hexString.append(str2);
					}
					hashedEmail = hexString.toString().substring(0,6);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}

				if (hashedEmail.equals(purCode)){
					int prefsMode = MimeTypes.mode;
					SharedPreferences.Editor sp = browserActivity.getPreferences(Context.MODE_PRIVATE).edit();

					blank();
					pad("", "");
					DeText = decodeBase64("");
					String activationKey = DecodeUtils.decodeText(DeText);

					blank();
					pad("", "");

					DeText = decodeBase64("");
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

			case 1:
				SpinnerView spinnerview = (SpinnerView) host;
				spinnerview.setSelection(i);
				if (spinnerview.getOnItemClickListener() != null)
				{
					spinnerview.performItemClick(null, i, ((SpinnerAdapter) adapter).getItemId(i));
				}
				dismiss();

				blank();
				break;
		}

	}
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
