/*
 * Checks how Firebase values stored in preferences start FirebaseApp, how a new token is saved,
 * and how PushService turns message intents into notifications on the updates, messages and calls
 * channels, with their actions. Each test runs against a local Site on port 8080 that is started
 * before and stopped after, and Firebase instances are cleared so that one test's app does not
 * leak into the next. Pushes arrive as the messaging event intent with string extras, and the test
 * waits until the service stops itself. Action intents are then sent back to see what the site
 * received and how the notification changed.
 */
package com.fensavan.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.RemoteInput;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

import site.Site;

/** Push tokens, push notifications and their actions, against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The endpoint the actions post to; pushes carry it as act_url, next to the act token.
     */
    private static final String ACT_URL = "http://localhost:8080/api/notify_action.php";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
    private Site site;

    @Before
    public void startSite() throws IOException { site = new Site(Paths.get("stubs", "site"), 8080); }

    @After
    public void stopSite() {
        site.stop();
        FirebaseApp.clearInstancesForTest();
    }

    /** Starts the push service as Firebase's client does, with an intent, and waits until it is done. */
    private static void deliver(Intent intent) throws InterruptedException {
        // Stopping itself is the only sign here that the service has finished with the intent, so
        // the test polls for it.
        ServiceController<PushService> c = Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
        Host.until(() -> shadowOf(c.get()).isStoppedBySelf());
    }

    private static Notification push(String... keyValues) throws InterruptedException {
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Extras come as alternating keys and values, so an odd count fails on keyValues[k + 1].
        for (int k = 0; k < keyValues.length; k += 2) i.putExtra(keyValues[k], keyValues[k + 1]);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Notifications present before delivery are skipped, so the first new object is returned,
        // even when it replaces one with the same tag.
        List<Notification> before = shadowOf(nm).getAllNotifications();
        deliver(i);
        for (Notification n : shadowOf(nm).getAllNotifications()) if (!before.contains(n)) return n;
        throw new AssertionError("no notification");
    }

    private static String text(Notification n, String key) { return String.valueOf(n.extras.getCharSequence(key)); }

    private static String actions(Notification n) {
        StringBuilder s = new StringBuilder();
        if (n.actions != null) for (Notification.Action a : n.actions) s.append(a.title).append(';');
        return s.toString();
    }

    private static Notification.Action action(Notification n, String title) {
        for (Notification.Action a : n.actions) if (a.title.toString().equals(title)) return a;
        throw new AssertionError(title);
    }

    private static void storeFirebaseValues(SharedPreferences p, String sender) {
        // The sender id is a parameter, so a test can leave exactly one of the four values empty.
        p.edit().putString("fcm_project_id", "p").putString("fcm_app_id", "1:1:android:1")
                .putString("fcm_api_key", "k").putString("fcm_sender_id", sender).apply();
    }

    @Test
    public void appStartsFirebaseOnlyFromAllFourStoredValues() {
        SharedPreferences p = app.getSharedPreferences("app", 0);
        // An empty sender id counts as missing, so onCreate starts no FirebaseApp.
        storeFirebaseValues(p, "");
        app.onCreate();
        assertTrue(FirebaseApp.getApps(app).isEmpty());
        storeFirebaseValues(p, "9");
        app.onCreate();
        assertEquals("9", FirebaseApp.getInstance().getOptions().getGcmSenderId());
    }

    @Test
    public void newTokenIsStoredAsNotYetSent() throws Exception {
        SharedPreferences p = app.getSharedPreferences("app", 0);
        storeFirebaseValues(p, "9");
        // A badge call starts token fetching; the app then starts a service with the new token,
        // which is delivered here.
        Host.js(Host.launch(null).get(), "setBadge", 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent newToken = shadowOf(app).getNextStartedService();
        deliver(newToken);
        assertEquals(newToken.getStringExtra("token"), p.getString("fcm_token", ""));
        // The default of true proves the flag was written as false, not merely left absent.
        assertFalse(p.getBoolean("fcm_token_sent", true));
    }

    @Test
    public void pushBecomesUpdateNotificationThatOpensItsLink() throws Exception {
        // The tag has no chat or call prefix, so it lands on updates; the image link is fetched
        // from the site to become the large icon.
        Notification n = push("title", "Ada liked your post", "body", "Tap to see", "tag", "n",
                "link", "http://localhost:8080/post.php?id=3", "image", "http://localhost:8080/avatar.png");
        assertEquals("updates", n.getChannelId());
        assertEquals("Ada liked your post", text(n, Notification.EXTRA_TITLE));
        assertEquals("Tap to see", text(n, Notification.EXTRA_TEXT));
        assertNotNull(n.getLargeIcon());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Tapping opens MainActivity with the push's link.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("http://localhost:8080/post.php?id=3", shadowOf(Host.web(opened)).getLastLoadedUrl());

        // A notification block's title and body win; a missing image leaves no large icon.
        n = push("title", "data title", "gcm.notification.title", "Block title", "gcm.notification.body", "Block body",
                "image", "http://localhost:8080/none.png");
        assertEquals("Block title", text(n, Notification.EXTRA_TITLE));
        assertEquals("Block body", text(n, Notification.EXTRA_TEXT));
        assertNull(n.getLargeIcon());
        // Both notifications remain, so the untagged push did not replace the one tagged n.
        assertEquals(2, shadowOf(nm).size());
    }

    @Test
    public void chatPushesCollapseAndGetReplyOnlyWithActAndUrl() throws Exception {
        // The same tag twice leaves one notification, so the second push replaces the first one's
        // text.
        push("tag", "chat7", "body", "Hi", "act", "tok", "act_url", ACT_URL);
        Notification n = push("tag", "chat7", "body", "Are you there?", "act", "tok", "act_url", ACT_URL);
        assertEquals(1, shadowOf(nm).size());
        assertEquals("messages", n.getChannelId());
        assertEquals("Are you there?", text(n, Notification.EXTRA_TEXT));
        assertEquals("Reply;Mark as read;", actions(n));
        // Reply carries a RemoteInput under KEY_REPLY, the key under which ActionReceiver reads
        // the typed text.
        assertEquals(ActionReceiver.KEY_REPLY, action(n, "Reply").getRemoteInputs()[0].getResultKey());

        // g4 lands on messages yet gets no actions, and chat8 without act_url gets none either:
        // Reply and Mark as read need a chat tag plus both act and act_url.
        assertEquals("", actions(push("tag", "g4", "act", "tok", "act_url", ACT_URL)));
        assertEquals("messages", push("tag", "g4").getChannelId());
        assertEquals("", actions(push("tag", "chat8", "act", "tok")));
    }

    @Test
    public void callPushRingsFullScreenWithAnswerAndDecline() throws Exception {
        // A call tag gives the calls channel and a full-screen intent, so the call can ring over
        // the lock screen.
        Notification n = push("tag", "call12", "title", "Ada is calling", "link", "http://localhost:8080/call.php?c=12",
                "act", "tok", "act_url", ACT_URL);
        assertEquals("calls", n.getChannelId());
        assertNotNull(n.fullScreenIntent);
        assertEquals("✅ Answer;❌ Decline;", actions(n));
        Intent answer = shadowOf(action(n, "✅ Answer").actionIntent).getSavedIntent();
        // Answer opens the call link and passes the tag's hashCode, the notification's id, as
        // cancel_nid, so opening the call clears the ringing notification.
        assertEquals("http://localhost:8080/call.php?c=12", answer.getDataString());
        assertEquals("call12".hashCode(), answer.getIntExtra("cancel_nid", 0));

        // Without act_url, Decline is dropped and only Answer remains.
        assertEquals("✅ Answer;", actions(push("tag", "call13", "act", "tok")));
    }

    private void act(Notification.Action action, Intent fillIn) throws Exception {
        // Sends the action's PendingIntent with fillIn merged in, as the system does on a tap or a
        // reply, then idles so the receiver runs.
        action.actionIntent.send(app, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent reply(String text) {
        Intent fillIn = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence(ActionReceiver.KEY_REPLY, text);
        // Builds the reply extras the way the system does, so ActionReceiver finds the text under
        // KEY_REPLY.
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder(ActionReceiver.KEY_REPLY).build()}, fillIn, typed);
        return fillIn;
    }

    @Test
    public void markAsReadAndDeclinePostToTheSiteAndDismiss() throws Exception {
        // Mark as read posts the token with do=read; the notification is cancelled once the post
        // completes, which is what the test waits for.
        act(action(push("tag", "chat7", "act", "tok7", "act_url", ACT_URL), "Mark as read"), null);
        Host.until(() -> shadowOf(nm).size() == 0);
        assertEquals("{t=tok7, do=read}", site.requests.get(0).form.toString());

        act(action(push("tag", "call9", "act", "tok9", "act_url", ACT_URL), "❌ Decline"), null);
        Host.until(() -> shadowOf(nm).size() == 0);
        assertEquals("{t=tok9, do=decline}", site.requests.get(1).form.toString());
    }

    @Test
    public void replyPostsTheTextAndConfirmsOrSaysItCouldNotSend() throws Exception {
        Notification n = push("tag", "chat7", "title", "Ada", "act", "tok7", "act_url", ACT_URL);
        // A reply of only spaces sends nothing, since the site gets just one request; the other
        // reply is trimmed before posting.
        act(action(n, "Reply"), reply("   "));
        act(action(n, "Reply"), reply("  On my way "));
        // On success the notification is reposted under the same id, with the sent text after
        // You:.
        Host.until(() -> text(shadowOf(nm).getNotification("chat7".hashCode()), Notification.EXTRA_TEXT).startsWith("You"));
        assertEquals("You: On my way", text(shadowOf(nm).getNotification("chat7".hashCode()), Notification.EXTRA_TEXT));
        assertEquals("{t=tok7, body=On my way}", site.requests.get(0).form.toString());
        assertEquals(1, site.requests.size());

        // The site refuses an action it can't tie to a notification.
        n = push("tag", "chat8", "title", "Ben", "act", "", "act_url", ACT_URL);
        act(action(n, "Reply"), reply("Hello"));
        Host.until(() -> text(shadowOf(nm).getNotification("chat8".hashCode()), Notification.EXTRA_TEXT).startsWith("Couldn"));
    }
}
