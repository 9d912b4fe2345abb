// Stand-in for the TT ad SDK (com.bytedance.sdk.openadsdk): no network, plain placeholder ads.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import adstub.StandIn;

public class TTNativeExpressAd {
    private static final int INTERACTION_TYPE_DOWNLOAD = 4;

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }

    private final View view;
    private ExpressAdInteractionListener listener;
    private Dialog dialog;

    TTNativeExpressAd(View view) {
        this.view = view;
        // The type is fixed at 4 here; the TT ad SDK passes each ad's own type.
        view.setOnClickListener(v -> listener.onAdClicked(v, INTERACTION_TYPE_DOWNLOAD));
        StandIn.onShown(view, () -> listener.onAdShow(view, INTERACTION_TYPE_DOWNLOAD));
    }

    /**
     * Empty here; the TT ad SDK rotates banner ads at this interval.
     */
    public void setSlideIntervalTime(int intervalMs) {
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void render() {
        StandIn.post(() -> listener.onRenderSuccess(view, view.getWidth(), view.getHeight()), 0);
    }

    public void showInteractionExpressAd(Activity activity) {
        dialog = StandIn.popup(activity, view, d -> ((AdInteractionListener) listener).onAdDismiss());
    }

    public void destroy() {
        if (dialog != null) dialog.dismiss();
    }
}
