package com.fensavan.connect;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Handles notification actions in the background:
 *  - READ     → posts "do=read" for the item, then dismisses the notification.
 *  - DECLINE  → posts "do=decline" for the call, then dismisses the notification.
 *  - REPLY    → posts the typed reply together with the notification's token,
 *               then shows a brief "You: …" / "open the app" confirmation.
 */
public class ActionReceiver extends BroadcastReceiver {

    static final String ACT_READ    = "com.fensavan.connect.READ";
    static final String ACT_DECLINE = "com.fensavan.connect.DECLINE";
    static final String ACT_REPLY   = "com.fensavan.connect.REPLY";

    static final String KEY_REPLY = "reply_text";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action picks the request kind; "t" is the token, "url" the endpoint, and "nid" the
        // notification to replace or cancel, which is 0 if absent.
        final String action = intent.getAction();
        final String token  = intent.getStringExtra("t");
        final String url    = intent.getStringExtra("url");
        final int    nid    = intent.getIntExtra("nid", 0);

        // For a reply, read what the user typed (in the notification input box).
        String text = null;
        if (ACT_REPLY.equals(action)) {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            if (results != null && results.getCharSequence(KEY_REPLY) != null) {
                text = results.getCharSequence(KEY_REPLY).toString().trim();
            }
            // A blank or whitespace-only reply returns before goAsync, so no request is sent and
            // the notification is left unchanged.
            if (text == null || text.isEmpty()) return; // nothing typed → ignore
        }
        // Effectively final copy so the lambda below can capture it.
        final String fText = text;

        // Do the network work off the main thread; goAsync keeps the receiver alive.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            boolean ok = false;
            try {
                // A missing token is sent as an empty t= value rather than stopping the request.
                // Example body for a read: t=abc&do=read.
                String body = "t=" + URLEncoder.encode(token == null ? "" : token, "UTF-8");
                if (ACT_REPLY.equals(action)) {
                    body += "&body=" + URLEncoder.encode(fText, "UTF-8");
                } else if (ACT_READ.equals(action)) {
                    body += "&do=read";
                } else if (ACT_DECLINE.equals(action)) {
                    body += "&do=decline";
                }

                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }
                // Only HTTP 200 counts as sent; any other status or any exception leaves ok false.
                ok = c.getResponseCode() == 200;
                c.disconnect();
            } catch (Exception e) {
                ok = false;
            }

            // Replace the notification with a short confirmation for a reply,
            // otherwise dismiss it.
            try {
                NotificationManagerCompat nm = NotificationManagerCompat.from(context);
                if (ACT_REPLY.equals(action)) {
                    // Posting with the same nid replaces the original notification. The "messages"
                    // channel already exists because reply actions are only attached to chat
                    // notifications, which create it first.
                    Notification n = new NotificationCompat.Builder(context, "messages")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(intent.getStringExtra("title"))
                            .setContentText(ok ? "You: " + fText
                                               : "Couldn't send — open the app to reply")
                            .setTimeoutAfter(ok ? 4000 : 0)
                            .setAutoCancel(true)
                            .build();
                    nm.notify(nid, n);
                } else {
                    nm.cancel(nid);
                }
            } catch (SecurityException ignored) {}

            // Releases the broadcast held by goAsync; it runs only after the notification has been
            // updated.
            pr.finish();
        }).start();
    }
}
