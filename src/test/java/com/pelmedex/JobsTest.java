/*
 * End-to-end checks that drive the app through MainActivity, the Robolectric looper clock and the
 * stub ad networks. They assert on visible views, dialogs, started intents, saved preferences and
 * downloaded files. Timings are traced in looper milliseconds: a splash shows within 1 s of its
 * request and is gone by 5 s, and the config is saved 4 s after the splash starts.
 */
package com.pelmedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** One test a job, through MainActivity and AdInstanceImpl as the app joins them. */
public class JobsTest extends AdTestBase {

    /** J11, and the README's start command: MainActivity sets every job going. */
    @Test
    public void startWiresEveryJob() {
        // Uses setup() without launch(), so the clock has not moved and the splash can be caught
        // partway through.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View screen = controller.get().getWindow().getDecorView();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        idle(1000);
        assertNotNull(find(screen, "TT splash"));
        idle(4000);
        // Traced: the splash is seen at 1 s and gone at 5 s, so the dismissal removed its
        // container from the screen.
        assertNull("the splash ends and its container goes", find(screen, "TT splash"));
        // By then the config has been fetched, and this server's config yields a promote_count of
        // 2.
        assertEquals(2, prefs().getInt("promote_count", 0));
        assertNotNull(find(screen, "TT banner"));
    }

    @Test
    public void splashShowsThenEnds() {
        MainActivity activity = launch().get();
        ViewGroup container = container(activity);
        prefs().edit().clear().commit();
        assertTrue(AdInstanceImpl.showSplashAd(activity, container, callback));
        idle(1000);
        find(container, "TT splash").performClick();
        // Timeline: click at 1 s, then a check at 3.5 s with only clicked and dismissed recorded
        // and no config yet, then the config is saved at 4 s.
        idle(2500);
        assertEquals(Arrays.asList("clicked", "dismissed"), events);
        assertFalse("the config comes 4 s after the splash", prefs().contains("promote_count"));
        idle(500);
        assertTrue(prefs().contains("promote_count"));
    }

    @Test
    public void bannerShowsNetworkOfConfig() {
        MainActivity activity = launch().get();
        ViewGroup container = container(activity);
        prefs().edit().putInt(AdInstanceImpl.ADTYPE, AdInstanceImpl.QQ_ADTYPE).commit();
        AdInstanceImpl.addBannerView(activity, container);
        idle(1000);
        assertNotNull(find(container, "QQ banner"));
    }

    @Test
    public void interstitialShowsAfterDelayAndAgainAfterClose() {
        MainActivity activity = launch().get();
        // With a 1000 ms close delay, the first dialog appears by 1 s, the click closes it, and
        // 1.5 s later a different dialog is showing.
        prefs().edit().putInt(AdInstanceImpl.INT_CLOSE_DELAY, 1000).commit();
        AdInstanceImpl.showIntAd(activity);
        idle(1000);
        Dialog first = ShadowDialog.getLatestDialog();
        find(first.getWindow().getDecorView(), "TT interstitial").performClick();
        assertFalse("a click closes it", first.isShowing());
        idle(1500);
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "TT interstitial"));
    }

    @Test
    public void configFetchedAndSaved() {
        MainActivity activity = launch().get();
        prefs().edit().clear().commit();
        AdInstanceImpl.getAdConfig(activity);
        // idle(0) suffices because AsyncTask work ran inline, so only the posted results remain to
        // run.
        idle(0);
        assertEquals(180000, prefs().getInt(AdInstanceImpl.INT_CLOSE_DELAY, 0));
        assertEquals(AdInstanceImpl.TT_ADTYPE, prefs().getInt(AdInstanceImpl.ADTYPE_SPLASH, 0));
        assertEquals("2000000000000002", prefs().getString("qq_banner2_id", ""));
        assertEquals("chess.png", prefs().getString("img1", ""));
        assertEquals("com.example.chess", prefs().getString("url1", ""));
    }

    @Test
    public void promoteImagesDownloadedOnNextResume() throws Exception {
        // The launch fetches the config, and the following resume downloads both promote images
        // into the prompt folder of external storage.
        launch().pause().resume();
        File dir = new File(Environment.getExternalStorageDirectory(), "prompt");
        for (String name : new String[] {"puzzle.png", "chess.png"}) {
            byte[] png = Files.readAllBytes(new File(dir, name).toPath());
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        }
    }

    @Test
    public void promoteViewOpensStorePageUntilRemoved() {
        // Two pause/resume rounds: the first downloads the images, and the second can show one in
        // the promote container.
        ActivityController<MainActivity> controller = launch().pause().resume().pause().resume();
        View screen = controller.get().getWindow().getDecorView();
        View promote = find(screen, v -> v instanceof ImageView);
        promote.performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().matches("market://details\\?id=com\\.example\\.(puzzle|chess)"));
        controller.pause();
        // The pause alone takes the ImageView out of the still-held decor view.
        assertNull(find(screen, v -> v instanceof ImageView));
    }

    @Test
    public void privacyNoticeOnFirstRunOnly() {
        launch();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        launch();
        // The second launch leaves the same latest dialog, so no second notice was made.
        assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newVersionPromptOpensOwnStorePage() {
        MainActivity activity = launch().get();
        // A newsdk_version of 2 in the preferences makes the next activityResume raise the update
        // prompt.
        prefs().edit().putInt("newsdk_version", 2).commit();
        AdInstanceImpl.activityResume(activity, container(activity));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(prompt).isCancelable());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // With no store app installed, the intent carries only the plain market URI for the app's
        // own package.
        assertEquals("market://details?id=com.pelmedex", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void adSwitchOnByDefaultAndNegativeKeepsEveryAdOff() {
        MainActivity activity = launch().get();
        prefs().edit().clear().commit();
        assertTrue(AdInstanceImpl.okToShowAd(activity));
        // The first check with empty preferences writes ad_switch 1, so ads default to on.
        assertEquals(1, prefs().getInt("ad_switch", 0));

        // A value of -1 turns ads off: splash, banner and interstitial must leave no view and no
        // new dialog, even after 1 s.
        prefs().edit().putInt("ad_switch", -1).commit();
        Dialog before = ShadowDialog.getLatestDialog();
        ViewGroup container = container(activity);
        assertFalse(AdInstanceImpl.showSplashAd(activity, container, callback));
        AdInstanceImpl.addBannerView(activity, container);
        AdInstanceImpl.doShowIntAd(activity);
        idle(1000);
        assertEquals(0, container.getChildCount());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void resumeStartsAdsAndPauseStopsThem() {
        ActivityController<MainActivity> controller = launch();
        View screen = controller.get().getWindow().getDecorView();
        // Both preferences are set before the pause/resume so that the resume picks them up.
        prefs().edit().putInt(AdInstanceImpl.INT_CLOSE_DELAY, 1000).putInt(AdInstanceImpl.ADTYPE, AdInstanceImpl.QQ_ADTYPE).commit();
        controller.pause().resume();
        idle(0);
        assertNotNull(find(screen, "QQ banner"));
        assertTrue((screen.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        controller.pause();
        assertNull("the banner is destroyed", find(screen, "QQ banner"));
        Dialog before = ShadowDialog.getLatestDialog();
        idle(2000);
        // Two seconds of paused time exceed the 1 s delay, yet no dialog appears, so pause stops
        // the interstitial timer.
        assertEquals("no interstitial while paused", before, ShadowDialog.getLatestDialog());
        controller.resume();
        idle(1000);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "TT interstitial"));
    }
}
