// Stand-in for Firebase Cloud Messaging's client (no push service here): the device's push token,
// minted once per install and kept; a new one goes to the app's messaging service (onNewToken).
package com.google.firebase.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private final Context context;

    private FirebaseMessaging(Context context) { this.context = context; }

    /** Needs the default FirebaseApp, as the real client does. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getToken() {
        SharedPreferences p = context.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE);
        String token = p.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            p.edit().putString("token", token).apply();
            Intent find = new Intent(FirebaseMessagingService.MESSAGING_EVENT).setPackage(context.getPackageName());
            for (ResolveInfo r : context.getPackageManager().queryIntentServices(find, 0)) {
                context.startService(new Intent(FirebaseMessagingService.NEW_TOKEN)
                        .setComponent(new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name))
                        .putExtra("token", token));
            }
        }
        return Tasks.forResult(token);
    }
}
