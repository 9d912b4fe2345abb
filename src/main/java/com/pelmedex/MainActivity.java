/*
 * Builds a FrameLayout screen in code and wires it to AdInstanceImpl: a bottom banner container, a
 * 72 dp promote square in the top start corner, and a full-screen splash container added last so
 * it covers both. The two kept containers go back to AdInstanceImpl on every resume, while the
 * splash one lives only through onCreate.
 */
package com.pelmedex;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MainActivity extends Activity {
    private FrameLayout bannerContainer;
    private FrameLayout promoteContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FrameLayout root = new FrameLayout(this);
        bannerContainer = new FrameLayout(this);
        root.addView(bannerContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        promoteContainer = new FrameLayout(this);
        // This converts dp to pixels: at density 2.0, 72 × 2 = 144 px, and the cast drops any
        // fraction.
        int promoteSize = (int) (72 * getResources().getDisplayMetrics().density);
        root.addView(promoteContainer, new FrameLayout.LayoutParams(promoteSize, promoteSize, Gravity.TOP | Gravity.START));
        final FrameLayout splashContainer = new FrameLayout(this);
        root.addView(splashContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(root);

        AdInstanceImpl.showPrivacyDialog(this);
        boolean splashShown = AdInstanceImpl.showSplashAd(this, splashContainer, new AdInstanceImpl.AdCallback() {
            @Override
            public void onAdShow() {
            }

            @Override
            public void onAdFailed() {
                root.removeView(splashContainer);
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdDismissed() {
                root.removeView(splashContainer);
            }
        });
        // A false return removes the container at once rather than leaving it on top until a
        // callback.
        if (!splashShown) root.removeView(splashContainer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdInstanceImpl.activityResume(this, bannerContainer);
        AdInstanceImpl.addPromoteView(this, promoteContainer);
    }

    @Override
    protected void onPause() {
        // The promote view and ads are withdrawn before super.onPause, mirroring onResume, which
        // adds them after super.onResume.
        AdInstanceImpl.removePromtView();
        AdInstanceImpl.activityPause(this);
        super.onPause();
    }
}
