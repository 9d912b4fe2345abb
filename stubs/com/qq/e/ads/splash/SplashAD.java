// Stand-in for the QQ ad SDK (com.qq.e.*): no network, plain placeholder ads.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import adstub.StandIn;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    private static final long COUNTDOWN_MS = 3000;
    private static final long TICK_MS = 1000;

    private final Activity activity;
    private final SplashADListener listener;

    /**
     * This stub ignores fetchDelay, whereas the QQ SDK uses it as the longest time to wait for an
     * ad before giving up.
     */
    public SplashAD(Activity activity, ViewGroup container, String appId, String posId,
                    SplashADListener listener, int fetchDelay) {
        Log.d("SplashAD", "splash " + appId + " " + posId);
        this.activity = activity;
        this.listener = listener;
    }

    public void fetchAndShowIn(ViewGroup container) {
        StandIn.answer("qq", () -> listener.onNoAD(new AdError("no ad")), () -> {
            View view = StandIn.placeholder(activity, StandIn.QQ_COLOUR, "QQ splash");
            view.setOnClickListener(v -> listener.onADClicked());
            container.removeAllViews();
            container.addView(view);
            listener.onADPresent();
            listener.onADExposure();
            tick(COUNTDOWN_MS);
        });
    }

    private void tick(long millisUntilFinished) {
        if (millisUntilFinished <= 0) {
            listener.onADDismissed();
            return;
        }
        listener.onADTick(millisUntilFinished);
        StandIn.post(() -> tick(millisUntilFinished - TICK_MS), TICK_MS);
    }
}
