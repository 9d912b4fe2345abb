// Stand-in for the TT ad SDK (com.bytedance.sdk.openadsdk): no network, plain placeholder ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
