/*
 * Runs a website inside a full-screen WebView and adds native features around it. onCreate reads
 * the site URL, configures the WebView and cookies, and registers the page clients, download
 * handling, a network-recovery callback and back navigation. It then loads either a deep link on
 * the same host or the home page. Site-host and payment-host links stay inside the WebView, and
 * other links go to other apps. A JSON config is fetched on one background thread, first after ad
 * SDK start-up and again on some page loads; it drives ads, the status-bar colour and push setup,
 * and its results are posted back to the main thread. The page reaches native code through the
 * "AroApp" bridge, and main-frame load errors show an offline view with timed retries.
 */
package com.fensavan.connect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Background tasks only read siteUrl and post their results to main; bridge methods also hop to
 * main with main.post, except canSpeak, which reads tts and ttsFailed on the calling thread.
 */
public class MainActivity extends AppCompatActivity {

    // Read from R.string.site_url in onCreate.
    private String siteUrl;
    /**
     * Host part of siteUrl, compared by exact string equality for deep links, internal navigation
     * and web permission origins; if it is null, all of those checks fail.
     */
    private String siteHost;

    private WebView webView;
    private ProgressBar progress;
    private TextView offline;
    /**
     * Pending WebView file-chooser callback; it must be answered exactly once, so it is cleared
     * after delivery and any older one is answered with null before being replaced.
     */
    private ValueCallback<Uri[]> filePathCallback;

    // ---------- Rewarded ad (prize spin) ----------
    // Empty by default; the unit id comes from /api/app_config.php at runtime.
    private String rewardedId = "";
    /**
     * Zero means "not paused"; onResume compares against it and then resets it.
     */
    private long pausedAt = 0;          // re-check session after long background (web wallet crediting)
    /**
     * Counts every onPageFinished, failed loads included; it sets the config-refresh and
     * interstitial cadence.
     */
    private int pageLoads = 0;
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Consecutive main-frame failures; reset only when a page finishes without error, and used for
     * both the retry delay and the retry target.
     */
    private int retries = 0;
    /**
     * Needed because onPageFinished also runs after a failed load; this flag stops that call from
     * hiding the offline message.
     */
    private boolean loadFailed = false;
    private String failedUrl = null;
    private android.net.ConnectivityManager.NetworkCallback netCallback = null;
    /**
     * One shared Runnable instance, so removeCallbacks can cancel whichever timed retry is
     * pending.
     */
    private final Runnable autoRetry = this::retryLoad;

    // Micro-ads: config fetched from your own site so you can change ad units /
    // switch ads off from your admin panel without rebuilding.
    private AdView bannerView;
    private InterstitialAd interstitial;
    private FrameLayout adContainer;
    /**
     * Replaced by the remote config, which clamps it to at least 3.
     */
    private int interstitialEvery = 10;   // show an interstitial every N page loads
    private boolean adsEnabled = false;
    private String bannerId = "";
    private String interstitialId = "";

    /**
     * A single thread, so config fetches and token uploads run one at a time in submission order;
     * callers check isShutdown before submitting after onDestroy.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private final ActivityResultLauncher<Intent> fileLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (filePathCallback == null) return;
            Uri[] results = null;
            Intent data = result.getData();
            // A multi-select pick arrives as ClipData, and every item is passed on.
            if (result.getResultCode() == Activity.RESULT_OK && data != null && data.getClipData() != null
                    && data.getClipData().getItemCount() > 0) {
                int n = data.getClipData().getItemCount();
                results = new Uri[n];
                for (int i = 0; i < n; i++) results[i] = data.getClipData().getItemAt(i).getUri();
            } else {
                // Single picks and cancelled choosers go through the platform parser.
                results = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), data);
            }
            filePathCallback.onReceiveValue(results);
            // Cleared so the callback is never answered twice and the next onShowFileChooser does
            // not cancel it.
            filePathCallback = null;
        });

    // Runtime permission — microphone/camera are requested only when the page asks for them.
    private PermissionRequest pendingWebPermission;
    /**
     * The granted map is ignored; grantPending re-checks each permission itself, so a denial and a
     * grant are handled the same way.
     */
    private final ActivityResultLauncher<String[]> permLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> grantPending());

    // Native text-to-speech.
    private TextToSpeech tts;
    private boolean ttsReady = false;
    private String ttsPending = null;
    private static final int POST_NOTIFICATIONS_REQ = 77;
    private boolean ttsFailed = false;
    private int lastBadge = -1;
    private boolean pushStarted = false;

    /**
     * Maps WebView resource ids to Android runtime permissions; other resources add nothing, and a
     * repeated resource adds its permission twice.
     */
    private List<String> androidPermsFor(String[] webResources) {
        List<String> perms = new ArrayList<>();
        for (String r : webResources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) perms.add(Manifest.permission.RECORD_AUDIO);
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) perms.add(Manifest.permission.CAMERA);
        }
        return perms;
    }

    /**
     * Grants only the resources whose Android permission is now held. For example, an audio+video
     * request with only RECORD_AUDIO granted gets grant([audio]), and one with neither gets
     * deny(). Resources other than audio and video are never granted. The field is cleared so each
     * request is answered once.
     */
    private void grantPending() {
        if (pendingWebPermission == null) return;
        List<String> granted = new ArrayList<>();
        for (String r : pendingWebPermission.getResources()) {
            String perm = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) ? Manifest.permission.RECORD_AUDIO
                        : PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) ? Manifest.permission.CAMERA : null;
            if (perm != null && ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
                granted.add(r);
            }
        }
        if (granted.isEmpty()) pendingWebPermission.deny();
        else pendingWebPermission.grant(granted.toArray(new String[0]));
        pendingWebPermission = null;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Strips trailing slashes so appended paths such as "/index.php" never produce a double
        // slash; a value ending in "//" loses both.
        siteUrl = getString(R.string.site_url).replaceAll("/+$", "");
        siteHost = Uri.parse(siteUrl).getHost();

        webView = findViewById(R.id.webview);
        progress = findViewById(R.id.progress);
        offline = findViewById(R.id.offline);
        adContainer = findViewById(R.id.ad_container);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Pages cannot read local files through file URLs.
        s.setAllowFileAccess(false);
        s.setMediaPlaybackRequiresUserGesture(false);   // auto-advance promotional videos
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Appends an app marker and BuildConfigHolder.VERSION to the stock user agent for every
        // request this WebView makes.
        s.setUserAgentString(s.getUserAgentString() + " AroConnectApp/" + BuildConfigHolder.VERSION);

        // Store tracking: the install source (Google Play vs direct APK) is read
        // natively and seeded into a site cookie.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);
        try {
            String installer;
            // API 30 and above use getInstallSourceInfo and older releases use the deprecated
            // call; any exception skips the cookie entirely.
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                installer = getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName();
            } else {
                @SuppressWarnings("deprecation")
                String inst = getPackageManager().getInstallerPackageName(getPackageName());
                installer = inst;
            }
            // A null installer, or any value other than this one package, gives "direct".
            String storeVal = "com.android.vending".equals(installer) ? "play" : "direct";
            // Max-Age 31536000 seconds is 365 days.
            cm.setCookie(siteUrl, "ac_store=" + storeVal + "; path=/; Max-Age=31536000");
        } catch (Exception ignored) {}

        // Opened from a call notification: show the Activity over the lock screen.
        showOverLockForCall(getIntent());

        // Clients and the bridge are attached before the first loadUrl at the end of onCreate, so
        // the first page is already handled by them.
        webView.setWebViewClient(new AppWebViewClient());
        // Exposed to every page this WebView loads, the payment hosts included, as window.AroApp.
        webView.addJavascriptInterface(new AppBridge(), "AroApp");
        webView.setWebChromeClient(new AppChromeClient());

        // Hand downloads to the system download manager; fall back to opening the link.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, length) -> {
            // Copies the page's cookie and user agent onto the download request so session-bound
            // files still download. Files go under a subfolder of Pictures. If building or
            // enqueueing the request throws, the URL is handed to an external viewer instead.
            try {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) req.addRequestHeader("Cookie", cookie);
                req.addRequestHeader("User-Agent", userAgent);
                String fname = URLUtil.guessFileName(url, contentDisposition, mimetype);
                req.setTitle(fname);
                req.setMimeType(mimetype);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "Okeigbo/" + fname);
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm != null) dm.enqueue(req);
                Toast.makeText(this, "Saving to your phone…", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {}
            }
        });

        // A tap on the offline message starts a manual retry.
        offline.setOnClickListener(v -> retryLoad());
        // When the network comes back, retry instantly instead of waiting for the timer.
        try {
            android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                netCallback = new android.net.ConnectivityManager.NetworkCallback() {
                    @Override public void onAvailable(android.net.Network network) {
                        // onAvailable arrives on a connectivity thread, so the visibility check
                        // and reload are posted to the main looper before views are touched.
                        retryHandler.post(() -> {
                            if (offline.getVisibility() == View.VISIBLE) retryLoad();
                        });
                    }
                };
                // Unregistered in onDestroy with the same callback instance.
                connectivity.registerDefaultNetworkCallback(netCallback);
            }
        } catch (Exception ignored) {}

        // Hardware back navigates the web view history.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Disabling this callback before re-dispatching lets the default back action
                    // run instead of looping back into this handler.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        // Initialize the Mobile Ads SDK, then fetch the remote ad config.
        MobileAds.initialize(this, status -> loadAdConfig());

        // Clear the WebView cache once per app version so stale cached copies
        // are not served after an update.
        try {
            // "cache_cleared_for" holds the last version cleared; the "" default means a fresh
            // install also clears once.
            SharedPreferences ap = getSharedPreferences("ac_app", MODE_PRIVATE);
            if (!BuildConfigHolder.VERSION.equals(ap.getString("cache_cleared_for", ""))) {
                webView.clearCache(true);
                ap.edit().putString("cache_cleared_for", BuildConfigHolder.VERSION).apply();
            }
        } catch (Exception ignored) {}

        // On recreation the saved WebView history is restored instead of loading a start page.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            Uri data = getIntent().getData();
            String target;
            // A deep link is used only when its host exactly equals siteHost; any other host,
            // subdomains included, falls back to the home page.
            if (data != null && siteHost != null && siteHost.equals(data.getHost())) {
                target = data.toString();
            } else {
                target = siteUrl + "/index.php";
            }
            webView.loadUrl(target);
        }
    }

    /** When opened from a notification carrying "cancel_nid", cancel it and
     *  show over the lock screen with the screen turned on. */
    private void showOverLockForCall(Intent intent) {
        // A null intent is ignored.
        if (intent == null) return;
        // 0 is the default when the extra is absent, so notification id 0 is never cancelled here.
        int nid = intent.getIntExtra("cancel_nid", 0);
        if (nid != 0) {
            try { NotificationManagerCompat.from(this).cancel(nid); } catch (Exception ignored) {}
            // API 27 and above use the activity methods; older releases use the window flags
            // instead.
            if (android.os.Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            } else {
                getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                  | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }
    }

    /**
     * Runs when an existing instance is reopened; the badge notification's SINGLE_TOP intent
     * arrives here without data, so no page loads.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent.
        setIntent(intent);
        showOverLockForCall(intent);
        Uri data = intent.getData();
        // Same exact-host rule as onCreate; other links leave the current page untouched.
        if (data != null && siteHost != null && siteHost.equals(data.getHost()) && webView != null) {
            webView.loadUrl(data.toString());
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate.
        webView.saveState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        // After a long background, force a fresh page load so the session/wallet re-syncs.
        // Exception: never reload over an in-progress game play or call.
        if (pausedAt > 0 && System.currentTimeMillis() - pausedAt > 30 * 60 * 1000) {
            // Reached only when the app was paused for more than 1,800,000 ms (30 × 60 × 1000).
            // "Busy" is a plain substring test on the current URL.
            String cur = webView.getUrl();
            boolean busy = cur != null && (cur.contains("game_play") || cur.contains("call.php"));
            if (!busy) webView.loadUrl(siteUrl + "/index.php");
        }
        // Reset so a later resume without a pause cannot trigger the reload again.
        pausedAt = 0;
        if (bannerView != null) bannerView.resume();
    }

    @Override
    protected void onPause() {
        pausedAt = System.currentTimeMillis();
        if (bannerView != null) bannerView.pause();
        webView.onPause();
        // Flush cookies so the session persists.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending timed retry before teardown.
        retryHandler.removeCallbacks(autoRetry);
        try {
            android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connectivity != null && netCallback != null) connectivity.unregisterNetworkCallback(netCallback);
        } catch (Exception ignored) {}
        if (bannerView != null) bannerView.destroy();
        if (tts != null) try { tts.shutdown(); } catch (Exception ignored) {}
        // shutdown() lets queued tasks finish but rejects new ones, which is why loadAdConfig and
        // the token listener check isShutdown first.
        background.shutdown();
        super.onDestroy();
    }

    /**
     * Internal means the host exactly equals siteHost, or is one of the listed payment domains or
     * any subdomain of them; subdomains of siteHost count as external.
     */
    private boolean isInternal(Uri uri) {
        String host = uri.getHost();
        if (host == null) return false;
        if (host.equals(siteHost)) return true;
        // Keep payment checkouts inside the app WebView.
        if (isDomainOrSubdomain(host, "paystack.com") || isDomainOrSubdomain(host, "paystack.co")
                || isDomainOrSubdomain(host, "flutterwave.com")) return true;
        return false;
    }

    /**
     * Case-insensitive, and the leading dot must be present: "a.example.com" matches "example.com"
     * but "badexample.com" does not.
     */
    private static boolean isDomainOrSubdomain(String host, String domain) {
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals(domain) || h.endsWith("." + domain);
    }

    /** Fetch ad settings from the site. */
    private void loadAdConfig() {
        // A callback that arrives after onDestroy finds the executor shut down and fetches nothing.
        if (background.isShutdown()) return;
        // Read the session cookie on the main thread (CookieManager), then fetch off-thread.
        String cookie = CookieManager.getInstance().getCookie(siteUrl);
        // GET with the session cookie. A missing key falls back to its default. Any exception
        // (timeout, HTTP error status from getInputStream, invalid JSON) skips every update and
        // keeps the current settings.
        background.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(siteUrl + "/api/app_config.php").openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (cookie != null) conn.setRequestProperty("Cookie", cookie);
                StringBuilder sb = new StringBuilder();
                // Lines are joined without separators, which does not change the JSON.
                try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line; while ((line = r.readLine()) != null) sb.append(line);
                }
                JSONObject j = new JSONObject(sb.toString());
                final boolean enabled = j.optBoolean("ads_enabled", false);
                final String bannerId = j.optString("banner_id", "");
                final String interId = j.optString("interstitial_id", "");
                // Clamped: 0 or 1 become 3, and a missing value gives 10.
                final int every = Math.max(3, j.optInt("interstitial_every", 10));
                final String rewardId = j.optString("rewarded_id", "");
                final String tc = j.optString("theme_color", "");
                final boolean hl = j.optBoolean("header_light", false);
                // Firebase settings for push, supplied by the site.
                final String fpid = j.optString("fcm_project_id", "");
                final String fapp = j.optString("fcm_app_id", "");
                final String fkey = j.optString("fcm_api_key", "");
                final String fsnd = j.optString("fcm_sender_id", "");
                // The four values are stored in "app" preferences only when all of them are
                // non-empty; a partial set is ignored.
                if (!fpid.isEmpty() && !fapp.isEmpty() && !fkey.isEmpty() && !fsnd.isEmpty()) {
                    getSharedPreferences("app", MODE_PRIVATE).edit()
                        .putString("fcm_project_id", fpid).putString("fcm_app_id", fapp)
                        .putString("fcm_api_key", fkey).putString("fcm_sender_id", fsnd).apply();
                    // If the user is already logged in, initialize push now.
                    if (j.optBoolean("logged_in", false)) main.post(() -> { pushStarted = true; setupPush(); });
                }
                // Theme, ads and the rewarded unit id are applied on the main thread, because they
                // touch views and fields used there.
                main.post(() -> {
                    rewardedId = rewardId;
                    applyThemeColor(tc, hl);
                    applyAdConfig(enabled, bannerId, interId, every);
                });
            } catch (Exception ignored) {
                // Network/parse issue — keep the current settings; app keeps working.
            }
        });
    }

    /**
     * The bannerId parameter shadows the field; this.bannerId is the unit currently shown.
     */
    private void applyAdConfig(boolean enabled, String bannerId, String interId, int every) {
        adsEnabled = enabled;
        interstitialEvery = every;

        // Banner: (re)build only if the unit changed.
        if (enabled && !bannerId.isEmpty()) {
            // Rebuilds when there is no banner yet or the unit id changed; the same id keeps the
            // existing banner without reloading it.
            if (bannerView == null || !bannerId.equals(this.bannerId)) {
                // removeBanner resets this.bannerId to "", so it must run before the new id is
                // assigned.
                removeBanner();
                this.bannerId = bannerId;
                bannerView = new AdView(this);
                bannerView.setAdUnitId(bannerId);
                bannerView.setAdSize(bannerSize());
                adContainer.addView(bannerView);
                adContainer.setVisibility(View.VISIBLE);
                bannerView.loadAd(new AdRequest.Builder().build());
            }
        } else {
            removeBanner();
        }

        // Interstitial: preload when enabled.
        if (enabled && !interId.isEmpty()) {
            // Reloads on an id change or when nothing is preloaded, for example after a failed
            // load.
            if (!interId.equals(interstitialId) || interstitial == null) {
                interstitialId = interId;
                loadInterstitial();
            }
        } else {
            // Switching ads off drops any preloaded interstitial.
            interstitial = null;
            interstitialId = "";
        }
    }

    private void removeBanner() {
        if (bannerView != null) { bannerView.destroy(); bannerView = null; }
        bannerId = "";
        adContainer.removeAllViews();
        adContainer.setVisibility(View.GONE);
    }

    private AdSize bannerSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The width in dp is pixels divided by density: 1080 px at density 3.0 gives 360 dp.
        int width = (int) (dm.widthPixels / dm.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, width);
    }

    /**
     * Loading is asynchronous; interstitial stays null until onAdLoaded, so maybeShowInterstitial
     * skips until then.
     */
    private void loadInterstitial() {
        if (interstitialId.isEmpty()) return;
        InterstitialAd.load(this, interstitialId, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
            @Override public void onAdLoaded(@NonNull InterstitialAd ad) { interstitial = ad; }
            @Override public void onAdFailedToLoad(@NonNull LoadAdError error) { interstitial = null; }
        });
    }

    /** Color the Android status bar to match the site's theme/header. */
    private void applyThemeColor(String hex, boolean light) {
        try {
            // light forces white and ignores hex. Otherwise parseColor throws on an empty or
            // malformed value, the catch swallows it, and the bar keeps its current colour.
            int color = light ? Color.WHITE : Color.parseColor(hex);
            getWindow().setStatusBarColor(color);
            View decor = getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            // The light-status-bar flag asks for dark icons so they stay visible on white.
            if (light) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else       flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        } catch (Exception ignored) {}
    }

    // --- Native text-to-speech ---------------------------------------------------------
    // The app speaks text itself with the system engine instead of the WebView's speechSynthesis.
    private void initTts() {
        // tts is non-null while starting or ready, so repeated calls during start-up return here;
        // the pending text is spoken once start-up completes.
        if (tts != null) return;
        tts = new TextToSpeech(getApplicationContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                // Tries en-NG, then UK English, then US English; the US result is not checked.
                int r = tts.setLanguage(new Locale("en", "NG"));
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    r = tts.setLanguage(Locale.UK);
                }
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(Locale.US);
                }
                tts.setSpeechRate(1.05f);
                tts.setPitch(1.1f);
                tts.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_GAME)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build());
                ttsReady = true;
                ttsFailed = false;
                if (ttsPending != null) {
                    // QUEUE_FLUSH drops anything still speaking. Only the latest pending text
                    // survives, because sayAloud overwrites ttsPending.
                    tts.speak(ttsPending, TextToSpeech.QUEUE_FLUSH, null, "ac");
                    ttsPending = null;
                }
            } else {
                // Nulling tts lets a later call start a new engine; until one succeeds, ttsFailed
                // makes canSpeak report false.
                ttsFailed = true;
                tts = null;
            }
        });
    }

    /**
     * Empty text is ignored. Before the engine is ready, only the latest text is kept and start-up
     * is triggered.
     */
    private void sayAloud(String text) {
        if (text.isEmpty()) return;
        if (ttsReady && tts != null) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ac");
        else { ttsPending = text; initTts(); }
    }

    // --- Push notifications (own Firebase + native token registration) -----------------
    // After FCM gives us a token, we register it with /api/push_token.php using our own
    // session cookie.
    private void setupPush() {
        try {
            // Returning false ends setup. pushStarted is already true, so only a later config
            // response reporting logged_in calls setupPush again.
            if (!App.initFirebase(this)) return;   // no codes entered yet -> no push
            if (android.os.Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // The token request below does not wait for the user's answer to this permission
                // dialog.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 78);
            }
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                // The listener runs on the main thread, where the cookie is read; the POST then
                // runs on the background executor.
                if (token == null || token.isEmpty() || background.isShutdown()) return;
                final String cookie = CookieManager.getInstance().getCookie(siteUrl);
                background.execute(() -> {
                    try {
                        HttpURLConnection c = (HttpURLConnection) new URL(siteUrl + "/api/push_token.php").openConnection();
                        c.setRequestMethod("POST");
                        c.setDoOutput(true);
                        c.setConnectTimeout(10000);
                        c.setReadTimeout(10000);
                        if (cookie != null) c.setRequestProperty("Cookie", cookie);
                        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        // Form-encoded body holding only the token.
                        String body = "token=" + java.net.URLEncoder.encode(token, "UTF-8");
                        c.getOutputStream().write(body.getBytes("UTF-8"));
                        // Reading the status code makes the request actually complete; the
                        // response itself is ignored.
                        c.getResponseCode();
                        c.disconnect();
                    } catch (Exception ignored) {}
                });
            });
        } catch (Exception ignored) {}
    }

    // --- Unread counter -> launcher badge ------------------------------------------------
    // Android launchers badge apps from their NOTIFICATIONS, not their icon. So we post a
    // small silent notification carrying the unread count; cancelled when the count is zero.
    private void updateBadge(int n) {
        // Skips repeated counts; the initial -1 lets the first call, even with 0, go through.
        if (n == lastBadge) return;
        lastBadge = n;
        try {
            NotificationManagerCompat nm = NotificationManagerCompat.from(this);
            // The cancel and the notify use the same id 4242, so there is at most one badge
            // notification and it is updated in place.
            if (n <= 0) { nm.cancel(4242); return; }
            if (android.os.Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATIONS_REQ);
                // Forgotten, so the same count is applied once the permission is granted.
                lastBadge = -1;
                return;
            }
            // Re-creating the same channel id on each call is allowed and keeps a single channel.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = new NotificationChannel("unread", "Unread messages", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(true);
                ch.setSound(null, null);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
            }
            // SINGLE_TOP delivers a tap to the running instance through onNewIntent.
            Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notif = new NotificationCompat.Builder(this, "unread")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(n == 1 ? "You have 1 unread update" : ("You have " + n + " unread updates"))
                .setNumber(n)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
            nm.notify(4242, notif);
        } catch (Exception ignored) {}
    }

    // --- Rewarded ad (prize spin) ------------------------------------------------------
    private void adResult(String event) {
        // event: earned (watched to completion), closed (quit early), noad (load failed),
        // error (failed to show)
        webView.evaluateJavascript("window.acAdDone && window.acAdDone('" + event + "')", null);
    }

    /**
     * Loads a fresh ad on every call, with no preloading. The page gets "noad" when no unit id is
     * set or loading fails, "error" if showing fails, and otherwise "earned" or "closed" on
     * dismissal.
     */
    private void playRewarded(String userId, String purpose) {
        if (rewardedId.isEmpty()) { adResult("noad"); return; }
        RewardedAd.load(this, rewardedId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override public void onAdLoaded(@NonNull RewardedAd ad) {
                // Server-side reward verification: pass the user id and purpose.
                ad.setServerSideVerificationOptions(
                    new ServerSideVerificationOptions.Builder()
                        .setUserId(userId)
                        .setCustomData(purpose)
                        .build());
                // A one-element array, so the reward lambda can set a flag that the dismissal
                // callback reads later.
                final boolean[] earned = {false};
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override public void onAdDismissedFullScreenContent() { adResult(earned[0] ? "earned" : "closed"); }
                    @Override public void onAdFailedToShowFullScreenContent(@NonNull AdError e) { adResult("error"); }
                });
                // The reward listener sets the flag while the ad is on screen, and the dismissal
                // callback reports it.
                ad.show(MainActivity.this, rewardItem -> earned[0] = true);
            }
            @Override public void onAdFailedToLoad(@NonNull LoadAdError error) { adResult("noad"); }
        });
    }

    /**
     * With every = 10, it shows on loads 10, 20, 30 and so on. If no ad is loaded at that moment,
     * the slot is skipped until the next multiple.
     */
    private void maybeShowInterstitial() {
        if (!adsEnabled || interstitial == null) return;
        if (pageLoads % interstitialEvery != 0) return;
        String u = webView.getUrl() == null ? "" : webView.getUrl();
        // Never interrupt a checkout or a chat.
        if (u.contains("pay") || u.contains("chat.php")) return;
        interstitial.show(this);
        // An interstitial shows only once, so it is dropped and the next one is preloaded.
        interstitial = null;
        loadInterstitial();
    }

    /**
     * VERSION feeds both the user-agent marker and the once-per-version cache clear, so changing
     * it triggers one clear.
     */
    static final class BuildConfigHolder {
        static final String VERSION = "1.9";
    }

    private class AppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // A null scheme becomes "", which falls through to the external intent.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme();
            if (scheme.equals("http") || scheme.equals("https")) {
                // http or https links that are not internal also fall through and open outside.
                if (isInternal(uri)) return false;   // keep navigation inside the WebView
            }
            // mailto:, tel:, whatsapp:, or external links -> hand to the right app
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ignored) {}
            // true stops the WebView from loading the URL, even when no app could handle it.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progress.setVisibility(View.VISIBLE);
            loadFailed = false;   // a new load started; cancel "this one failed"
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progress.setVisibility(View.GONE);
            if (!loadFailed) {   // don't hide the message if this load errored
                retries = 0;
                failedUrl = null;
                offline.setVisibility(View.GONE);
            }
            CookieManager.getInstance().flush();   // persist the session right after login
            // Config refresh runs on loads 2, 5, 10, 15 and so on.
            pageLoads++;
            // Pick up a changed ad setup without needing an app update or restart.
            if (pageLoads == 2 || pageLoads % 5 == 0) loadAdConfig();
            maybeShowInterstitial();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    android.webkit.WebResourceError error) {
            // Sub-resource errors (images, scripts) are ignored; only the page itself counts.
            if (!request.isForMainFrame()) return;
            loadFailed = true;
            failedUrl = request.getUrl() != null ? request.getUrl().toString() : null;
            retries++;
            String desc = (error != null && error.getDescription() != null) ? error.getDescription().toString() : "";
            boolean auto = retries <= 8;   // up to 8 automatic retries
            offline.setText(getString(R.string.offline_message)
                + (desc.isEmpty() ? "" : "\n\n(" + desc + ")")
                + (auto ? "\n\nRetrying automatically…" : ""));
            offline.setVisibility(View.VISIBLE);
            // Any earlier timer is cleared so at most one retry is ever scheduled.
            retryHandler.removeCallbacks(autoRetry);
            if (auto) {
                // Delay is 3 s × retries, capped at 15 s: 3, 6, 9, 12, then 15 s for tries 5–8.
                // After the eighth failure no timer is set, and only a tap or network return
                // retries.
                long delay = Math.min(3000L * retries, 15000L);
                retryHandler.postDelayed(autoRetry, delay);
            }
        }
    }

    /** Tap-to-retry OR timed auto-retry: prefer the failed deep-link/page, else home. */
    private void retryLoad() {
        // Also cancels the timer when the retry came from a tap or network recovery.
        retryHandler.removeCallbacks(autoRetry);
        if (offline.getVisibility() != View.VISIBLE) return;   // already recovered
        offline.setVisibility(View.GONE);
        // On early retries, go back to where the user failed (e.g. a deep link); after a
        // couple tries reset to home.
        String target = (failedUrl != null && retries < 2) ? failedUrl : (siteUrl + "/index.php");
        // After the first failure (retries 1) the failed URL is retried; from the second failure
        // on, the home page is loaded.
        webView.loadUrl(target);
    }

    private class AppChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is shown in onPageStarted and hidden in onPageFinished; here only its value
            // changes.
            progress.setProgress(newProgress);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Only honor permission requests from your own site, and GRANT the underlying
            // Android runtime permission (microphone/camera) first — otherwise getUserMedia
            // still fails with "permission denied" even though the web prompt was accepted.
            if (request.getOrigin() == null || siteHost == null ||
                !siteHost.equals(request.getOrigin().getHost())) {
                // Origins on any host other than siteHost are refused before any Android
                // permission is asked for.
                request.deny();
                return;
            }
            // Runs inline when already on the main thread.
            runOnUiThread(() -> {
                // A request still waiting on the system dialog is denied before the new one takes
                // its place, so each request gets exactly one answer.
                if (pendingWebPermission != null) pendingWebPermission.deny();
                pendingWebPermission = request;
                List<String> need = new ArrayList<>();
                for (String p : androidPermsFor(request.getResources())) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, p) != PackageManager.PERMISSION_GRANTED) {
                        need.add(p);
                    }
                }
                // When every needed permission is already held, the request is answered
                // immediately with no dialog.
                if (need.isEmpty()) grantPending();
                else permLauncher.launch(need.toArray(new String[0]));
            });
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // Any earlier chooser still open is answered with null so its page call is not left
            // hanging.
            if (filePathCallback != null) filePathCallback.onReceiveValue(null);
            filePathCallback = callback;
            try {
                fileLauncher.launch(params.createIntent());
                return true;
            } catch (ActivityNotFoundException e) {
                filePathCallback = null;
                // false tells the WebView no chooser was opened, so this callback is not kept.
                return false;
            }
        }
    }

    /** Bridge the website can call: badge count, native speech and rewarded ads. */
    private class AppBridge {
        /**
         * Bridge methods are called on a WebView background thread, hence main.post before
         * touching state.
         */
        @JavascriptInterface
        public void setBadge(final int count) {
            main.post(() -> {
                updateBadge(count);
                // Register for push notifications once the page reports in.
                if (!pushStarted) { pushStarted = true; setupPush(); }
            });
        }

        /** Speak text with the native engine. */
        @JavascriptInterface
        public void speak(final String text) {
            main.post(() -> sayAloud(text == null ? "" : text));
        }

        @JavascriptInterface
        public boolean canSpeak() {
            // Reads ttsFailed off the main thread and returns before any start-up finishes, so it
            // reports true while the engine is still starting.
            if (tts == null) main.post(() -> initTts());   // warm up
            return !ttsFailed;
        }

        /** Show a rewarded ad; the web page reacts via window.acAdDone(event). */
        @JavascriptInterface
        public void showRewarded(final String userId, final String purpose) {
            // A null userId becomes "" and a null purpose becomes "bonus" before they go into
            // server-side verification.
            main.post(() -> playRewarded(userId == null ? "" : userId,
                                         purpose == null ? "bonus" : purpose));
        }
    }
}
