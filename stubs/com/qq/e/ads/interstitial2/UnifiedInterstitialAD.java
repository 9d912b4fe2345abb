// Stand-in for the QQ ad SDK (com.qq.e.*): no network, plain placeholder ads.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;

import adstub.StandIn;

import com.qq.e.comm.util.AdError;

/**
 * Whether an ad loads depends only on the stubs.nofill property naming qq, not on an ad server as
 * in the real SDK.
 */
public class UnifiedInterstitialAD {
    private final UnifiedInterstitialADListener listener;
    private Dialog dialog;

    public UnifiedInterstitialAD(Activity activity, String appId, String posId, UnifiedInterstitialADListener listener) {
        Log.d("UnifiedInterstitialAD", "interstitial " + appId + " " + posId);
        this.listener = listener;
    }

    public void loadAD() {
        StandIn.answer("qq", () -> listener.onNoAD(new AdError("no ad")), listener::onADReceive);
    }

    public void showAsPopupWindow(Activity activity) {
        View view = StandIn.placeholder(activity, StandIn.QQ_COLOUR, "QQ interstitial");
        view.setOnClickListener(v -> listener.onADClicked());
        dialog = StandIn.popup(activity, view, d -> listener.onADClosed());
        listener.onADOpened();
        listener.onADExposure();
    }

    public void close() {
        if (dialog != null) dialog.dismiss();
    }
}
