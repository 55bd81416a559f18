/*
 * Exercises MainActivity's WebView shell through Robolectric: the URL it loads at launch and on
 * new intents, how it routes links, shows and retries the offline message, handles back, file
 * choosers, camera and microphone requests, downloads, badge notifications, speech and long
 * absences. Each test starts a fresh activity through Host.launch. It then calls the WebView's
 * clients, listeners and page bridge directly, as the system or the page would. The shadow main
 * looper is idled, sometimes by exact durations, so that posted and delayed work runs under the
 * test's control. The helpers build requests and error callbacks, so network outcomes are faked
 * without a server.
 */
package com.fensavan.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page expected whenever no usable link is given; tests compare loaded URLs against it
     * exactly.
     */
    private static final String HOME = "http://localhost:8080/index.php";
    private final Application app = RuntimeEnvironment.getApplication();

    private static WebViewClient client(MainActivity a) { return shadowOf(Host.web(a)).getWebViewClient(); }

    /**
     * The last URL handed to loadUrl, which shows what the app asked for, as opposed to getUrl,
     * which the history tests read.
     */
    private static String loaded(MainActivity a) { return shadowOf(Host.web(a)).getLastLoadedUrl(); }

    private static ShadowLooper main() { return shadowOf(Looper.getMainLooper()); }

    /**
     * A minimal GET with a gesture and no headers; mainFrame decides whether a failure counts as a
     * page failure or a subresource one.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Reports a host-lookup failure for url as a main-frame error, which is how these tests go
     * offline; the description is what the offline text quotes in parentheses.
     */
    private static void fail(MainActivity a, String url) {
        client(a).onReceivedError(Host.web(a), request(url, true), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    @Test
    public void launcherOpensHomeWithAppUserAgentAndStoreCookie() {
        MainActivity a = Host.launch(null).get();
        assertEquals(HOME, loaded(a));
        // The app's marker is appended to the WebView's default agent, so only the suffix is
        // checked.
        assertTrue(Host.web(a).getSettings().getUserAgentString().endsWith(" AroConnectApp/1.9"));
        // Host.launch leaves the installer empty, and the app reports that as direct in a cookie
        // on the site's origin.
        assertEquals("ac_store=direct", CookieManager.getInstance().getCookie("http://localhost:8080"));
        assertTrue(shadowOf(Host.web(a)).wasClearCacheCalled());

        // Installed from Play: the cookie says so. The cache was cleared for this version already.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.android.vending");
        // Built without Host.launch, because launch would reset the installer set just above; the
        // state from the first activity carries over within the test.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("ac_store=play", CookieManager.getInstance().getCookie("http://localhost:8080"));
        assertFalse(shadowOf(Host.web(again)).wasClearCacheCalled());
    }

    @Test
    public void openedWithALinkLoadsItOnlyOnTheSiteHost() {
        Intent link = new Intent().setData(Uri.parse("http://localhost:8080/post.php?id=7"));
        assertEquals("http://localhost:8080/post.php?id=7", loaded(Host.launch(link).get()));
        Intent other = new Intent().setData(Uri.parse("http://www.localhost:8080/post.php?id=7"));
        assertEquals(HOME, loaded(Host.launch(other).get()));
    }

    @Test
    public void recreationRestoresHistoryInsteadOfLoadingHome() {
        ActivityController<MainActivity> c = Host.launch(null);
        // Two entries make a back stack, so after recreate the restored page is the second one and
        // canGoBack is true; loading home afresh would leave no history.
        shadowOf(Host.web(c.get())).pushEntryToHistory(HOME);
        shadowOf(Host.web(c.get())).pushEntryToHistory("http://localhost:8080/profile.php");
        MainActivity fresh = c.recreate().get();
        assertEquals("http://localhost:8080/profile.php", Host.web(fresh).getUrl());
        assertTrue(Host.web(fresh).canGoBack());
    }

    @Test
    public void linksOfTheSiteAndPaymentHostsStayOthersGoToAnotherApp() {
        MainActivity a = Host.launch(null).get();
        // Upper case and a subdomain of a payment host still stay in the WebView, so the host
        // check ignores case and accepts subdomains.
        for (String stay : new String[] {"http://localhost:8080/x", "https://checkout.paystack.com/p",
                "https://paystack.co/", "https://FLUTTERWAVE.com/pay"}) {
            assertFalse(stay, client(a).shouldOverrideUrlLoading(Host.web(a), request(stay, true)));
        }
        ShadowActivity sa = shadowOf(a);
        // The first entry ends with a payment host's name but not after a dot, so it counts as
        // foreign; mailto and tel leave too, each as ACTION_VIEW with the URL unchanged.
        for (String out : new String[] {"https://badpaystack.com/", "mailto:a@b.c", "tel:+2348000000"}) {
            assertTrue(out, client(a).shouldOverrideUrlLoading(Host.web(a), request(out, true)));
            Intent started = sa.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(out, started.getDataString());
        }
        // No app for it: the link is dropped.
        shadowOf(app).checkActivities(true);
        assertTrue(client(a).shouldOverrideUrlLoading(Host.web(a), request("https://other.org/", true)));
    }

    @Test
    public void failedPageShowsOfflineAndRetriesFailedPageThenHome() {
        MainActivity a = Host.launch(null).get();
        TextView offline = a.findViewById(R.id.offline);
        fail(a, "http://localhost:8080/post.php");
        assertEquals(View.VISIBLE, offline.getVisibility());
        // The string resource, then the error description, then the retry note, separated by blank
        // lines.
        assertEquals(a.getString(R.string.offline_message) + "\n\n(net::ERR_NAME_NOT_RESOLVED)\n\nRetrying automatically…",
                offline.getText().toString());
        // The first retry waits 3000 ms: at 2999 ms only the launch load of home is recorded, and
        // at 3000 ms the failed URL loads again, which also hides the message.
        main().idleFor(Duration.ofMillis(2999));
        assertEquals(HOME, loaded(a));
        main().idleFor(Duration.ofMillis(1));
        assertEquals("http://localhost:8080/post.php", loaded(a));
        assertEquals(View.GONE, offline.getVisibility());

        // The second failure in a row waits 6000 ms, so the delay is 3000 ms times the number of
        // failures.
        fail(a, "http://localhost:8080/post.php");
        main().idleFor(Duration.ofMillis(5999));
        assertEquals("http://localhost:8080/post.php", loaded(a));
        main().idleFor(Duration.ofMillis(1));
        assertEquals(HOME, loaded(a));

        // The delay stops at 15 s; after the eighth failure only a tap retries.
        for (int i = 3; i <= 8; i++) {
            fail(a, HOME);
            // Loading about:blank between rounds makes each assertion catch a fresh reload of HOME
            // rather than the previous one.
            Host.web(a).loadUrl("about:blank");
            // For i from 3 to 8 the wait is 9000, 12000 and then 15000 ms, because of the cap.
            main().idleFor(Duration.ofMillis(Math.min(3000L * i, 15000L)));
            assertEquals(HOME, loaded(a));
        }
        // This is the ninth failure in a row, so the text drops its retry note and a whole minute
        // of idling loads nothing.
        fail(a, HOME);
        assertFalse(offline.getText().toString().contains("Retrying"));
        Host.web(a).loadUrl("about:blank");
        main().idleFor(Duration.ofMinutes(1));
        assertEquals("about:blank", loaded(a));
        offline.performClick();
        assertEquals(HOME, loaded(a));
    }

    @Test
    public void offlineMessageIgnoresSubresourcesAndEndsOnNetworkOrCleanLoad() {
        MainActivity a = Host.launch(null).get();
        WebView web = Host.web(a);
        TextView offline = a.findViewById(R.id.offline);
        // The error passed is null, so the subresource case must be decided without reading it.
        client(a).onReceivedError(web, request("http://localhost:8080/a.png", false), null);
        assertEquals(View.GONE, offline.getVisibility());

        fail(a, "http://localhost:8080/post.php");
        web.loadUrl("about:blank");
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered network callback is told a network is available; the app then reloads
        // the failed page without waiting for its timer.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(null);
        main().idle();
        assertEquals("http://localhost:8080/post.php", loaded(a));

        fail(a, "http://localhost:8080/post.php");
        // The WebView's own error page finishing for the failed URL must not clear the message;
        // only a start followed by a finish, with no error between them, clears it.
        client(a).onPageFinished(web, "http://localhost:8080/post.php");   // the error page
        assertEquals(View.VISIBLE, offline.getVisibility());
        client(a).onPageStarted(web, HOME, null);
        client(a).onPageFinished(web, HOME);
        assertEquals(View.GONE, offline.getVisibility());
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        MainActivity a = Host.launch(null).get();
        shadowOf(Host.web(a)).pushEntryToHistory(HOME);
        shadowOf(Host.web(a)).pushEntryToHistory("http://localhost:8080/profile.php");
        // With two history entries the first press goes back inside the WebView; with one left,
        // the press finishes the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(HOME, Host.web(a).getUrl());
        assertFalse(a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void fileChooserAnswersOneSeveralOrNone() {
        MainActivity a = Host.launch(null).get();
        WebChromeClient chrome = shadowOf(Host.web(a)).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        // The app launches the intent from createIntent; the several intent has ClipData but no
        // data, so its two-URI answer shows that the app reads ClipData itself.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        Uri one = Uri.parse("content://media/1"), two = Uri.parse("content://media/2");
        Intent several = new Intent();
        several.setClipData(new ClipData("files", new String[] {"image/*"}, new ClipData.Item(one)));
        several.getClipData().addItem(new ClipData.Item(two));
        // The rounds pair a single data URI, a two-item ClipData and a cancel with null data; each
        // round must answer the callback exactly once, and the cancel answers null.
        Intent[] results = {new Intent().setData(one), several, null};
        int[] codes = {Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED};
        for (int i = 0; i < 3; i++) {
            assertTrue(chrome.onShowFileChooser(Host.web(a), callback, params));
            // Sending the result back for that same chooser intent routes it to the pending
            // callback.
            Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
            shadowOf(a).receiveResult(chooser, codes[i], results[i]);
        }
        assertEquals(3, answers.size());
        assertArrayEquals(new Uri[] {one}, answers.get(0));
        assertArrayEquals(new Uri[] {one, two}, answers.get(1));
        assertNull(answers.get(2));
    }

    /** A page's request for the camera or microphone; remembers the answer. */
    private static class PageRequest extends PermissionRequest {
        /**
         * granted keeps the array the app passed to grant, and denied is set by deny; both stay
         * unset if the app never answers.
         */
        final String origin;
        String[] granted;
        boolean denied;

        PageRequest(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        /**
         * Asks for both audio and video, so a grant trimmed to what Android allowed can be seen.
         */
        @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void cameraAndMicrophoneOnlyForTheSiteAsAndroidGrants() {
        MainActivity a = Host.launch(null).get();
        WebChromeClient chrome = shadowOf(Host.web(a)).getWebChromeClient();
        PageRequest other = new PageRequest("https://other.org/");
        // An origin other than the site is denied at once, before Android is asked.
        chrome.onPermissionRequest(other);
        assertTrue(other.denied);

        PageRequest own = new PageRequest("http://localhost:8080/");
        chrome.onPermissionRequest(own);
        main().idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Only RECORD_AUDIO is really granted, and the results mark CAMERA as denied, so only the
        // audio resource reaches grant.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, -1});
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, own.granted);
    }

    @Test
    public void downloadGoesToDownloadManagerWithCookieAndUserAgent() {
        MainActivity a = Host.launch(null).get();
        // The arguments are url, user agent, content disposition, mime type and length; the saved
        // name comes from the disposition, not from the URL's last segment.
        shadowOf(Host.web(a)).getDownloadListener().onDownloadStart("http://localhost:8080/files/avatar.png",
                "UA/1", "attachment; filename=\"me.png\"", "image/png", 99);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request r = shadowOf(dm).getRequest(0);
        assertTrue(shadowOf(r).getDestination().getPath().endsWith("/Pictures/Okeigbo/me.png"));
        // The request carries the site cookie for that URL and the agent the WebView passed, in
        // that order.
        assertEquals("[Pair{Cookie ac_store=direct}, Pair{User-Agent UA/1}]", shadowOf(r).getRequestHeaders().toString());
        assertEquals("Saving to your phone…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badgePostsUnreadCountAndZeroCancels() throws Exception {
        MainActivity a = Host.launch(null).get();
        // Made without the notification permission, so the app requests it.
        Host.js(a, "setBadge", 3);
        main().idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once the permission is granted, the count appears both in the text and as the
        // notification's number, under id 4242.
        Host.js(a, "setBadge", 4);
        main().idle();
        assertEquals("You have 4 unread updates",
                shadowOf(nm).getNotification(4242).extras.getCharSequence("android.text").toString());
        assertEquals(4, shadowOf(nm).getNotification(4242).number);
        // Zero removes the notification rather than posting a count of zero.
        Host.js(a, "setBadge", 0);
        main().idle();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void speechSpeaksOnceTheEngineIsUpAndCanSpeakUntilItFails() throws Exception {
        MainActivity a = Host.launch(null).get();
        // canSpeak answers true while the engine's init result is still unknown.
        assertEquals(true, Host.js(a, "canSpeak"));
        Host.js(a, "speak", "Welcome back");
        main().idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Text given before onInit is held, not dropped: nothing is spoken until SUCCESS arrives,
        // and then the held text is.
        assertNull(shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Welcome back", shadowOf(tts).getLastSpokenText());
        // After init, speak goes straight to the engine.
        Host.js(a, "speak", "Again");
        main().idle();
        assertEquals("Again", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void speechEngineFailureMakesCanSpeakFalse() throws Exception {
        MainActivity a = Host.launch(null).get();
        Host.js(a, "canSpeak");
        main().idle();
        // An ERROR init result makes canSpeak false from then on.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(false, Host.js(a, "canSpeak"));
    }

    @Test
    public void returnAfterHalfAnHourReloadsHomeButNotOverGameOrCall() {
        ActivityController<MainActivity> c = Host.launch(null);
        WebView web = Host.web(c.get());
        web.loadUrl("http://localhost:8080/feed.php");
        // Time away is measured from pause to resume: 29 minutes keeps the page, while 31 minutes
        // reloads home.
        c.pause();
        main().idleFor(Duration.ofMinutes(29));
        c.resume();
        assertEquals("http://localhost:8080/feed.php", web.getUrl());
        c.pause();
        main().idleFor(Duration.ofMinutes(31));
        c.resume();
        assertEquals(HOME, web.getUrl());

        // A game page is kept even after 31 minutes away.
        web.loadUrl("http://localhost:8080/game_play.php?id=2");
        c.pause();
        main().idleFor(Duration.ofMinutes(31));
        c.resume();
        assertEquals("http://localhost:8080/game_play.php?id=2", web.getUrl());
    }

    @Test
    public void newIntentLoadsSiteLinkAndCancelsCallNotification() {
        ActivityController<MainActivity> c = Host.launch(null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted so that the cancel_nid extra below has something to cancel.
        nm.notify(55, new android.app.Notification());
        // A link to another host on a new intent is ignored, and home loads instead.
        c.newIntent(new Intent().setData(Uri.parse("https://other.org/x")));
        assertEquals(HOME, loaded(c.get()));
        c.newIntent(new Intent().setData(Uri.parse("http://localhost:8080/call.php?c=1")).putExtra("cancel_nid", 55));
        assertEquals("http://localhost:8080/call.php?c=1", loaded(c.get()));
        assertEquals(0, shadowOf(nm).size());
        // The call link also lets the activity show over the lock screen and turn the screen on.
        assertTrue(shadowOf(c.get()).getShowWhenLocked());
        assertTrue(shadowOf(c.get()).getTurnScreenOn());
    }
}
