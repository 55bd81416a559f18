/*
 * Runs MainActivity against a local Site on port 8080 whose config endpoint serves a temporary
 * JSON file, which the tests rewrite between steps. After each rewrite a test waits until the
 * status bar shows the new colour, as proof that the new config was applied. Only then does it
 * check banner and interstitial ads, the light header, stored push values, push token registration
 * and rewarded ad results. Site.requests records every request, so a count per path shows when the
 * app fetched config again or posted a token.
 */
package com.fensavan.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import site.Site;

/** The site's settings, ads and push registration, against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {
    /**
     * Three of the four push values; tests add fcm_sender_id or leave it out to show that all four
     * are needed.
     */
    private static final String FCM = "\"fcm_project_id\":\"p\",\"fcm_app_id\":\"1:1:android:1\",\"fcm_api_key\":\"k\"";
    private Site site;

    @Before
    public void startSite() throws IOException {
        site = new Site(Paths.get("stubs", "site"), 8080);
        site.settings = Files.createTempFile("app_config", ".json");
    }

    @After
    public void stopSite() {
        site.stop();
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Wraps the given members in braces and replaces the whole file, so each call states the
     * complete config.
     */
    private void settings(String json) throws IOException { Files.writeString(site.settings, "{" + json + "}"); }

    /** Waits until the app has applied the settings that carry this theme colour. */
    private static void applied(MainActivity a, String color) throws InterruptedException {
        // Each config in a test uses its own colour, so a match means that config took effect, not
        // an older one.
        Host.until(() -> a.getWindow().getStatusBarColor() == Color.parseColor(color));
    }

    private static void page(MainActivity a, String url) {
        Host.web(a).loadUrl(url);
        // onPageFinished is called by hand so that the app counts the load; page counts drive both
        // config refetches and interstitials.
        shadowOf(Host.web(a)).getWebViewClient().onPageFinished(Host.web(a), url);
    }

    private long asked(String path) { return site.requests.stream().filter(r -> r.path.equals(path)).count(); }

    @Test
    public void settingsGiveBannerStatusBarAndPushValues() throws Exception {
        settings("\"ads_enabled\":true,\"banner_id\":\"b1\",\"theme_color\":\"#123456\",\"logged_in\":true,"
                + FCM + ",\"fcm_sender_id\":\"9\"");
        CookieManager.getInstance().setCookie("http://localhost:8080", "PHPSESSID=s1");
        MainActivity a = Host.launch(null).get();
        applied(a, "#123456");
        FrameLayout ads = a.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals("b1", ((AdView) ads.getChildAt(0)).getAdUnitId());
        // The config request carries the session cookie that was set in CookieManager.
        assertTrue(site.requests.get(0).cookie.contains("PHPSESSID=s1"));
        SharedPreferences p = a.getSharedPreferences("app", 0);
        assertEquals("9", p.getString("fcm_sender_id", ""));
        assertEquals("p", p.getString("fcm_project_id", ""));
        // Logged in: push set-up starts.
        Host.until(() -> asked("/api/push_token.php") == 1);

        // A new unit rebuilds the banner; header_light makes the bar white with dark icons.
        settings("\"ads_enabled\":true,\"banner_id\":\"b2\",\"header_light\":true,\"theme_color\":\"#654321\"");
        // Two page loads cause a config refetch; header_light then makes the bar white instead of
        // using theme_color.
        page(a, "http://localhost:8080/index.php");
        page(a, "http://localhost:8080/feed.php");
        applied(a, "#FFFFFF");
        assertEquals("b2", ((AdView) ads.getChildAt(0)).getAdUnitId());
        // The old banner is removed before b2 is added, leaving one child.
        assertEquals(1, ads.getChildCount());
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

        // Closed before the ads SDK is up: its late callback fetches nothing and does not crash.
        long fetched = asked("/api/app_config.php");
        // The activity is created and then destroyed without resuming; idling afterwards runs
        // whatever it left posted, and no config fetch may follow.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fetched, asked("/api/app_config.php"));
    }

    @Test
    public void pushValuesAreStoredOnlyWhenAllFourAreGiven() throws Exception {
        settings("\"theme_color\":\"#123456\",\"logged_in\":true," + FCM);
        MainActivity a = Host.launch(null).get();
        applied(a, "#123456");
        assertFalse(a.getSharedPreferences("app", 0).contains("fcm_project_id"));
    }

    @Test
    public void firstBadgeRegistersPushTokenWithSessionCookie() throws Exception {
        settings("\"theme_color\":\"#123456\"," + FCM + ",\"fcm_sender_id\":\"9\"");
        MainActivity a = Host.launch(null).get();
        applied(a, "#123456");
        assertEquals(0, asked("/api/push_token.php"));
        CookieManager.getInstance().setCookie("http://localhost:8080", "PHPSESSID=s1");
        Host.js(a, "setBadge", 2);
        Host.until(() -> asked("/api/push_token.php") == 1);
        Site.Request sent = site.requests.stream().filter(r -> r.path.equals("/api/push_token.php")).findFirst().get();
        assertFalse(sent.form.get("token").isEmpty());
        assertTrue(sent.cookie.contains("PHPSESSID=s1"));
    }

    @Test
    public void interstitialEveryNthPageButNotOnPaymentOrChat() throws Exception {
        // Every 1 counts as every 3.
        settings("\"ads_enabled\":true,\"interstitial_id\":\"i1\",\"interstitial_every\":1,\"banner_id\":\"b1\",\"theme_color\":\"#123456\"");
        MainActivity a = Host.launch(null).get();
        applied(a, "#123456");
        page(a, "http://localhost:8080/index.php");
        page(a, "http://localhost:8080/feed.php");
        // Waiting for the refetch keeps the following page loads after the app has taken the
        // config in.
        Host.until(() -> asked("/api/app_config.php") == 2);
        page(a, "http://localhost:8080/pay.php?o=1");
        page(a, "http://localhost:8080/a.php");
        page(a, "http://localhost:8080/chat.php?u=2");
        Host.until(() -> asked("/api/app_config.php") == 3);
        // None of the first five pages showed an interstitial, since payment and chat pages never
        // show one; the next ordinary page does.
        assertEquals(null, ShadowDialog.getLatestDialog());
        page(a, "http://localhost:8080/b.php");
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.dismiss();

        // Ads switched off: the banner goes.
        settings("\"ads_enabled\":false,\"theme_color\":\"#654321\"");
        // Four more pages bring a refetch of the ads-off config, after which the banner container
        // is emptied and hidden.
        for (int i = 7; i <= 10; i++) page(a, "http://localhost:8080/p" + i + ".php");
        applied(a, "#654321");
        FrameLayout ads = a.findViewById(R.id.ad_container);
        assertEquals(0, ads.getChildCount());
        assertEquals(View.GONE, ads.getVisibility());
    }

    /**
     * Runs one rewarded request through the bridge; if an ad dialog shows, lets watchedMs pass
     * before closing it, then returns the last script the app evaluated in the page.
     */
    private static String rewarded(MainActivity a, long watchedMs) throws Exception {
        Host.js(a, "showRewarded", "u1", "spin");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        if (ad != null && ad.isShowing()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(watchedMs));
            ad.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(Host.web(a)).getLastEvaluatedJavascript();
    }

    @Test
    public void rewardedAdTellsThePageEarnedClosedOrNoAd() throws Exception {
        settings("\"theme_color\":\"#123456\"");
        MainActivity a = Host.launch(null).get();
        applied(a, "#123456");
        // Without rewarded_id no ad shows, and the page is told noad at once.
        assertEquals("window.acAdDone && window.acAdDone('noad')", rewarded(a, 0));

        settings("\"rewarded_id\":\"r1\",\"theme_color\":\"#654321\"");
        page(a, "http://localhost:8080/index.php");
        page(a, "http://localhost:8080/feed.php");
        applied(a, "#654321");
        // Closing one second before the ad's full length counts as closed; closing at the full
        // length earns the reward.
        assertEquals("window.acAdDone && window.acAdDone('closed')", rewarded(a, RewardedAd.LENGTH_MS - 1000));
        assertEquals("window.acAdDone && window.acAdDone('earned')", rewarded(a, RewardedAd.LENGTH_MS));
    }
}
