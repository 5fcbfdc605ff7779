/*
 * The same button logic as for the system WebView, but settling the X5 engine's JsResult interface
 * so the waiting page script can continue.
 */
package app.webview;

import android.content.DialogInterface;

import com.tencent.smtt.export.external.interfaces.JsResult;

/** X5 alert (kinds 0, 1) and confirm (kinds 2, 3) buttons: odd kinds confirm the page's JsResult, even kinds cancel it. */
public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final JsResult result;
    public final int kind;

    public JsResultClickListener(JsResult result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Kinds 1 and 3 confirm; any other kind cancels, so a confirm dialog answered with an even
        // kind reports false.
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
