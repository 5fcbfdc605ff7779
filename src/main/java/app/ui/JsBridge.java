/*
 * Holds only its activity and declares no methods, so the page can call nothing through it.
 */
package app.ui;

import app.browser.WebActivity;

/** The JavaScript interface WebActivity registers for its page; it keeps the hosting activity. */
public final class JsBridge {
    public final WebActivity activity;

    public JsBridge(WebActivity activity) {
        this.activity = activity;
    }
}
