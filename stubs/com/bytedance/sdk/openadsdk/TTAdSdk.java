// Stand-in for the TT ad SDK (com.bytedance.sdk.openadsdk): no network, plain placeholder ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.util.Log;

public class TTAdSdk {
    /**
     * Only logs here, unlike the TT ad SDK, which initialises itself.
     */
    public static void init(Context context, TTAdConfig config) {
        Log.d("TTAdSdk", "init app " + config.appId);
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
