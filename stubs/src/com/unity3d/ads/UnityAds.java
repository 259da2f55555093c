/* Stand-in for the Unity Ads SDK, which is not served here: only the members this project calls, no network. */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
    public enum UnityAdsInitializationError { INVALID_ARGUMENT }

    public enum UnityAdsLoadError { INVALID_ARGUMENT }

    public enum UnityAdsShowError { NOT_READY }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static volatile boolean initialized;
    private static volatile String gameId;
    private static volatile boolean debugMode;

    private UnityAds() {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Completes for a non-blank game id and fails for a blank one, on the main looper. */
    public static void initialize(Context context, String id, boolean testMode, IUnityAdsInitializationListener listener) {
        post(() -> {
            if (id == null || id.trim().isEmpty()) {
                listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "game id is blank");
            } else {
                gameId = id;
                initialized = true;
                listener.onInitializationComplete();
            }
        });
    }

    /** The token is made from the game id and the ad format; null before initialization. */
    public static void getToken(TokenConfiguration configuration, IUnityAdsTokenListener listener) {
        String token = initialized ? "unity:" + gameId + ":" + configuration.getAdFormat().name().toLowerCase() : null;
        post(() -> listener.onUnityAdsTokenReady(token));
    }

    /** Loads when the ad markup is non-blank and fails otherwise. */
    public static void load(String placementId, UnityAdsLoadOptions options, IUnityAdsLoadListener listener) {
        String markup = options.adMarkup;
        post(() -> {
            if (markup == null || markup.trim().isEmpty()) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "ad markup is blank");
            } else {
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    /** Show start, then completion. */
    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener listener) {
        post(() -> listener.onUnityAdsShowStart(placementId));
        post(() -> listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED));
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }
}
