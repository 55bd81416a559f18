// Stand-in for Google Mobile Ads (no ad service here): a rewarded ad, a placeholder dialog that
// grants its reward once it has been up for LENGTH_MS; closed before that, it grants nothing.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenPlaceholder;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenPlaceholder {
    public static final long LENGTH_MS = 15000;
    private ServerSideVerificationOptions options;

    public static void load(Context context, String adUnitId, AdRequest request,
                            RewardedAdLoadCallback callback) {
        deliver(adUnitId, callback, new RewardedAd());
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.options = options;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        Dialog dialog = open(activity, "Advertisement: watch " + LENGTH_MS / 1000 + " s for your reward");
        if (dialog == null) return;
        MAIN.postDelayed(() -> {
            if (dialog.isShowing()) listener.onUserEarnedReward(new RewardItem("reward", 1));
        }, LENGTH_MS);
    }
}
