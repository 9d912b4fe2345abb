// Stand-in for the TT ad SDK (com.bytedance.sdk.openadsdk): no network, plain placeholder ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.util.Log;

import adstub.StandIn;

import java.util.Collections;
import java.util.List;

public class TTAdNative {
    private static final int NO_FILL = 20001;

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    /**
     * timeoutMs is ignored and onTimeout is never called here; the TT ad SDK reports onTimeout
     * when no splash arrives within that time.
     */
    public void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeoutMs) {
        Log.d("TTAdNative", "loadSplashAd " + slot.codeId);
        StandIn.answer("tt", () -> listener.onError(NO_FILL, "no ad"),
                () -> listener.onSplashAdLoad(new TTSplashAd(StandIn.placeholder(context, StandIn.TT_COLOUR, "TT splash"))));
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpressAd(slot, listener, "TT banner");
    }

    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpressAd(slot, listener, "TT interstitial");
    }

    private void loadExpressAd(AdSlot slot, NativeExpressAdListener listener, String word) {
        Log.d("TTAdNative", "load " + word + " " + slot.codeId);
        StandIn.answer("tt", () -> listener.onError(NO_FILL, "no ad"),
                () -> listener.onNativeExpressAdLoad(Collections.singletonList(
                        new TTNativeExpressAd(StandIn.placeholder(context, StandIn.TT_COLOUR, word)))));
    }
}
