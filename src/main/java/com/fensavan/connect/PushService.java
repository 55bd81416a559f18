package com.fensavan.connect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Handles incoming FCM push notifications; the data payload is handled in code here.
 * Shows a rich notification (title, image, tap-to-open).
 */
public class PushService extends FirebaseMessagingService {

    /**
     * Writes to the same "app" preferences file that App.initFirebase reads.
     */
    @Override
    public void onNewToken(String token) {
        // Store the new token and mark it as not yet sent.
        getSharedPreferences("app", MODE_PRIVATE)
                .edit()
                .putString("fcm_token", token)
                .putBoolean("fcm_token_sent", false)
                .apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Data keys read here are title, body, link, tag, image, act and act_url; all are
        // optional.
        Map<String, String> d = msg.getData();

        String title = d.containsKey("title") ? d.get("title") : getString(R.string.app_name);
        String body  = d.containsKey("body")  ? d.get("body")  : "";
        String link  = d.get("link");
        // Tag routing: "call…" shows the call alert, "chat…" or "g…" goes to the messages channel
        // and collapses, and anything else, including the default "n", is an update with its own
        // id.
        String tag   = d.containsKey("tag") ? d.get("tag") : "n";

        // If the payload also carried a "notification" block, prefer it.
        if (msg.getNotification() != null) {
            if (msg.getNotification().getTitle() != null) title = msg.getNotification().getTitle();
            if (msg.getNotification().getBody()  != null) body  = msg.getNotification().getBody();
        }

        // ── Incoming call: full-screen, lock-screen alert with Answer/Decline ──
        if (tag != null && tag.startsWith("call")) {
            showCall(d, title, body, link, tag);
            return;
        }

        // ── Channel depends on the type ──
        boolean isMessage = tag != null && (tag.startsWith("chat") || tag.startsWith("g"));
        String channelId = isMessage ? "messages" : "updates";

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels are registered on every message; re-creating an existing id does not change its
        // importance or sound, so edits here only reach installs that have not yet created the
        // channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel messages = new NotificationChannel("messages",
                    "Messages", NotificationManager.IMPORTANCE_HIGH);
            messages.setShowBadge(true);
            nm.createNotificationChannel(messages);

            NotificationChannel updates = new NotificationChannel("updates",
                    "Likes, comments and updates", NotificationManager.IMPORTANCE_DEFAULT);
            updates.setShowBadge(true);
            nm.createNotificationChannel(updates);
        }

        // Tapping the notification opens the page it links to; falls back
        // to home if there is no link. A time-based request code keeps each
        // notification's intent distinct.
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (link != null && !link.isEmpty()) open.setData(Uri.parse(link));
        // Masking with 0x0FFFFFFF keeps the low 28 bits, always a non-negative int; the value
        // repeats every 2^28 ms, about 74.6 hours.
        PendingIntent pi = PendingIntent.getActivity(this,
                (int) (System.currentTimeMillis() & 0x0FFFFFFF), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(channelId.equals("messages")
                        ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(channelId.equals("messages")
                        ? NotificationCompat.CATEGORY_MESSAGE : NotificationCompat.CATEGORY_SOCIAL)
                .setContentIntent(pi);

        // Optional circular large icon.
        Bitmap icon = download(d.get("image"));
        if (icon != null) b.setLargeIcon(roundBitmap(icon));

        // Chat messages from the same chat (e.g. "chat7") collapse into ONE
        // notification — each new message replaces the previous one.
        // Everything else uses a unique id.
        int notifId;
        if (tag != null && (tag.startsWith("chat") || tag.startsWith("g"))) {
            // Example: every message tagged "chat7" gets "chat7".hashCode(), so the newest
            // replaces the previous one.
            notifId = tag.hashCode();   // same chat/group tag → same notification id
        } else {
            notifId = (int) (System.currentTimeMillis() & 0x0FFFFFFF);
        }

        // Reply + actions — chat messages get an inline "type your reply" box,
        // the reply is sent straight from the notification.
        String actToken = d.get("act");
        String actUrl   = d.get("act_url");
        // Inline reply is offered only for "chat" tags with both act and act_url; "g" tags
        // collapse but get no actions.
        if (actToken != null && actUrl != null && tag != null && tag.startsWith("chat")) {
            RemoteInput remoteInput = new RemoteInput.Builder(ActionReceiver.KEY_REPLY)
                    .setLabel("Reply…").build();
            // Request codes notifId and notifId + 1 keep the Reply and Read intents apart, since
            // extras do not distinguish PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras
            // when the same chat posts again. FLAG_MUTABLE lets the system add the typed text to
            // the intent.
            PendingIntent replyPi = PendingIntent.getBroadcast(this, notifId,
                    new Intent(this, ActionReceiver.class)
                            .setAction(ActionReceiver.ACT_REPLY)
                            .putExtra("t", actToken).putExtra("url", actUrl)
                            .putExtra("nid", notifId).putExtra("title", title),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            NotificationCompat.Action replyAct = new NotificationCompat.Action.Builder(
                    0, "Reply", replyPi)
                    .addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build();
            b.addAction(replyAct);

            PendingIntent readPi = PendingIntent.getBroadcast(this, notifId + 1,
                    new Intent(this, ActionReceiver.class)
                            .setAction(ActionReceiver.ACT_READ)
                            .putExtra("t", actToken).putExtra("url", actUrl)
                            .putExtra("nid", notifId),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(0, "Mark as read", readPi);
        }

        try {
            NotificationManagerCompat.from(this).notify(notifId, b.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS not granted — silently skip.
        }
    }

    /** Full-screen, lock-screen call notification with Answer + Decline,
     *  using the default system ringtone. */
    private void showCall(Map<String, String> d, String title, String body,
                          String link, String tag) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The device's default ringtone.
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // High-importance channel using the ringtone with ringtone audio attributes.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel c = new NotificationChannel("calls",
                    "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            c.setSound(ringtone, aa);
            c.enableVibration(true);
            // Pattern: start at once, then three 800 ms buzzes separated by 600 ms pauses.
            c.setVibrationPattern(new long[]{0, 800, 600, 800, 600, 800});
            c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(c);
        }

        // The call tag fixes the id, so a repeated push for the same call replaces the ringing
        // notification; Decline uses nid + 1 to stay distinct from Answer.
        int nid = tag.hashCode();

        // Tapping the notification / Answer → open the call link; cancel_nid
        // carries the id of this call notification.
        Intent answer = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Without a link, Answer still opens MainActivity, carrying only cancel_nid.
        if (link != null) answer.setData(Uri.parse(link));
        answer.putExtra("cancel_nid", nid);
        PendingIntent answerPi = PendingIntent.getActivity(this, nid, answer,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "calls")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)                 // can't be swiped away while ringing
                .setAutoCancel(true)
                .setTimeoutAfter(45000)           // stop ringing after ~45s
                .setSound(ringtone)
                .setContentIntent(answerPi)
                .setFullScreenIntent(answerPi, true)
                .addAction(0, "✅ Answer", answerPi);

        String act = d.get("act"), actUrl = d.get("act_url");
        // Decline appears only when both act and act_url are present; otherwise the call offers
        // Answer alone.
        if (act != null && actUrl != null) {
            PendingIntent declinePi = PendingIntent.getBroadcast(this, nid + 1,
                    new Intent(this, ActionReceiver.class)
                            .setAction(ActionReceiver.ACT_DECLINE)
                            .putExtra("t", act).putExtra("url", actUrl).putExtra("nid", nid),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(0, "❌ Decline", declinePi);
        }

        Bitmap icon = download(d.get("image"));
        if (icon != null) b.setLargeIcon(roundBitmap(icon));

        try {
            NotificationManagerCompat.from(this).notify(nid, b.build());
        } catch (SecurityException ignored) {}
    }

    /** Download a URL to a Bitmap — must NOT run on the main thread. */
    private Bitmap download(String url) {
        // A missing URL, a network error or undecodable data all yield null, which callers treat
        // as no large icon.
        if (url == null || url.isEmpty()) return null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            try (InputStream in = c.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null; // no image → plain notification
        }
    }

    /** Crop a bitmap into a centred circle. */
    private Bitmap roundBitmap(Bitmap src) {
        // Example: a 300×200 image gives size 200 with dx 50 and dy 0, so the middle 200×200
        // square is kept.
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // circular mask
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN draws the bitmap only where the circle already has pixels, leaving the corners
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int dx = (src.getWidth() - size) / 2, dy = (src.getHeight() - size) / 2;
        Rect srcRect = new Rect(dx, dy, dx + size, dy + size);
        canvas.drawBitmap(src, srcRect, new Rect(0, 0, size, size), paint);
        return out;
    }
}
