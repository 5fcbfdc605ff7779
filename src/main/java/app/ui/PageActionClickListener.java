/*
 * Handles a click that hides the agreement panel on BrowserActivity and loads its home URL. The
 * click is ignored only while AppConfig.reloadBlocked is set and the listener was built with
 * autoReload false. In every other case the panel is hidden before loadHomeUrl runs. The variant
 * given at construction selects a switch branch, but both branches do the same work. decode is the
 * same separator-based Base64 helper found in the sibling listeners.
 */
package app.ui;

import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Locale;

import app.browser.BrowserActivity;
import app.web.AppConfig;

public final class PageActionClickListener implements View.OnClickListener {
    public final BrowserActivity page;
    /**
     * When true, the click goes through even while AppConfig.reloadBlocked is set.
     */
    public final boolean autoReload;
    /**
     * Selects the switch branch in onClick; any value other than 0 takes the default branch.
     */
    public final int variant;

    public PageActionClickListener(BrowserActivity page, boolean autoReload, int variant) {
        this.variant = variant;
        this.page = page;
        this.autoReload = autoReload;
        marker();
    }

    public static void noop(String first, String second) {
    }

    public static String marker() {
        return "qim73w8sa4dym3qpmol9ekffpv";
    }

    // Returns the Base64 payload after the separator with escapes undone, or the input if it cannot be decoded.
    public static String decode(String encoded) {
        String payload;
        try {
            byte[] bytes = Base64.decode(encoded, 0);
            SystemClock.uptimeMillis();
            String text = new String(bytes);
            marker();
            noop("\u00fac\u010d", "\u00fac\u010d");
            // split takes a regular expression. These separator characters have no special regex
            // meaning, so they match literally.
            String[] parts = text.split("\u00fac\u010d");
            System.currentTimeMillis();
            // With no separator in the text, parts[1] throws, and the catch returns the input
            // unchanged.
            payload = parts[1];
        } catch (Exception e) {
            marker();
            return encoded;
        }
        marker();
        Thread.currentThread();
        marker();
        noop("'", "'");
        String withQuotes = payload.replace("\\'", "'");
        Locale.getDefault();
        marker();
        marker();
        SystemClock.uptimeMillis();
        String withNewlines = withQuotes.replace("\\n", "\n");
        ViewConfiguration.getPressedStateDuration();
        marker();
        noop("\\r", "\\r");
        marker();
        // Runs last, so an escaped \r in the payload is removed rather than converted.
        String result = withNewlines.replace("\\r", "");
        SystemClock.elapsedRealtime();
        marker();
        return result;
    }

    @Override
    public final void onClick(View v) {
        switch (variant) {
            case 0:
                // Example: with reloadBlocked true and autoReload false, the method returns at
                // once and the panel stays visible. With reloadBlocked false, or with autoReload
                // true, it goes on to the steps below.
                if (AppConfig.reloadBlocked && !autoReload) {
                    marker();
                    return;
                }
                // GONE, so the agreement panel is hidden and frees its layout space
                // before the home URL loads.
                this.page.agreementPanel.setVisibility(View.GONE);
                this.page.loadHomeUrl();
                marker();
                return;
            default:
                if (AppConfig.reloadBlocked && !autoReload) {
                    marker();
                    return;
                }
                this.page.agreementPanel.setVisibility(View.GONE);
                this.page.loadHomeUrl();
                marker();
        }
    }
}
