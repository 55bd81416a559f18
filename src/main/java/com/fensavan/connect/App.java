/*
 * Starts Firebase when the process starts, using four values from the private "app" preferences
 * instead of bundled configuration. The static initFirebase can also be called later, and each
 * call either finds Firebase already running or tries again with whatever is stored at that
 * moment.
 */
package com.fensavan.connect;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        initFirebase(this);
    }

    /** Start Firebase from stored settings if it is not already initialized.
     *  Returns true once Firebase is available. */
    static boolean initFirebase(Context ctx) {
        try {
            // Checking first makes repeat calls harmless, since initializing the default Firebase
            // app a second time would throw.
            if (!FirebaseApp.getApps(ctx).isEmpty()) return true; // already up
            SharedPreferences p = ctx.getSharedPreferences("app", MODE_PRIVATE);
            String projectId = p.getString("fcm_project_id", "");
            String appId     = p.getString("fcm_app_id", "");
            String apiKey    = p.getString("fcm_api_key", "");
            String sender    = p.getString("fcm_sender_id", "");
            // If any of the four values is missing, Firebase stays down; a later call retries once
            // all four are stored.
            if (projectId.isEmpty() || appId.isEmpty() || apiKey.isEmpty() || sender.isEmpty())
                return false;
            FirebaseApp.initializeApp(ctx, new FirebaseOptions.Builder()
                    .setProjectId(projectId)
                    .setApplicationId(appId)
                    .setApiKey(apiKey)
                    .setGcmSenderId(sender)
                    .build());
            return true;
        } catch (Exception e) {
            // Any failure reports false, so startup in onCreate never crashes here.
            return false;
        }
    }
}
