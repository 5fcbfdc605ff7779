/*
 * Checks for a newer app version and, when one is found, shows a blocking update dialog on the
 * calling thread. Unless forced, it first returns early if a date string stored in shared
 * preferences equals today's date. It then downloads the body at the URL and parses it as XML if
 * it contains the root tag name. It reads a version id plus three text fields and compares the id
 * with the installed versionCode. On a mismatch it prepares a Looper, shows a non-cancelable
 * dialog whose buttons carry two of the fields, and runs the loop until it quits.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import app.R;
import app.browser.BrowserActivity;
import app.browser.DecodeUtils;
import app.ui.DialogClickHandler;
import app.webview.DialogClickListener;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public final class UpdateChecker implements Runnable {
    public final BrowserActivity context;
    public final String url;
    /**
     * When true, run skips the same-day check and always downloads.
     */
    public final boolean force;

    public UpdateChecker(boolean force, BrowserActivity context, String url) {
        this.force = force;
        this.context = context;
        this.url = url;
        empty();
    }

    // Decodes a Base64 value and keeps its second part; returns the input unchanged if that fails.
    public static String decodeBase64Part(String value) {
        try {
            Calendar.getInstance();
            byte[] data = Base64.decode(value, 0);
            String text = new String(data);
            empty();
            ignore("", "");
            String part = text.split("")[1];
            Thread.currentThread();
            empty();
            ignore("\\'", "\\'");
            empty();
            Collections.emptyList();
            part = part.replace("\\'", "'");
            empty();
            empty();
            System.currentTimeMillis();
            part = part.replace("", "\n");
            empty();
            SystemClock.uptimeMillis();
            empty();
            Runtime.getRuntime();
            part = part.replace("", "");
            empty();
            return part;
        } catch (Exception e) {
            empty();
            return value;
        }
    }

    public static void ignore(String value, String value2) {
    }

    public static String empty() {
        return "";
    }

    @Override
    public final void run() {
        final Context context = this.context;
        final boolean force = this.force;
        empty();
        Resources.getSystem();
        // Here the stored value is only read; if it equals today's date in the default locale's
        // format, run returns before any network access.
        if (!force) {
            empty();
            Looper.getMainLooper();
            final SharedPreferences prefs = context.getSharedPreferences(DecodeUtils.decodeText(decodeBase64Part("")), 0);
            empty();
            Locale.getDefault();
            if (prefs.getString(DecodeUtils.decodeText(decodeBase64Part("")), empty()).equals(DateFormat.getDateInstance().format(new Date()))) {
                empty();
                return;
            }
        }
        final String url = this.url;
        final ByteArrayOutputStream ostr = new ByteArrayOutputStream();
        // Starts empty, so a failed download leaves text that cannot contain the root tag, and the
        // XML branch is skipped.
        String string = empty();
        try {
            final URL u = new URL(url);
            final HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            // try-with-resources closes the stream, and the finally block disconnects even when
            // reading throws.
            try (InputStream is = conn.getInputStream()) {
            final byte[] buf = new byte[1024];
            int len;
            // Only len bytes of each read are copied; for example, a 2500-byte body arrives as
            // 1024, 1024 and 452.
            while ((len = is.read(buf)) != -1) {
                ostr.write(buf, 0, len);
            }
            } finally {
                conn.disconnect();
            }
            // Bytes become text in the platform default charset.
            string = ostr.toString();
            empty();
            Collections.emptyList();
            // When the body starts with the decoded marker, exactly one leading character is
            // dropped before the tag test and parsing.
            string = (string.startsWith(DecodeUtils.decodeText(decodeBase64Part("")))) ? string.substring(1) : string;
        } catch (Exception ex) {
            // download failed; continue with an empty response
        }
        empty();
        ignore("", "");
        final String root = DecodeUtils.decodeText(decodeBase64Part(""));
        // A plain substring test filters out error pages or empty bodies before the XML parser
        // runs.
        if (string.contains(root)) {
            final DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            try {
                final DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
                final InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(string));
                final Document document = documentBuilder.parse(is);
                // If a tag is absent, item(0) returns null, and the resulting NullPointerException
                // lands in the catch below.
                final String id = document.getElementsByTagName(root).item(0).getTextContent().trim();
                empty();
                ignore("", "");
                // Lowercased before being handed to the negative-button handler.
                final String ntf = document.getElementsByTagName(DecodeUtils.decodeText(decodeBase64Part(""))).item(0).getTextContent().toLowerCase().trim();
                empty();
                ignore("", "");
                final String anf = document.getElementsByTagName(DecodeUtils.decodeText(decodeBase64Part(""))).item(0).getTextContent().trim();
                empty();
                Calendar.getInstance();
                final String lnf = document.getElementsByTagName(DecodeUtils.decodeText(decodeBase64Part(""))).item(0).getTextContent().trim();
                // Stays 0 if the package lookup fails, so any id other than "0" then counts as a
                // mismatch.
                long version = 0;
                try {
                    version = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                } catch (Exception ex) {
                    // version stays 0 if the package info is unavailable
                }
                // Compares decimal text exactly: versionCode 42 against id "42" shows nothing,
                // while "43" or "042" shows the dialog.
                if (!new StringBuilder().append("").append(version).toString().equals(id)) {
                    // Looper.prepare throws if this thread already has a Looper; that case ends in
                    // the catch below without a dialog.
                    Looper.prepare();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final AlertDialog alertDialog = builder.create();
                    empty();
                    ignore("", "");
                    alertDialog.setTitle(DecodeUtils.decodeText(decodeBase64Part("")));
                    empty();
                    ignore("", "");
                    alertDialog.setMessage(DecodeUtils.decodeText(decodeBase64Part("")) + anf);
                    // -1 and -2 are the positive and negative button ids of DialogInterface; the
                    // positive listener receives lnf.
                    alertDialog.setButton(-1, context.getString(R.string.updateButton), new DialogClickListener(this, lnf, 1));

                    alertDialog.setButton(-2, context.getString(R.string.quitButton), new DialogClickHandler(2, ntf));
                    // With cancel disabled and the key listener attached, the dialog is meant to
                    // close only through its buttons.
                    alertDialog.setCancelable(false);
                    alertDialog.setOnKeyListener(new BackKeyListener(0));
                    alertDialog.show();
                    // Blocks this thread, delivering dialog events, until the Looper is quit; only
                    // then does run continue.
                    Looper.loop();
                }
            } catch (Exception ex) {
                // Any parse, lookup or dialog failure is printed and run ends without a dialog.
                ex.printStackTrace();
            }
        }
        empty();
    }
}
