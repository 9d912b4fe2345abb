// Stand-in for the QQ ad SDK (com.qq.e.*): no network, plain placeholder ads.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import adstub.StandIn;

import com.qq.e.comm.util.AdError;

/**
 * Whether a banner fills depends only on the stubs.nofill system property naming qq, not on an ad
 * server as in the real SDK.
 */
public class UnifiedBannerView extends FrameLayout {
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
        super(activity);
        Log.d("UnifiedBannerView", "banner " + appId + " " + posId);
        this.listener = listener;
        StandIn.onShown(this, listener::onADExposure);
    }

    public void loadAD() {
        StandIn.answer("qq", () -> listener.onNoAD(new AdError("no ad")), () -> {
            View view = StandIn.placeholder(getContext(), StandIn.QQ_COLOUR, "QQ banner");
            view.setOnClickListener(v -> listener.onADClicked());
            addView(view);
            listener.onADReceive();
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
