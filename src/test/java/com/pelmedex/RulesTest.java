/*
 * Checks the choice rules under the jobs. ADTYPE and ADMODE preferences pick a network for each ad
 * kind, and a network blocked by stubs.nofill gets one fallback. The config is fetched once a day
 * and bad answers are ignored. The promote and store choices are also covered. The splash, banner
 * and interstitial helpers each request one ad and return the text of the placeholder shown, or
 * null.
 */
package com.pelmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import configserver.ConfigServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends AdTestBase {

    @Test
    public void splashPicksNetworkFromConfigAndFallsBackOnce() {
        MainActivity activity = launch().get();
        prefs().edit().putInt(AdInstanceImpl.ADTYPE_SPLASH, AdInstanceImpl.QQ_ADTYPE).commit();
        assertEquals("QQ splash", splash(activity));
        prefs().edit().putInt(AdInstanceImpl.ADTYPE_SPLASH, AdInstanceImpl.TT_ADTYPE)
                .putInt(AdInstanceImpl.ADMODE_SPLASH, AdInstanceImpl.AD_MODE_SWITCH).commit();
        assertEquals("TT splash", splash(activity));
        assertEquals("switch mode leaves the last network", "QQ splash", splash(activity));

        prefs().edit().putInt(AdInstanceImpl.ADMODE_SPLASH, AdInstanceImpl.AD_MODE_ONLY).commit();
        // Only mode with TT blocked falls back to QQ; with both blocked, nothing shows.
        System.setProperty("stubs.nofill", "tt");
        assertEquals("QQ splash", splash(activity));
        System.setProperty("stubs.nofill", "tt,qq");
        assertNull(splash(activity));
        // The whole events list holds a single failed, so a double no-fill reports failure once.
        assertEquals(Collections.singletonList("failed"), events);
    }

    @Test
    public void bannerSwitchesNetworkAndFallsBackOnce() {
        MainActivity activity = launch().get();
        prefs().edit().putInt(AdInstanceImpl.ADMODE_BANNER, AdInstanceImpl.AD_MODE_SWITCH).commit();
        // Each call moves away from the network used last, so two calls cover both.
        assertEquals("switch mode leaves the last network", "QQ banner", banner(activity));
        assertEquals("TT banner", banner(activity));

        prefs().edit().putInt(AdInstanceImpl.ADMODE_BANNER, AdInstanceImpl.AD_MODE_ONLY).commit();
        System.setProperty("stubs.nofill", "tt");
        assertEquals("QQ banner", banner(activity));
        System.setProperty("stubs.nofill", "tt,qq");
        assertNull(banner(activity));
    }

    @Test
    public void interstitialSwitchesNetworkAndFallsBackOnce() {
        MainActivity activity = launch().get();
        prefs().edit().putInt(AdInstanceImpl.ADMODE_INT, AdInstanceImpl.AD_MODE_SWITCH).commit();
        assertEquals("TT interstitial", interstitial(activity));
        assertEquals("switch mode leaves the last network", "QQ interstitial", interstitial(activity));

        prefs().edit().putInt(AdInstanceImpl.ADMODE_INT, AdInstanceImpl.AD_MODE_ONLY).commit();
        System.setProperty("stubs.nofill", "tt");
        assertEquals("QQ interstitial", interstitial(activity));
        System.setProperty("stubs.nofill", "tt,qq");
        assertNull(interstitial(activity));
    }

    @Test
    public void configFetchedOnceADayAndBadAnswersChangeNothing() throws Exception {
        MainActivity activity = launch().get();
        prefs().edit().remove(AdInstanceImpl.ADTYPE).commit();
        AdInstanceImpl.getAdConfig(activity);
        idle(0);
        // Right after launch the config was already fetched today, so this call leaves the removed
        // ADTYPE absent.
        assertFalse("once a day", prefs().contains(AdInstanceImpl.ADTYPE));
        // yesterday() moves LastCheckTimestamp back 24 h, so the next call fetches and restores
        // ADTYPE.
        yesterday();
        AdInstanceImpl.getAdConfig(activity);
        idle(0);
        assertEquals(AdInstanceImpl.TT_ADTYPE, prefs().getInt(AdInstanceImpl.ADTYPE, 0));

        File files = Files.createTempDirectory("config").toFile();
        Files.write(new File(files, "bad.json").toPath(), "<html>busy</html>".getBytes());
        // A second server on a free port now answers; the next test's @Before points the proxy
        // back at the shared one.
        proxyTo(ConfigServer.start(files, 0));
        Bundle metaData = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        // The temp directory holds only bad.json, whose body is not JSON. For both PRODUCT values,
        // every preference but LastCheckTimestamp must stay as it was.
        for (String product : new String[] {"pelmedex", "bad"}) {
            metaData.putString("PRODUCT", product);
            yesterday();
            Map<String, ?> before = new HashMap<>(prefs().getAll());
            AdInstanceImpl.getAdConfig(activity);
            idle(0);
            Map<String, ?> after = new HashMap<>(prefs().getAll());
            // LastCheckTimestamp is left out because the attempt itself may update it.
            before.remove("LastCheckTimestamp");
            after.remove("LastCheckTimestamp");
            assertEquals(product, before, after);
        }
    }

    @Test
    public void promoteSkipsImagesThereAndPicksAppNotInstalled() throws Exception {
        ActivityController<MainActivity> controller = launch();
        // puzzle.png already exists with text content and puzzle is installed, so every click must
        // offer chess and the file must not be overwritten.
        File kept = new File(Environment.getExternalStorageDirectory(), "prompt/puzzle.png");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), "kept".getBytes());
        install("com.example.puzzle");
        for (int i = 0; i < 3; i++) {
            controller.pause().resume();
            find(controller.get().getWindow().getDecorView(), v -> v instanceof ImageView).performClick();
            Intent intent = shadowOf(controller.get()).getNextStartedActivity();
            // Three rounds rule out a lucky pick between two apps.
            assertEquals("market://details?id=com.example.chess", intent.getDataString());
        }
        assertEquals("kept", new String(Files.readAllBytes(kept.toPath())));
    }

    @Test
    public void storeOpenedIsFirstInstalledAndInstalledAppIsLaunched() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        prefs().edit().putInt("newsdk_version", 2).commit();
        install("com.tencent.android.qqdownloader");
        // With only qqdownloader installed, the intent targets that package with the plain URI.
        Intent intent = storePage(activity);
        assertEquals("com.tencent.android.qqdownloader", intent.getPackage());
        assertEquals("market://details?id=com.pelmedex", intent.getDataString());
        install("com.bbk.appstore");
        // Adding com.bbk.appstore changes the URI to carry th_name.
        assertEquals("market://details?id=com.pelmedex&th_name=com.pelmedex", storePage(activity).getDataString());
        install("com.huawei.appmarket");
        intent = storePage(activity);
        assertEquals("com.huawei.appmarket", intent.getPackage());
        // With all three installed, huawei wins with its caller parameter, so the order is huawei,
        // then bbk, then qqdownloader.
        assertEquals("market://details?id=com.pelmedex&caller=com.pelmedex", intent.getDataString());

        prefs().edit().putInt("newsdk_version", 1).commit();
        install("com.example.puzzle", "com.example.chess");
        controller.pause().resume().pause().resume();
        // With both promote apps installed, a click launches one of them directly rather than
        // opening a store page.
        find(activity.getWindow().getDecorView(), v -> v instanceof ImageView).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertNull(intent.getData());
        assertTrue(intent.getComponent().getPackageName().startsWith("com.example."));
    }

    private void yesterday() {
        // 24 * 3600 * 1000 = 86,400,000 fits in an int before widening to long for the
        // subtraction.
        prefs().edit().putLong("LastCheckTimestamp", System.currentTimeMillis() - 24 * 3600 * 1000).commit();
    }

    private String splash(MainActivity activity) {
        ViewGroup container = container(activity);
        AdInstanceImpl.showSplashAd(activity, container, callback);
        // idle(0) is enough because the stub networks post their answers with no delay.
        idle(0);
        return shown(container);
    }

    private String banner(MainActivity activity) {
        ViewGroup container = container(activity);
        AdInstanceImpl.addBannerView(activity, container);
        idle(6000);
        return shown(container);
    }

    private String interstitial(MainActivity activity) {
        AdInstanceImpl.doShowIntAd(activity);
        idle(6000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was ever made or the latest is already closed, so a stale
        // one is not counted.
        if (dialog == null || !dialog.isShowing()) return null;
        // Dismissed so it does not linger; its view tree is still readable afterwards.
        dialog.dismiss();
        return shown(dialog.getWindow().getDecorView());
    }

    private static String shown(View view) {
        // The placeholder is a TextView, so the first one found carries the network and ad kind.
        View ad = find(view, v -> v instanceof TextView);
        return ad == null ? null : ((TextView) ad).getText().toString();
    }

    private Intent storePage(MainActivity activity) {
        // Resuming with a newer newsdk_version raises the prompt, the positive button opens the
        // store, and idle(0) lets the start go through.
        AdInstanceImpl.activityResume(activity, container(activity));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        return shadowOf(activity).getNextStartedActivity();
    }
}
