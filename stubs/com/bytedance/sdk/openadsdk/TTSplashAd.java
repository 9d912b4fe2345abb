// Stand-in for the TT ad SDK (com.bytedance.sdk.openadsdk): no network, plain placeholder ads.
package com.bytedance.sdk.openadsdk;

import android.view.View;

import adstub.StandIn;

public class TTSplashAd {
    private static final int INTERACTION_TYPE_DOWNLOAD = 4;
    private static final long COUNTDOWN_MS = 3000;

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    private final View view;
    private AdInteractionListener listener;

    TTSplashAd(View view) {
        this.view = view;
        view.setOnClickListener(v -> listener.onAdClicked(v, INTERACTION_TYPE_DOWNLOAD));
        StandIn.onShown(view, () -> {
            listener.onAdShow(view, INTERACTION_TYPE_DOWNLOAD);
            StandIn.post(listener::onAdTimeOver, COUNTDOWN_MS);
        });
    }

    public View getSplashView() {
        return view;
    }

    /**
     * Always 4 in this stub, whereas the TT SDK reports the interaction type of the ad it actually
     * served.
     */
    public int getInteractionType() {
        return INTERACTION_TYPE_DOWNLOAD;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }
}
