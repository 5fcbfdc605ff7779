/*
 * Settles a system WebView JsResult from a dialog button. The page's alert or confirm call waits
 * until confirm or cancel is called.
 */
package app.webview;

import android.content.DialogInterface;
import android.webkit.JsResult;

/** System WebView alert (kinds 0, 1) and confirm (kinds 2, 3) buttons: odd kinds confirm the page's JsResult, even kinds cancel it. */
public final class ButtonClickListener implements DialogInterface.OnClickListener {
    public final JsResult result;
    public final int kind;

    public ButtonClickListener(JsResult result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Kinds 1 and 3 confirm; every other kind, unknown ones included, cancels, which makes a
        // page's confirm() return false.
        switch (kind) {
            case 1:
            case 3:
                result.confirm();
                break;
            default:
                result.cancel();
                break;
        }
    }
}
