// Stand-in for Umeng's analytics SDK (an analytics service, not served here): init does nothing.
package com.umeng.commonsdk;

import android.content.Context;

/** Plain stand-in for com.umeng.commonsdk.UMConfigure; no analytics are sent. */
public final class UMConfigure {
    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
