/* Stand-in for the Pangle SDK, which is not served here: only the members this project calls, no network. */
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public class PAGRewardedAd {
    private PAGRewardedAdInteractionCallback callback;
    private boolean shown;

    private PAGRewardedAd() {
    }

    /** Loads when the ad string is non-blank and fails otherwise, on the main looper. */
    public static void loadAd(String slotId, PAGRewardedRequest request, PAGRewardedAdLoadListener listener) {
        String adString = request.adString;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adString == null || adString.trim().isEmpty()) {
                listener.onError(40001, "ad string is blank for slot " + slotId);
            } else {
                listener.onAdLoaded(new PAGRewardedAd());
            }
        });
    }

    public void setAdInteractionCallback(PAGRewardedAdInteractionCallback callback) {
        this.callback = callback;
    }

    /** Shows once: showed, reward, dismissed; a second show fails. */
    public void show(Activity activity) {
        PAGRewardedAdInteractionCallback cb = callback;
        if (cb == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        if (shown) {
            handler.post(() -> cb.onAdShowFailed(new PAGErrorModel(40002, "ad already shown")));
            return;
        }
        shown = true;
        handler.post(cb::onAdShowed);
        handler.post(() -> cb.onUserEarnedReward(new PAGRewardItem(1, "reward")));
        handler.post(cb::onAdDismissed);
    }
}
