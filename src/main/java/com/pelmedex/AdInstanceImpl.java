/*
 * Manages the app's ad and cross-promotion display for two ad SDKs, named here TT and QQ, and
 * keeps all of its state in static fields and the app's SharedPreferences. Activity lifecycle
 * calls drive it. A resume fetches the server config at most once a day, shows pending dialogs,
 * schedules a repeating interstitial, loads a banner and re-applies immersive mode, while a pause
 * tears the banner down and cancels the pending interstitial. Each ad kind picks a network from
 * stored config through a matching get*Type method. A loader writes its type as the "last" type
 * before requesting, so a failure callback can ask the chooser again and switch to the other
 * network once before giving up. saveConfig writes the server reply into preferences, and a later
 * resume downloads the promote images it queued.
 */
package com.pelmedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdInstanceImpl {
    static private String logTag = "AdInstanceImpl";

    /**
     * Network codes stored in preferences and returned by the type choosers: 1 loads the QQ SDK
     * and 3 loads the TT SDK. Callers send any other non-negative code, including 2, down the QQ
     * path, and -1 means show nothing.
     */
    static public final int QQ_ADTYPE = 1;
    static public final int OPPO_ADTYPE = 2;
    static public final int TT_ADTYPE = 3;
    /**
     * Preference keys shared with the server reply. Each *_1 key holds the explicit alternative
     * type used when switching away from the last network, where 0 means "pick the other of
     * QQ/TT".
     */
    static public final String ADTYPE = "ad_type";
    static public final String ADTYPE_INT = "ad_type_int";
    static public final String ADTYPE_SPLASH = "ad_type_splash";
    static public final String ADTYPE_1 = "ad_type_1";
    static public final String ADTYPE_INT_1 = "ad_type_int_1";
    static public final String ADTYPE_SPLASH_1 = "ad_type_splash_1";
    static public final String ADMODE_SPLASH = "ad_mode_splash";
    static public final String ADMODE_INT = "ad_mode_int";
    static public final String ADMODE_BANNER = "ad_mode_banner";
    static public final String INT_CLOSE_DELAY = "int_close_delay";
    /**
     * Values stored under the ADMODE_* keys. ONLY keeps the configured network unless a load
     * fails, while SWITCH moves away from the last-used network on every request.
     */
    static public final int AD_MODE_ONLY = 1;
    static public final int AD_MODE_SWITCH = 2;
    /**
     * Default interval for the repeating interstitial, in milliseconds because it is passed
     * straight to sendMessageDelayed: 180000 ms is 180 s between one close and the next ad.
     */
    static public final int INT_CLOSE_DELAY_SEC = 180000;


    /**
     * Runs on the main looper, so ad loads start on the UI thread. Message what=0 carries the
     * Activity in obj, and showIntAd and activityPause clear what=0, so at most one interstitial
     * is pending.
     */
    private static Handler closeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Activity activity = (Activity) msg.obj;
            doShowIntAd(activity);
        }
    };

    /**
     * When true, type 2 becomes the fallback choice in the type choosers where rand is 0, and the
     * third attempt in the banner and interstitial retry ladders.
     */
    private static boolean altAdEnabled = false;

    /**
     * Cleared on pause and set on resume. The 5-second TT watchdogs read it so they don't start a
     * fallback load while the activity is in the background.
     */
    private static boolean resumed = true;

    /**
     * Failures in the current banner fallback chain. getBannerType resets it on a fresh request
     * and increments it per failure, so the second failure ends the chain.
     */
    private static int bannerRetryCount = 0;

    /**
     * Same failure counter as bannerRetryCount, but for interstitial requests, kept by getIntType.
     */
    static int intRetryCount = 0;

    /**
     * True after the first splash failure. A second failure then makes getSplashType return -1 so
     * the splash gives up instead of bouncing between networks.
     */
    static boolean splashLoading = false;


    /**
     * The current QQ interstitial. It is shared with QQInterstitialADListener, which shows or
     * closes this instance, so each showQQInterstitial call replaces it before loading.
     */
    static UnifiedInterstitialAD interstitialAd = null;

    /**
     * Only the QQ banner is kept here, so activityPause can destroy it. TT banner views live only
     * inside the container.
     */
    private static UnifiedBannerView bannerView = null;

    /**
     * Set before TTAdSdk.init runs, so init is attempted once per process even if the call throws.
     */
    private static boolean ttSdkInitialized = false;

    /**
     * Passed to the TT config only at first init, so it must be set before the first splash,
     * banner or interstitial request.
     */
    public static boolean sTTDebug = false;

    /**
     * Set by the TT banner's first onAdShow and reset on each TT load. The 5-second watchdog in
     * loadTTBanner checks it to decide whether to fall back to QQ.
     */
    private static boolean bannerShown = false;

    /**
     * Interstitial counterpart of bannerShown, read by the watchdog in loadTTInterstitial.
     */
    private static boolean interstitialShown = false;

    /**
     * In-memory cache of the persisted "randomStr" value, so preferences are read once per
     * process.
     */
    private static String randomToken = null;

    /**
     * Full image URLs queued by saveConfig and drained by downloadPendingPromoteImgs on the next
     * resume.
     */
    private static ArrayList<String> promoteImageUrls = new ArrayList<String>();

    /**
     * Container last passed to addPromoteView, kept so removePromtView can empty it later.
     */
    private static ViewGroup promoteContainer = null;

    /**
     * Shared source for shuffle, so promote order differs on each call.
     */
    private static Random random = new Random();

    /**
     * Destroying the QQ banner here means the next resume always builds a new one. Removing what=0
     * stops an interstitial from firing while the activity is paused.
     */
    public static void activityPause(Activity activity) {
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        // Seen by pending TT watchdogs, which then skip their QBanner/QQ fallback.
        AdInstanceImpl.resumed = false;
        closeHandler.removeMessages(0);
    }

    /**
     * Order matters. The config check runs first so today's fetch can start, and images queued by
     * an earlier fetch download now; a fetch started here only queues its images after it
     * completes, so they wait for the next resume.
     */
    public static void activityResume(Activity activity, ViewGroup bannerContainer) {
        getAdConfig(activity);
        downloadPendingPromoteImgs();
        showNewSdkDialog(activity);
        // Starts the interstitial timer rather than showing an ad; the first interstitial appears
        // only after the configured delay.
        showIntAd(activity);
        // Set before the banner loads so a TT banner watchdog posted from this resume sees the
        // activity as active.
        AdInstanceImpl.resumed = true;
        addBannerView(activity, bannerContainer);
        hideSystemUi(activity);
    }

    /**
     * Returns without adding anything when the ad switch is off. Otherwise it asks for a fresh
     * banner type, which resets the retry counter, and loads TT for type 3 or QQ for any other
     * non-negative type.
     */
    public static void addBannerView(final Activity activity, ViewGroup adContainer) {
        if (!okToShowAd(activity)) {
            return;
        }
        Log.d(logTag, "addBannerView");
        int bannerType = getBannerType(activity, false);
        if (bannerType == TT_ADTYPE) {
            loadTTBanner(activity, adContainer);
        } else if (bannerType >= 0) {
            loadQQBannerView(activity, adContainer);
        }
    }

    /**
     * Shows one cross-promotion image whose click opens a store page or the installed app. It
     * needs the image already downloaded into the external "prompt" directory and silently shows
     * nothing when any piece is missing.
     */
    public static void addPromoteView(final Activity activity, ViewGroup promoteContainer) {
        AdInstanceImpl.promoteContainer = promoteContainer;
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // Prefers an entry whose target package is not installed; -1 means no promote entries are
        // stored.
        int pkgIndex = pickPromoteIndex(activity);
        if (pkgIndex == -1) return;
        String img = sharedPreferences.getString("img" + pkgIndex, "");
        final String pkg = sharedPreferences.getString("url" + pkgIndex, "");
        if (img.isEmpty() || pkg.isEmpty()) return;
        // Same directory downloadPromptImg writes to; if it was never created, no image has been
        // downloaded yet.
        File prompDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "prompt");
        if (!prompDir.exists()) return;
        File imgFile = new File(prompDir, img);
        Bitmap bitmap = null;
        try (InputStream imgStream = activity.getContentResolver().openInputStream(Uri.fromFile(imgFile))) {
            bitmap = BitmapFactory.decodeStream(imgStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing or undecodable file leaves bitmap null, and the view is then not added.
        if (bitmap == null || bitmap.getWidth() <= 0) return;

        final ImageView imageView = new ImageView(activity);

        imageView.setImageBitmap(bitmap);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Pads left and bottom by 6 dp converted to pixels: with density 2.0 that is 12 px.
        promoteContainer.setPadding((int) (6 * metrics.density), 0, 0, (int) (6 * metrics.density));
        promoteContainer.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarket(activity, pkg, false);
            }
        });
    }

    /**
     * Returns false only when the ad switch is off, and in that case no callback ever fires.
     * Otherwise it starts one network's splash and returns true, and the outcome arrives later
     * through adCallback.
     */
    public static boolean showSplashAd(final Activity activity, final ViewGroup container,
                                       final AdCallback adCallback) {
        // Refreshes the config 4 s later from the window's decor view, whether or not ads are
        // enabled.
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                getAdConfig(activity);
            }
        }, 4000);
        // Checked after the config refresh is posted, so even an ad-free run still fetches config.
        if (!okToShowAd(activity)) return false;
        initTTSdk(activity);
        Log.d(logTag, "add Splash");
        int adTyp = getSplashType(activity, false);
        if (adTyp == TT_ADTYPE) {
            loadTTSplash(activity, container, adCallback);
        } else if (adTyp >= 0) {
            loadQQSplashAd(activity, container, adCallback);
        }
        // getSplashType with hasFail false never returns -1, so a request was always started when
        // this line is reached.
        return true;
    }

    /**
     * 请求广告配置，每天最多请求一次
     * @param activity
     */
    public static void getAdConfig(Activity activity) {
        Log.d(logTag, "getAdConfig ");
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        // A stored timestamp of 0 means the config was never fetched. Its date string then differs
        // from today's, so the fetch proceeds and isNew becomes true.
        long checkTimestamp = sharedPreferences.getLong("LastCheckTimestamp", 0);
        String lastDate = getDateToString(checkTimestamp);
        String today = getDateToString(System.currentTimeMillis());
        // Comparing local yyyy-MM-dd strings allows one fetch per calendar date: a fetch at 23:59
        // still permits another at 00:01.
        if (lastDate.equals(today)) return;
        // The timestamp is saved before the request, so a failed or empty reply is not retried
        // until the date changes.
        sharedPreferences.edit().putLong("LastCheckTimestamp", System.currentTimeMillis()).commit();
        // The product name comes from the manifest meta-data "PRODUCT". If it is missing,
        // getProductName returns null, which String.format writes into the query as the text
        // "null".
        final String pr = getProductName(activity);
        final int mt = getMarketType(activity);
        final boolean isNew = checkTimestamp == 0;
        // The query carries product, store code, a fixed sdk value of 1, the first-run flag and
        // the persisted random token.
        String urlAddr = String.format("http://product.appvendor.example/download/check.php?pr=%s&mt=%d&sdk=%d&new=%b&rd=%s", pr, mt, 1, isNew, getRandomToken(activity));
        UrlTask urlTask = new UrlTask();
        urlTask.callback = new Callback() {
            @Override
            public void onResponse(String response) {
                saveConfig(activity, response);
            }
        };
        // fetchUrl runs on a background thread, and onPostExecute hands the body, possibly empty,
        // to saveConfig on the main thread.
        urlTask.execute(urlAddr);
    }

    /**
     * Formats with the device's default time zone, so "today" follows local time.
     */
    public static String getDateToString(long time) {
        Date d = new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        return sf.format(d);
    }

    /**
     * Returns a store code for the first installed store app, checking in a fixed order: the first
     * two packages both map to 1, then 2 to 5, and 0 when none is found. The same order picks the
     * store in openMarket.
     */
    private static int getMarketType(Activity activity) {
        PackageManager manager = activity.getPackageManager();
        try {
            manager.getApplicationInfo("com.oppo.market", 0);
            return 1;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            manager.getApplicationInfo("com.heytap.market", 0);
            return 1;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            manager.getApplicationInfo("com.huawei.appmarket", 0);
            return 2;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            manager.getApplicationInfo("com.bbk.appstore", 0);
            return 3;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            manager.getApplicationInfo("com.xiaomi.market", 0);
            return 4;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            manager.getApplicationInfo("com.tencent.android.qqdownloader", 0);
            return 5;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return 0;
    }

    /**
     * Returns a random promote index, preferring one whose "url" package is not installed. With
     * count 0 it returns -1. When every valid entry is installed, it returns the first shuffled
     * index even if that entry is incomplete.
     */
    private static int pickPromoteIndex(Activity activity) {
        PackageManager manager = activity.getPackageManager();
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        int count = sharedPreferences.getInt("promote_count", 0);
        if (count == 0) return -1;
        // Identity array 0..count-1. For count 3 that is [0,1,2], which shuffle might turn into
        // [2,0,1] so entries are tried in random order.
        Integer[] arrInt = new Integer[count];
        for (int i = 0; i < arrInt.length; i++) {
            arrInt[i] = i;
        }
        shuffle(arrInt);

        // Entries with an empty image or package are skipped. The first entry whose package lookup
        // throws NameNotFoundException, meaning the package is not installed, wins.
        for (int index : arrInt) {
            String downloadImg = sharedPreferences.getString("img" + index, "");
            String url = sharedPreferences.getString("url" + index, "");
            if (downloadImg.isEmpty() || url.isEmpty()) continue;
            try {
                manager.getApplicationInfo(url, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return index;
            }

        }
        // Reached when every complete entry is already installed, or when all entries are
        // incomplete. The caller then re-checks img/url and returns when they are empty.
        return arrInt[0];
    }

    /**
     * Fisher–Yates shuffle: each step swaps a random slot in [0,i) into position i-1. For length 3
     * the steps are i=3 (random of 0..2 into slot 2), i=2 (0..1 into slot 1) and i=1 (a no-op swap
     * of slot 0).
     */
    public static <T> void shuffle(T[] arr) {
        for (int i = arr.length; i > 0; i--) {
            swap(arr, random.nextInt(i), i - 1);
        }
    }

    public static <T> void swap(T[] arr, int i, int j) {
        T tmp = arr[i];
        arr[i] = arr[j];
        arr[j] = tmp;
    }

    /**
     * Any failure, including a missing meta-data bundle, is caught and yields null.
     */
    private static String getProductName(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            String pkgName = activity.getPackageName();
            ApplicationInfo ai = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            return ai.metaData.getString("PRODUCT");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies known keys from the server JSON into preferences, leaving keys the reply doesn't
     * contain unchanged. All puts share one editor, so each commit() along the way also saves
     * every earlier put.
     */
    private static void saveConfig(final Activity activity, final String json) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            // An empty or non-JSON body throws here. The catch then logs, and the final commit
            // writes nothing new.
            JSONObject jo = new JSONObject(json);
            Log.d(logTag, "processConfig");

            if (jo.has("ad_switch")) {
                int adSwitch = jo.getInt("ad_switch");
                // A server value of 0 here is later turned into 1 by okToShowAd once its fixed
                // moment has passed; only a negative value keeps ads off.
                editor.putInt("ad_switch", adSwitch).commit();
                Log.d(logTag, "getSwitch:" + adSwitch);
            }

            if (jo.has("newsdk_version")) {
                int newest = jo.getInt("newsdk_version");
                editor.putInt("newsdk_version", newest).commit();
                Log.d(logTag, "new sdk:" + newest);
            }

            if (jo.has(ADTYPE)) {
                int adtype = jo.getInt(ADTYPE);
                editor.putInt(ADTYPE, adtype).commit();
            }
            if (jo.has(ADTYPE_1)) {
                int adtype = jo.getInt(ADTYPE_1);
                editor.putInt(ADTYPE_1, adtype).commit();
            }
            if (jo.has(INT_CLOSE_DELAY)) {
                int delay = jo.getInt(INT_CLOSE_DELAY);
                // The interstitial delay is in milliseconds, like the INT_CLOSE_DELAY_SEC default
                // it overrides.
                editor.putInt(INT_CLOSE_DELAY, delay);
            }
            if (jo.has(ADTYPE_INT)) {
                int adtype = jo.getInt(ADTYPE_INT);
                editor.putInt(ADTYPE_INT, adtype);
            }
            if (jo.has(ADTYPE_SPLASH)) {
                int adtype = jo.getInt(ADTYPE_SPLASH);
                editor.putInt(ADTYPE_SPLASH, adtype);
            }
            if (jo.has(ADTYPE_INT_1)) {
                int adtype = jo.getInt(ADTYPE_INT_1);
                editor.putInt(ADTYPE_INT_1, adtype);
            }
            if (jo.has(ADTYPE_SPLASH_1)) {
                int adtype = jo.getInt(ADTYPE_SPLASH_1);
                editor.putInt(ADTYPE_SPLASH_1, adtype);
            }
            if (jo.has(ADMODE_SPLASH)) {
                int adtype = jo.getInt(ADMODE_SPLASH);
                editor.putInt(ADMODE_SPLASH, adtype);
            }
            if (jo.has(ADMODE_INT)) {
                int adtype = jo.getInt(ADMODE_INT);
                editor.putInt(ADMODE_INT, adtype);
            }
            if (jo.has(ADMODE_BANNER)) {
                int adtype = jo.getInt(ADMODE_BANNER);
                editor.putInt(ADMODE_BANNER, adtype);
            }
            // The QQ ad ids are read only when the key is present, so a reply with ids but no key
            // leaves the stored ids as they were.
            if (jo.has("qq_app2_key")) {
                editor.putString("qq_app2_key", jo.getString("qq_app2_key"));
                if (jo.has("qq_int2_id"))
                    editor.putString("qq_int2_id", jo.getString("qq_int2_id"));

                if (jo.has("qq_splash2_id"))
                    editor.putString("qq_splash2_id", jo.getString("qq_splash2_id"));

                if (jo.has("qq_banner2_id"))
                    editor.putString("qq_banner2_id", jo.getString("qq_banner2_id"));
            }
            // Writes entries img0/url0 upward. If a later element throws, promote_count already
            // holds the full length, and pickPromoteIndex skips the missing entries as empty.
            if (jo.has("promote")) {
                JSONArray arrPromot = jo.getJSONArray("promote");
                editor.putInt("promote_count", arrPromot.length());
                for (int i = 0; i < arrPromot.length(); i++) {
                    JSONObject oJsonObject = arrPromot.getJSONObject(i);
                    String url = oJsonObject.getString("url");
                    String img = oJsonObject.getString("img");
                    // Stores only the file name after the last "/", which is the name
                    // downloadPromptImg saves under and addPromoteView opens.
                    img = img.substring(img.lastIndexOf("/") + 1);
                    editor.putString("img" + i, img);
                    editor.putString("url" + i, url);
                    // The full URL is queued in memory for download on the next resume; the queue
                    // is lost if the process ends first.
                    promoteImageUrls.add(oJsonObject.getString("img"));
                }
            }

        } catch (JSONException e) {
            Log.d(logTag, "Json parse error");
        }
        // Also runs after a parse error, so keys written before the failing key are kept.
        editor.commit();
    }

    /**
     * Clones the queue before handing it to the background task so clearing the shared list right
     * after does not change what the task iterates.
     */
    private static void downloadPendingPromoteImgs() {
        if (promoteImageUrls.isEmpty()) return;
        ArrayList<String> imgs = (ArrayList<String>) promoteImageUrls.clone();
        DonwloadImgTask imgTask = new DonwloadImgTask();
        imgTask.execute(imgs);
        promoteImageUrls.clear();
    }

    /**
     * Initialises the TT SDK once per process. Every TT loader calls it before creating an
     * ad-native object, so call order between splash, banner and interstitial does not matter.
     */
    private static void initTTSdk(final Activity activity) {
        if (ttSdkInitialized) return;
        ttSdkInitialized = true;
        TTAdSdk.init(activity,
                new TTAdConfig.Builder()
                        .appId(AdInstanceID.getTTKey())
                        .useTextureView(true) //使用TextureView控件播放视频
                        .appName(activity.getPackageName())
                        .titleBarTheme(1)
                        .allowShowNotify(false) //是否允许sdk展示通知栏提示
                        .allowShowPageWhenScreenLock(false) //是否在锁屏场景支持展示广告落地页
                        .debug(sTTDebug)
                        .directDownloadNetworkType(4, 3, 5)
                        .supportMultiProcess(false)//是否支持多进程
                        .build());
    }

    private static void openMarket(final Activity activity, String packageName, boolean isSelfUpdate) {
        // A self-update always goes to the store, since the running package is of course
        // installed.
        boolean packageNotExist = isSelfUpdate;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        PackageManager manager = activity.getPackageManager();
        if (!isSelfUpdate) {
            try {
                manager.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                packageNotExist = true;
            }
        }
        if (packageNotExist) {
            packageName = "market://details?id=" + packageName;
            try {
                manager.getApplicationInfo("com.oppo.market", 0);
                intent.setPackage("com.oppo.market");
                packageName += "&caller=" + activity.getPackageName();
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    manager.getApplicationInfo("com.heytap.market", 0);
                    intent.setPackage("com.heytap.market");
                    packageName += "&caller=" + activity.getPackageName();
                } catch (PackageManager.NameNotFoundException e2) {
                    // Only reached when the first two stores are absent. Because packageName now
                    // starts with the market prefix, any ".nearme.gamecenter" suffix sits past
                    // index 1 and is cut off.
                    int nearMeIndex = packageName.indexOf(".nearme.gamecenter");
                    if (nearMeIndex > 1) {
                        packageName = packageName.substring(0, nearMeIndex);
                    }
                    try {
                        manager.getApplicationInfo("com.huawei.appmarket", 0);
                        intent.setPackage("com.huawei.appmarket");
                        packageName += "&caller=" + activity.getPackageName();
                    } catch (PackageManager.NameNotFoundException e4) {
                        try {
                            manager.getApplicationInfo("com.bbk.appstore", 0);
                            intent.setPackage("com.bbk.appstore");
                            // This store receives the caller under th_name, while the others above
                            // use caller; the last two stores get no extra parameter.
                            packageName += "&th_name=" + activity.getPackageName();
                        } catch (PackageManager.NameNotFoundException e5) {
                            try {
                                manager.getApplicationInfo("com.xiaomi.market", 0);
                                intent.setPackage("com.xiaomi.market");
                            } catch (PackageManager.NameNotFoundException e6) {
                                try {
                                    manager.getApplicationInfo("com.tencent.android.qqdownloader", 0);
                                    intent.setPackage("com.tencent.android.qqdownloader");
                                } catch (PackageManager.NameNotFoundException e7) {
                                }
                            }
                        }
                    }
                }
            }
        }
        // With no store found, the intent has no target package and the system resolves the market
        // URI to whatever handles it.
        if (packageNotExist) {
            intent.setData(Uri.parse(packageName));
        } else {
            // For an installed target, the launch intent replaces the market intent built above.
            intent = manager.getLaunchIntentForPackage(packageName);
        }
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a QQ banner, preferring the key and id saved from the server and using the built-in
     * AdInstanceID values when either is empty. The view is added to the container only when an ad
     * arrives.
     */
    private static View loadQQBannerView(final Activity activity, final ViewGroup adContainer) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        // Recorded before loading, so a failure's getBannerType(true) sees QQ as the last type and
        // switches away from it.
        sharedPreferences.edit().putInt("last_banner_type", QQ_ADTYPE).commit();
        String qq_appkey = sharedPreferences.getString("qq_app2_key", "");
        String qq_id = sharedPreferences.getString("qq_banner2_id", "");

        // 初始化并投放Banner
        if (qq_id.isEmpty() || qq_appkey.isEmpty()) {
            qq_appkey = AdInstanceID.getQQKey();
            qq_id = AdInstanceID.getQQBanner();
            Log.d(logTag, "getQQBannerView key not set");
        }
        bannerView = new UnifiedBannerView(activity, qq_appkey, qq_id, new UnifiedBannerADListener() {
            @Override
            public void onADReceive() {
                Log.d(logTag, "getQQBannerView onADReceive");

                if (bannerView != null) {
                    ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    adContainer.removeAllViews();
                    // Detaches the shared view from any earlier parent first; a view that still
                    // has a parent cannot be added to another one.
                    ViewGroup oldPar = (ViewGroup) bannerView.getParent();
                    if (oldPar != null) {
                        oldPar.removeAllViews();
                    }
                    adContainer.addView(bannerView, layoutParams);

                }
            }

            @Override
            public void onADExposure() {
                Log.d(logTag, "getQQBannerView onADExposure");
            }

            @Override
            public void onADClosed() {
            }

            @Override
            public void onADClicked() {
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADOpenOverlay() {
            }

            @Override
            public void onADCloseOverlay() {
            }

            @Override
            public void onNoAD(AdError adError) {
                Log.d(logTag, "getQQBannerView onNoAD" + adError.getErrorMsg());
                // Continues the fallback chain: the first failure usually yields TT, and a later
                // one yields -1, which ends the chain.
                if (getBannerType(activity, true) == TT_ADTYPE) {
                    loadTTBanner(activity, adContainer);
                }
            }
        });

        bannerView.loadAD();
        return bannerView;
    }

    /**
     * Empties the container last given to addPromoteView and forgets it; a second call does
     * nothing.
     */
    public static void removePromtView() {
        if (promoteContainer != null) {
            promoteContainer.removeAllViews();
            promoteContainer = null;
        }
    }

    /**
     * Listener for the QQ interstitial. It needs setActivity before any callback, since onNoAD and
     * onADClosed pass the activity on.
     */
    static class QQInterstitialADListener implements UnifiedInterstitialADListener {
        Activity activity = null;

        @Override
        public void onADReceive() {
            // Shows as soon as the ad is received, as a popup over the given activity.
            interstitialAd.showAsPopupWindow(activity);
        }

        @Override
        public void onVideoCached() {

        }

        @Override
        public void onNoAD(AdError adError) {
            Log.i(logTag, "qq LoadInterstitialAd Fail:" + adError.getErrorMsg());
            if (getIntType(activity, true) == TT_ADTYPE) {
                loadTTInterstitial(activity);
            }
        }

        @Override
        public void onADOpened() {
        }

        @Override
        public void onADExposure() {
        }

        @Override
        public void onADClicked() {
            // A click closes the ad, which ends in onADClosed and so schedules the next
            // interstitial.
            interstitialAd.close();
        }

        @Override
        public void onADLeftApplication() {
        }

        @Override
        public void onADClosed() {
            // Restarts the timer, so interstitials repeat every configured delay after each close.
            showIntAd(activity);
            hideSystemUi(activity);
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }
    }

    /**
     * Chooses the banner network. With no failure it returns the configured type (0 means TT)
     * unless SWITCH mode moves it away from the last type. Failures count up, and the second
     * failure returns -1 unless altAdEnabled allows one more try.
     */
    private static int getBannerType(Activity activity, boolean hasFail) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        // A fresh request (hasFail false) starts the chain again from zero.
        if (hasFail) bannerRetryCount++;
        else bannerRetryCount = 0;
        int lastType = sharedPreferences.getInt("last_banner_type", 0);
        int mode = sharedPreferences.getInt(ADMODE_BANNER, AD_MODE_ONLY);
        int adType = sharedPreferences.getInt(ADTYPE, 0);
        int rand = sharedPreferences.getInt(ADTYPE_1, 0);
        int bannerType = adType;
        // A configured type of 0 falls back to TT. For example, with nothing stored, mode ONLY and
        // no failure, the result is 3.
        if (bannerType == 0) bannerType = TT_ADTYPE;
        // Worked case: ADTYPE 3, ADTYPE_1 0 and lastType 3 after a TT failure, so hasFail is true
        // and the type matches lastType; rand is 0 and altAdEnabled false, so bannerType becomes 1
        // (QQ). With ADTYPE_1 set to 1 it would also be 1, taken from rand.
        if ((mode == AD_MODE_SWITCH || hasFail) && bannerType == lastType) {
            if (lastType == QQ_ADTYPE) {
                if (altAdEnabled && rand == 0) bannerType = OPPO_ADTYPE;
                else if (rand == 0) bannerType = TT_ADTYPE;
                else bannerType = rand;
            } else if (lastType == TT_ADTYPE)
                if (altAdEnabled && rand == 0) bannerType = OPPO_ADTYPE;
                else if (rand == 0) bannerType = QQ_ADTYPE;
                else bannerType = rand;
            else {
                if (rand == 0) bannerType = QQ_ADTYPE;
                else bannerType = rand;
            }
        }
        // First failure (count 1) returns the switched type. On the second failure the QQ→TT→QQ
        // bounce stops.
        if (!hasFail || bannerRetryCount <= 1) return bannerType;
        // Third option used only with altAdEnabled: with no configured type it tries QQ, and with
        // no rand it tries the opposite of the configured type; otherwise it tries type 2.
        if (altAdEnabled && bannerRetryCount == 2) {
            if (adType == 0) return QQ_ADTYPE;
            if (rand == 0) {
                if (adType == QQ_ADTYPE)
                    return TT_ADTYPE;
                else return QQ_ADTYPE;
            } else {
                return OPPO_ADTYPE;
            }
        }
        return -1;
    }

    /**
     * Loads a TT express banner. On load error or render failure, and from a 5-second watchdog
     * when nothing has shown, it asks getBannerType(true) and loads QQ if that is the answer.
     */
    private static void loadTTBanner(final Activity activity, final ViewGroup adContainer) {
        // Reset per load so the watchdog and the one-time show logging refer to this request only.
        bannerShown = false;
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        // Written before the request so the failure path switches to QQ.
        sharedPreferences.edit().putInt("last_banner_type", TT_ADTYPE).commit();

        logAdEvent(activity, TT_ADTYPE, 2, 1);

        //创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdInstanceID.getTTBanner())
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(350, 0) //期望个性化模板广告view的size,单位dp
                .setImageAcceptedSize(640, 180)
                .build();
        initTTSdk(activity);
        //创建TTAdNative对象
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        //请求广告，对请求回调的广告作渲染处理
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                logAdEvent(activity, TT_ADTYPE, 2, 5);
                Log.d(logTag, "TT Banner load error : " + code + ", " + message);
                if (getBannerType(activity, true) == QQ_ADTYPE) {
                    loadQQBannerView(activity, adContainer);
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.size() == 0) {
                    return;
                }
                TTNativeExpressAd mTTAd = ads.get(0);
                logAdEvent(activity, TT_ADTYPE, 2, 2);
                Log.d(logTag, "TT Bannere loaded");
                // Watchdog: if 5 s after load no onAdShow has arrived and the activity is still
                // resumed, it falls back to QQ as for a failure; the failure also counts toward
                // the retry limit.
                activity.getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!bannerShown && resumed) {
                            Log.d(logTag, "TT Banner No Render Reshow ");
                            if (getBannerType(activity, true) == QQ_ADTYPE) {
                                loadQQBannerView(activity, adContainer);
                            }
                        }
                    }
                }, 5000);
                // Rotation interval of 30 s for the loaded banner.
                mTTAd.setSlideIntervalTime(30 * 1000);//设置轮播间隔 ms
                mTTAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.d(logTag, "TT Bannere click");
                        logAdEvent(activity, TT_ADTYPE, 2, 4);
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.d(logTag, "TT Bannere show");
                        // onAdShow can repeat with rotation; the flag logs only the first show and
                        // silences the watchdog.
                        if (!bannerShown) {
                            logAdEvent(activity, TT_ADTYPE, 2, 3);
                        }
                        bannerShown = true;
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        Log.e(logTag, "TT Bannere render failed" + msg + " code:" + code);
                        if (getBannerType(activity, true) == QQ_ADTYPE) {
                            loadQQBannerView(activity, adContainer);
                        }
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        Log.d(logTag, "TT Bannere onRenderSuccess");
                        // Replaces whatever was in the container, including an earlier QQ banner
                        // view.
                        adContainer.removeAllViews();
                        adContainer.addView(view);
                    }
                });

                mTTAd.render();//调用render开始渲染广告
            }
        });
    }

    /**
     * Single-method hook that UrlTask calls on the main thread with the fetched body.
     */
    public interface Callback {
        void onResponse(String response);
    }

    /**
     * Outcome of a splash request. For one request, only one of onAdFailed or onAdDismissed is
     * expected at the end, with onAdClicked possibly before it.
     */
    public interface AdCallback {
        void onAdShow();

        void onAdFailed();

        void onAdClicked();

        void onAdDismissed();
    }

    /**
     * Downloads every URL in its first argument on a background thread, one after another. Errors
     * are handled per image inside downloadPromptImg, so one failure does not stop the rest.
     */
    public static class DonwloadImgTask extends AsyncTask<ArrayList<String>, Void, String> {
        @Override
        protected String doInBackground(ArrayList<String>... arrayLists) {
            Log.d(logTag, "DownTask doInbackground");
            for (String url : arrayLists[0]) {
                downloadPromptImg(url);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
        }
    }

    public static class UrlTask extends AsyncTask<String, Void, String> {
        /**
         * Must be set before execute(); when null, the fetched body is dropped.
         */
        Callback callback = null;


        @Override
        protected String doInBackground(String... strings) {
            return fetchUrl(strings[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread after the fetch, so the callback may touch views and
            // preferences.
            if (callback != null)
                callback.onResponse(s);
        }
    }

    /**
     * Performs a blocking GET and returns the body as one string. It returns "" when the status is
     * not 200 or anything throws, so callers must treat "" as "no data".
     */
    private static String fetchUrl(String urlAddr) {
        String jsonStr = "";
        HttpURLConnection con = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(urlAddr);
            con = (HttpURLConnection) url
                    .openConnection();

            con.setConnectTimeout(60 * 1000);
            con.setReadTimeout(60 * 1000);
            con.setUseCaches(false);
            con.setRequestMethod("GET");
            con.connect();
            // Any status other than 200, including redirects, leaves the result empty.
            if (con.getResponseCode() == 200) {
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String strTmp = "";
                while ((strTmp = reader.readLine()) != null) {
                    // Lines are joined without separators, which is enough for a JSON body.
                    builder.append(strTmp);
                }
                jsonStr = builder.toString();
            }
        } catch (Exception e) {
            Log.d(logTag, "urlRequest Exception : " + e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // Both the connection and the reader are closed in finally, whether or not the read
        // succeeded.
        return jsonStr;
    }

    /**
     * Saves one promote image under the external "prompt" directory, named after the URL's last
     * path segment. It skips the download when that file already exists, so each image is fetched
     * once.
     */
    public static void downloadPromptImg(String imgurl) {
        try {
            File prompDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "prompt");
            if (!prompDir.exists()) {
                prompDir.mkdir();
            }
            // Keeps the leading "/"; java.io.File joins it under prompDir, giving the same path
            // that addPromoteView opens with the bare name.
            String imgName = imgurl.substring(imgurl.lastIndexOf("/"));
            File saveFile = new File(prompDir, imgName);
            // Existing files are never refreshed, so a changed image at the same URL is not picked
            // up.
            if (saveFile.exists()) return;
            URL url = new URL(imgurl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(6000); //设置超时间为6秒
            conn.setDoInput(true);
            conn.setUseCaches(false); //不缓存
            conn.connect();
            Bitmap bmp;
            try (InputStream inputStream = conn.getInputStream()) {
                bmp = BitmapFactory.decodeStream(inputStream);
            } finally {
                conn.disconnect();
            }

            try (FileOutputStream fos = new FileOutputStream(saveFile)) {
                // Re-encodes the decoded image as PNG; the quality value has no effect on PNG
                // output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
            Log.d(logTag, "downloadImg sucess ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the privacy notice at most once per install, since the flag is cleared before the
     * dialog is built.
     */
    public static void showPrivacyDialog(final Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        boolean firstShow = preferences.getBoolean("first_time_show_privacy", true);
        if (!firstShow) return;

        // Cleared before showing, so the notice counts as seen even if the dialog is dismissed
        // without pressing the button.
        preferences.edit().putBoolean("first_time_show_privacy", false).commit();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("隐私申明");
        builder.setMessage("我们非常注重用户隐私，遵循隐私政策和用户协议，在使用本软件时，除第三方广告及统计服务，我们不收集任何用户信息");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Do nothing but close the dialog
            }

        });

        builder.show();
    }

    /**
     * Shows a non-cancelable upgrade prompt on every resume while the server-sent newsdk_version
     * is above 1; its button opens the app's own store page through the self-update path.
     */
    private static void showNewSdkDialog(final Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        int newsdkVersion = sharedPreferences.getInt("newsdk_version", 0);
        if (newsdkVersion <= 1) return;

        AlertDialog dialog = new AlertDialog.Builder(activity).setCancelable(false)
                .setMessage("检测到您的版本过低，可以升级体验最新稳定版本")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openMarket(activity, activity.getPackageName(), true);
                        dialogInterface.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Chooses the splash network. Unlike the banner and interstitial choosers it uses a flag
     * instead of a counter: the first failure switches network and the second returns -1. With
     * altAdEnabled false and nothing configured, the result is TT.
     */
    private static int getSplashType(Activity activity, boolean hasFail) {
        // Second failure in one splash request: returning -1 makes the caller report onAdFailed.
        if (hasFail && splashLoading) return -1;
        // A fresh request clears the flag and the first failure sets it, so the fallback happens
        // once per showSplashAd call.
        splashLoading = hasFail;
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        int lastType = sharedPreferences.getInt("last_splash_type", 0);
        int mode = sharedPreferences.getInt(ADMODE_SPLASH, AD_MODE_ONLY);
        int adType = sharedPreferences.getInt(ADTYPE_SPLASH, 0);
        int rand = sharedPreferences.getInt(ADTYPE_SPLASH_1, 0);
        // A server value of 0 is never used as a network; it becomes type 2 with altAdEnabled and
        // TT otherwise.
        if (altAdEnabled && adType == 0) adType = OPPO_ADTYPE;
        else if (adType == 0) {//防止服务器 0
            adType = TT_ADTYPE;
        }
        if ((mode == AD_MODE_SWITCH || hasFail) && adType == lastType) {
            if (lastType == QQ_ADTYPE)
                if (altAdEnabled && rand == 0) adType = OPPO_ADTYPE;
                else if (rand == 0) adType = TT_ADTYPE;
                else adType = rand;
            else if (lastType == TT_ADTYPE) {
                if (altAdEnabled && rand == 0) adType = OPPO_ADTYPE;
                else if (rand == 0) adType = QQ_ADTYPE;
                else adType = rand;
            } else if (rand == 0) adType = TT_ADTYPE;
            else adType = rand;
        }

        return adType;
    }

    /**
     * Loads and shows a QQ splash in the container using the stored or built-in key and id. A
     * no-ad result either falls back to TT or reports failure, following getSplashType.
     */
    private static void loadQQSplashAd(Activity activity, ViewGroup container,
                                       final AdCallback callback) {

        Log.d(logTag, "addQQSplashAd");

        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        // Recorded first so a failure switches to TT instead of retrying QQ.
        sharedPreferences.edit().putInt("last_splash_type", QQ_ADTYPE).commit();
        String qq_appkey = sharedPreferences.getString("qq_app2_key", "");
        String qq_id = sharedPreferences.getString("qq_splash2_id", "");

        // 初始化开屏Ad
        if (qq_id.isEmpty() || qq_appkey.isEmpty()) {
            // Either empty value replaces both key and id with the built-in pair, so they always
            // come from the same source.
            qq_appkey = AdInstanceID.getQQKey();
            qq_id = AdInstanceID.getQQSplash();
            Log.d(logTag, "addQQSplashAd key not set");
        }
        // 拉取并显示开屏广告
        new SplashAD(activity, container, qq_appkey, qq_id, new SplashADListener() {
            @Override
            public void onADDismissed() {
                Log.i(logTag, "qq SplashADDismissed");
                callback.onAdDismissed();
            }

            @Override
            public void onNoAD(AdError adError) {
                Log.i(logTag, "qq LoadSplashADFail, eCode=" + adError.getErrorMsg());

                // A -1 ends the request through onAdFailed. Any other value loads TT, whatever
                // number was chosen.
                if (getSplashType(activity, true) == -1) {
                    callback.onAdFailed();
                } else {
                    loadTTSplash(activity, container, callback);
                }
            }

            @Override
            public void onADPresent() {
                Log.i(logTag, "qq SplashADPresent");
            }

            @Override
            public void onADClicked() {
                Log.i(logTag, "qq SplashADClicked");
                callback.onAdClicked();
            }

            @Override
            public void onADTick(long l) {
                Log.i(logTag, "SplashADTick " + l + "ms");
            }

            @Override
            public void onADExposure() {
            }
        }, 0).fetchAndShowIn(container);
    }

    /**
     * Requests a TT splash with a 5000 ms fetch timeout. A load error falls back to QQ through
     * getSplashType, while a timeout or a missing splash view reports failure directly.
     */
    private static void loadTTSplash(Activity activity, final ViewGroup container,
                                     final AdCallback callback) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        // Recorded first so a load error switches to QQ.
        sharedPreferences.edit().putInt("last_splash_type", TT_ADTYPE).commit();

        logAdEvent(activity, TT_ADTYPE, 1, 1);
        initTTSdk(activity);
        //创建TTAdNative对象
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        //创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdInstanceID.getTTSplash())
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();
        //请求广告，调用开屏广告异步请求接口，对请求回调的广告作渲染处理
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d(logTag, message + code);
                logAdEvent(activity, TT_ADTYPE, 1, 5);
                if (getSplashType(activity, true) == -1) {
                    callback.onAdFailed();
                } else {
                    loadQQSplashAd(activity, container, callback);
                }
            }

            @Override
            public void onTimeout() {
                // A timeout ends the request without trying the other network.
                callback.onAdFailed();
                logAdEvent(activity, TT_ADTYPE, 1, 7);
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                Log.d(logTag, "TT 开屏广告请求成功");
                if (ad == null) {
                    return;
                }
                logAdEvent(activity, TT_ADTYPE, 1, 2);
                //获取SplashView
                View view = ad.getSplashView();
                // When the SDK gives no view the request fails here, yet the interaction listener
                // is still attached below.
                if (view != null) {
                    container.removeAllViews();
                    //把SplashView 添加到ViewGroup中
                    container.addView(view);
                } else {
                    callback.onAdFailed();
                    logAdEvent(activity, TT_ADTYPE, 1, 6);
                }

                //设置SplashView的交互监听器
                final boolean clickCallback = (ad.getInteractionType() == 4);
                // onAdClicked reaches the caller only for the interaction type checked above; skip
                // and countdown end both report onAdDismissed.
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.d(logTag, "TT onAdClicked");
                        logAdEvent(activity, TT_ADTYPE, 1, 4);
                        if (clickCallback)
                            callback.onAdClicked();
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.d(logTag, "TT onAdShow");
                        logAdEvent(activity, TT_ADTYPE, 1, 3);
                    }

                    @Override
                    public void onAdSkip() {
                        Log.d(logTag, "TT onAdSkip");
                        callback.onAdDismissed();
                    }

                    @Override
                    public void onAdTimeOver() {
                        Log.d(logTag, "TT onAdTimeOver");
                        callback.onAdDismissed();
                    }
                });
            }
        }, 5000);
    }

    /**
     * Schedules, rather than shows, the next interstitial after the stored delay (default 180000
     * ms). Clearing what=0 first means repeated calls restart the timer instead of stacking ads.
     */
    public static void showIntAd(Activity activity) {
        closeHandler.removeMessages(0);
        Message msg = closeHandler.obtainMessage(0, activity);
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        // Server value in milliseconds; 0 would fire on the next pass of the main looper.
        int closeDelay = preferences.getInt(INT_CLOSE_DELAY, INT_CLOSE_DELAY_SEC);
        closeHandler.sendMessageDelayed(msg, closeDelay);
    }

    /**
     * Timer target: returns when ads are switched off, otherwise starts a fresh interstitial chain
     * (the retry counter resets) on TT for type 3 or QQ for any other type.
     */
    public static void doShowIntAd(Activity activity) {
        if (!okToShowAd(activity)) return;
        Log.d(logTag, "Show int ad");
        int adTyp = getIntType(activity, false);
        if (adTyp == TT_ADTYPE) {
            loadTTInterstitial(activity);
        } else if (adTyp >= 0) {
            showQQInterstitial(activity);
        }
    }

    /**
     * Returns true when the stored "ad_switch" is positive. Once the current time passes the fixed
     * moment parsed below, a stored 0 is permanently rewritten to 1, so from then on only a
     * negative server value keeps ads off.
     */
    public static boolean okToShowAd(Context context) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date showAD = null;
        try {
            // A parse failure leaves showAD null, and then the stored switch is used unchanged.
            showAD = formatter.parse("2020-01-19 16:31:11");
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        int switchValue = sharedPreferences.getInt("ad_switch", 0);

        Date now = new Date();
        // Example: stored 0 after that moment becomes 1 and returns true; stored -1 stays -1 and
        // returns false; stored 0 before it returns false.
        if (showAD != null && showAD.before(now) && switchValue == 0) {
            sharedPreferences.edit().putInt("ad_switch", 1).commit();
            switchValue = 1;
        }
        return switchValue > 0;
    }

    /**
     * Rechecks the switch because it is also reached from TT failure callbacks, then builds a new
     * QQ interstitial that QQInterstitialADListener shows on receipt.
     */
    private static void showQQInterstitial(final Activity activity) {
        if (!okToShowAd(activity)) return;

        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        // Recorded before loading so a no-ad result switches to TT.
        sharedPreferences.edit().putInt("last_int_type", QQ_ADTYPE).commit();
        String qq_appkey = sharedPreferences.getString("qq_app2_key", "");
        String qq_id = sharedPreferences.getString("qq_int2_id", "");

        // 初始化并投放插屏广告
        if (qq_id.isEmpty() || qq_appkey.isEmpty()) {
            qq_appkey = AdInstanceID.getQQKey();
            qq_id = AdInstanceID.getQQInt();
            Log.d(logTag, "addQQInthAd key not set");
        }

        Log.d(logTag, "do show QQ int key not set");
        QQInterstitialADListener listener = new QQInterstitialADListener();
        listener.setActivity(activity);
        // Replaces the shared static instance; the listener always acts on the most recent one.
        interstitialAd = new UnifiedInterstitialAD(activity, qq_appkey, qq_id, listener);
        interstitialAd.loadAD();
    }

    /**
     * Loads a TT express interstitial and shows it once rendered. A load error, or no show within
     * 5 s while resumed, falls back to QQ through getIntType. Dismissal schedules the next
     * interstitial.
     */
    private static void loadTTInterstitial(final Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("last_int_type", TT_ADTYPE).commit();

        logAdEvent(activity, TT_ADTYPE, 3, 1);
        // Reset per request so the watchdog judges only this ad.
        interstitialShown = false;
        initTTSdk(activity);
        //创建TTAdNative对象
        final TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);

        //创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdInstanceID.getTTInt()) //广告位id
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(320, 0) //期望模板广告view的size,单位dp
                .setImageAcceptedSize(640, 320)
                .build();

        //请求广告，调用插屏广告异步请求接口
        mTTAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d(logTag, "TT Int load error : " + code + ", " + message);
                logAdEvent(activity, TT_ADTYPE, 3, 5);

                if (getIntType(activity, true) == QQ_ADTYPE) {
                    showQQInterstitial(activity);
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.size() == 0) {
                    return;
                }
                logAdEvent(activity, TT_ADTYPE, 3, 2);
                Log.d(logTag, "TT Int loaded");
                final TTNativeExpressAd ad = ads.get(0);
                // Also covers render failure, which has no fallback of its own: nothing shows, so
                // the watchdog asks getIntType(true) and may load QQ.
                activity.getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!interstitialShown && resumed) {
                            Log.d(logTag, "TT Int No Render Reshow ");
                            if (getIntType(activity, true) == QQ_ADTYPE) {
                                showQQInterstitial(activity);
                            }
                        }
                    }
                }, 5000);
                ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        // Destroys the ad on click. Only onAdDismiss schedules the next
                        // interstitial, so the timer restarts only if the SDK reports a dismissal.
                        ad.destroy();
                        logAdEvent(activity, TT_ADTYPE, 3, 4);
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.d(logTag, "TT Int show");
                        logAdEvent(activity, TT_ADTYPE, 3, 3);
                        if (!interstitialShown) {
                            interstitialShown = true;
                        }
                    }

                    @Override
                    public void onAdDismiss() {
                        Log.d(logTag, "TT Int dismiss");
                        // Keeps the cycle going: the next interstitial is scheduled one delay
                        // after this one closes.
                        AdInstanceImpl.showIntAd(activity);
                        AdInstanceImpl.hideSystemUi(activity);
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        Log.d(logTag, "TT Int render error : " + code + ", " + msg);

                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        Log.d(logTag, "TT Int render success ");
                        // Shown only after a successful render, from the render callback.
                        ad.showInteractionExpressAd(activity);
                    }
                });
                //调用render开始渲染广告
                ad.render();
                Log.d(logTag, "TT Int to render");
            }
        });
    }

    /**
     * Returns a per-install token kept in the static cache and in preferences under "randomStr". A
     * new 10-character token is made only when neither holds one.
     */
    private static String getRandomToken(Activity activity) {
        if (randomToken != null) return randomToken;
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        randomToken = sharedPreferences.getString("randomStr", "");
        if (randomToken.isEmpty()) {
            Random random = new Random();
            //定义返回值，10位的字符串
            StringBuffer buffer = new StringBuffer();
            //定义随机字符库
            String str = "zxcvbnmlkjhgfdsaqwertyuiopQWERTYUIOPASDFGHJKLZXCVBNM1234567890";
            for (int i = 0; i < 10; i++) {
                // nextInt(62) covers every index of the 62-character alphabet, so each character
                // is equally likely.
                char ch = str.charAt(random.nextInt(62));
                buffer.append(ch);
            }
            randomToken = buffer.toString();
            sharedPreferences.edit().putString("randomStr", randomToken).commit();
        }
        return randomToken;
    }

    /**
     * Interstitial counterpart of getBannerType, with the same rules and its own counter and keys.
     * The second failure returns -1, which ends the chain because the callers only act on 1 or 3.
     */
    private static int getIntType(Activity activity, boolean hasFail) {
        if (hasFail) intRetryCount++;
        else intRetryCount = 0;
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        int lastType = sharedPreferences.getInt("last_int_type", 0);
        int mode = sharedPreferences.getInt(ADMODE_INT, AD_MODE_ONLY);
        int adType = sharedPreferences.getInt(ADTYPE_INT, 0);
        int rand = sharedPreferences.getInt(ADTYPE_INT_1, 0);
        int intType = adType;
        if (intType == 0) intType = TT_ADTYPE;
        if ((mode == AD_MODE_SWITCH || hasFail) && intType == lastType) {
            if (lastType == QQ_ADTYPE) {
                if (altAdEnabled && rand == 0) intType = OPPO_ADTYPE;
                else if (rand == 0) intType = TT_ADTYPE;
                else intType = rand;
            } else if (lastType == TT_ADTYPE)
                if (altAdEnabled && rand == 0) intType = OPPO_ADTYPE;
                else if (rand == 0) intType = QQ_ADTYPE;
                else intType = rand;
            else {
                if (rand == 0) intType = QQ_ADTYPE;
                else intType = rand;
            }
        }
        Log.d(logTag, "getBannerType : " + intType);
        int result;
        // Example: TT fails, count 1 and lastType 3 give 1 and QQ loads; QQ then fails, count 2,
        // and with altAdEnabled false the result is -1.
        if (!hasFail || intRetryCount <= 1) {
            result = intType;
        } else if (altAdEnabled && intRetryCount == 2) {
            if (adType == 0) result = QQ_ADTYPE;
            else if (rand == 0) {
                if (adType == QQ_ADTYPE) result = TT_ADTYPE;
                else result = QQ_ADTYPE;
            } else {
                result = OPPO_ADTYPE;
            }
        } else {
            result = -1;
        }
        Log.d(logTag, "getBannerType FINAL : " + result);
        return result;
    }

    private static void logAdEvent(Activity activity, int adType, int stype, int event) {
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode. It is re-applied on resume
     * and after each interstitial closes, the points where this code regains the screen.
     */
    private static void hideSystemUi(Activity activity) {

        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }
}
