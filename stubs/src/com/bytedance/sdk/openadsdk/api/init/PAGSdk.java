/* Stand-in for the Pangle SDK, which is not served here: only the members this project calls, no network. */
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.bytedance.sdk.openadsdk.api.bidding.PAGBiddingRequest;

public final class PAGSdk {
    public interface PAGInitCallback {
        void success();

        void fail(int code, String msg);
    }

    public interface BiddingTokenCallback {
        void onBiddingTokenCollected(String token);
    }

    private static volatile boolean initSuccess;
    private static volatile String appId;

    private PAGSdk() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    /** Succeeds for a non-blank app id and fails for a blank one, on the main looper. */
    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        String id = config.getAppId();
        post(() -> {
            if (id == null || id.trim().isEmpty()) {
                callback.fail(4000, "app id is blank");
            } else {
                appId = id;
                initSuccess = true;
                callback.success();
            }
        });
    }

    /** The token is made from the app id, the slot id and the adx id; none before init. */
    public static void getBiddingToken(Context context, PAGBiddingRequest request, BiddingTokenCallback callback) {
        String slotId = request.getSlotId();
        String token = initSuccess && slotId != null && !slotId.isEmpty()
                ? "pag:" + appId + ":" + slotId + ":" + request.getAdxId() : null;
        post(() -> callback.onBiddingTokenCollected(token));
    }

    public static String getSDKVersion() {
        return "stand-in";
    }
}
