/*
 * Shared setup for the Robolectric tests. Before each test, one HTTP config server is set as the
 * proxy; it is started by the first test and kept for the whole JVM. The stubs.nofill property is
 * cleared so both networks fill, and AsyncTask work runs inline. Helpers launch the activity,
 * advance the paused main looper, reach the app's preferences, add a test container, search view
 * trees and fake installed apps.
 */
package com.pelmedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import configserver.ConfigServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the app under Robolectric with the config server stand-in behind the proxy settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
    /**
     * Static because JUnit makes a new instance per test. Port 0 lets the system pick a free port,
     * which proxyTo reads back.
     */
    private static HttpServer server;

    /**
     * A fresh list per test instance, compared as an ordered list, so each callback call appends
     * exactly one entry.
     */
    final List<String> events = new ArrayList<>();
    final AdInstanceImpl.AdCallback callback = new AdInstanceImpl.AdCallback() {
        @Override
        public void onAdShow() {
            events.add("show");
        }

        @Override
        public void onAdFailed() {
            events.add("failed");
        }

        @Override
        public void onAdClicked() {
            events.add("clicked");
        }

        @Override
        public void onAdDismissed() {
            events.add("dismissed");
        }
    };

    @Before
    public void startConfigServer() throws IOException {
        if (server == null) server = ConfigServer.start(ConfigServer.FILES, 0);
        proxyTo(server);
        // System properties live for the whole JVM, so a no-fill setting left by a RulesTest case
        // would otherwise leak into the next test.
        System.clearProperty("stubs.nofill");
        // Background AsyncTask work then runs on the calling thread at once, so only results
        // posted to the main looper need idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void proxyTo(HttpServer server) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Launches MainActivity as the system does and runs it through its splash. */
    static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start, resume and visible. The 5 s of looper
        // time lets the splash finish, as JobsTest shows it gone by then.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(5000);
        return controller;
    }

    static void idle(long ms) {
        // Moves the fake clock forward and runs every main-looper task due by then; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    static ViewGroup container(Activity activity) {
        FrameLayout container = new FrameLayout(activity);
        activity.addContentView(container, new FrameLayout.LayoutParams(600, 600));
        return container;
    }

    /**
     * Searches depth-first, parent before children, returning the first match or null when nothing
     * in the tree matches.
     */
    static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    static View find(View root, String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Installs apps, each with a launcher activity. */
    static void install(String... packageNames) throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String name : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            packageManager.installPackage(info);
            ComponentName launcher = new ComponentName(name, name + ".Main");
            // The MAIN/LAUNCHER filter on name + ".Main" lets launch-intent queries find the app,
            // not just package lookups.
            packageManager.addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packageManager.addIntentFilterForActivity(launcher, filter);
        }
    }
}
