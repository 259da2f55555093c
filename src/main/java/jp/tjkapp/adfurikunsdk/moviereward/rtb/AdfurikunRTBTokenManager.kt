/*
 * Collects real-time bidding tokens from the Pangle and Unity Ads SDKs, one batch at a time, and
 * hands them to a single listener. loadTokens filters the configured ad networks and sets a
 * pending count. It then starts each token request and posts a timeout on a private worker thread.
 * Every request path ends in storeToken, which counts down and keeps non-blank tokens. The batch
 * ends in finishTokenLoading, reached when the count hits zero or when the timeout fires; only the
 * first of these has effect, because the loading flag is cleared there.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import android.os.Handler
import android.os.HandlerThread

import com.bytedance.sdk.openadsdk.api.bidding.PAGBiddingRequest
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.unity3d.ads.AdFormat
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.TokenConfiguration
import com.unity3d.ads.UnityAds

import jp.tjkapp.adfurikunsdk.moviereward.AdInfoInitSettings
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkSetting
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorkerCommon
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.EventErrorInfo
import jp.tjkapp.adfurikunsdk.moviereward.GetInfo
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * One instance runs one batch at a time; its state is reset when loadTokens starts and the worker
 * thread is torn down when the batch finishes.
 */
class AdfurikunRTBTokenManager {
    /**
     * Called once per batch, on whichever thread ends it, with only the keys that returned
     * non-blank tokens, or with null when no network qualified.
     */
    interface Listener {
        fun onSuccess(bidKeyTokenMap: HashMap<String, String>?)
    }

    /**
     * Set by loadTokens and cleared only by finishTokenLoading; storeToken checks it, so results
     * arriving after the batch ends change nothing.
     */
    private var loading = false
    private var listener: Listener? = null
    private var tokenMap: HashMap<String, String>? = null
    /**
     * Number of filtered entries still waiting for a result; each storeToken call while loading
     * takes one off, and reaching zero ends the batch.
     */
    private var pendingCount = 0
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    private var timeoutRunnable: Runnable? = null
    private var appId = ""
    /**
     * Start times in milliseconds per network key, cleared when a new batch starts but not when
     * one ends, so late callbacks can still compute a latency.
     */
    private val requestStartTimes = HashMap<String, Long>()

    @Synchronized
    internal fun loadTokens(getInfo: GetInfo, adInfoInitSettings: AdInfoInitSettings?, listener: Listener?) {
        // A second call while a batch is running is ignored, and its listener is never called.
        if (loading) return
        loading = true
        appId = getInfo.appId

        AdfurikunEventTracker.setRequestTokenTime(appId)
        requestStartTimes.clear()

        this.listener = listener

        // 時間制限を取得（デフォルト3秒）
        val timeLimit = adInfoInitSettings?.timeout?.toLong() ?: 3000L

        val adNetworkParams = filterRtbParams(adInfoInitSettings?.adNetworkParams)
        if (adNetworkParams.isEmpty()) {
            // With nothing to request, the listener gets null rather than an empty map, and no
            // worker thread or timeout is created.
            finishTokenLoading(null)
            return
        }

        tokenMap = HashMap()
        // Every filtered entry counts, but only keys 7500 and 7501 start a request. An entry under
        // any other key has no token to wait for and counts as a failure at once.
        pendingCount = adNetworkParams.size

        for (adNetworkParam in adNetworkParams.values) {
            if ("7500" == adNetworkParam.adNetworkKey) {
                loadPangleToken(getInfo, adNetworkParam)
            } else if ("7501" == adNetworkParam.adNetworkKey) {
                loadUnityAdsToken(getInfo, adNetworkParam)
            } else {
                storeToken("", "")
            }
        }

        // Posted only after every request has started, and not at all when all of them finished
        // inside the loop, so no timeout outlives its batch.
        if (!loading) return
        // ネットワークのタイムアウト処理
        timeoutRunnable = Runnable { onTokenTimeout() }
        // timeLimit goes to postDelayed unchanged, so the settings value is taken as milliseconds.
        getWorkerHandler()?.postDelayed(timeoutRunnable!!, timeLimit)
    }

    /**
     * Keeps every entry whose type is "rtb", plus keys 7500 and 7501 whatever their type, keyed by
     * network key so that only one entry per key survives. Example: {7500 type other, 7501 rtb,
     * 9999 rtb, 8000 other} yields 7500, 7501 and 9999, so pendingCount becomes 3 and 9999 is
     * counted off at once.
     */
    private fun filterRtbParams(adNetworkParams: HashMap<String, AdInfoInitSettings.AdNetworkParam>?): HashMap<String, AdInfoInitSettings.AdNetworkParam> {
        val filtered = HashMap<String, AdInfoInitSettings.AdNetworkParam>()
        adNetworkParams?.values?.forEach { adNetworkParam ->
            if ("rtb" == adNetworkParam.type) {
                filtered[adNetworkParam.adNetworkKey] = adNetworkParam
            } else {
                if ("7500" == adNetworkParam.adNetworkKey) {
                    filtered[adNetworkParam.adNetworkKey] = adNetworkParam
                } else if ("7501" == adNetworkParam.adNetworkKey) {
                    filtered[adNetworkParam.adNetworkKey] = adNetworkParam
                }
            }
        }
        return filtered
    }

    /**
     * Creates the HandlerThread lazily; finishTokenLoading quits it and nulls both fields, so each
     * batch that posts a timeout starts a fresh thread.
     */
    private fun getWorkerHandler(): Handler? {
        if (handler == null) {
            val thread = HandlerThread("AdfurikunRTBTokenManager")
            thread.start()
            handlerThread = thread
            handler = Handler(thread.looper)
        }
        return handler
    }

    /**
     * Returns the milliseconds since the key's request began, or 0 when no start was recorded for
     * that key. Example: start at 1000 and callback at 1250 gives 250.
     */
    @Synchronized
    private fun getTokenLatency(adNetworkKey: String): Long {
        val startTime = requestStartTimes[adNetworkKey]
        return if (startTime != null) {
            System.currentTimeMillis() - startTime
        } else {
            0L
        }
    }

    private fun loadPangleToken(getInfo: GetInfo, adNetworkParam: AdInfoInitSettings.AdNetworkParam) {
        // When isEnable rejects the key, the entry counts as a failure at once, with no tracker
        // event and no timing.
        if (!AdNetworkWorkerCommon.isEnable(adNetworkParam.adNetworkKey, "com.bytedance.sdk.openadsdk.api.init.PAGSdk")) {
            storeToken("", "")
            return
        }

        // レイテンシー計測開始
        requestStartTimes[adNetworkParam.adNetworkKey] = System.currentTimeMillis()

        try {
            val appId = adNetworkParam.customParams?.get("appid") ?: ""
            val slotId = adNetworkParam.customParams?.get("ad_slot_id") ?: ""
            // A missing or blank app id or slot id also fails the entry without a tracker event,
            // even though timing has started.
            if (appId.isBlank() || slotId.isBlank()) {
                storeToken("", "")
                return
            }

            val pagBiddingRequest = PAGBiddingRequest()
            pagBiddingRequest.slotId = slotId
            pagBiddingRequest.adxId = "302"

            // Used by both the already-initialized path and the init-then-fetch path. A null or
            // blank token is stored as a failure and reported with code 0; otherwise it is stored
            // and reported as a success. storeToken runs before the report, so the batch may
            // already be finished when the report is sent.
            val callback: (token: String?) -> Unit = { token: String? ->
                val bidKey = adNetworkParam.adNetworkKey
                var bidValue = ""
                if (!token.isNullOrBlank()) {
                    bidValue = token
                }
                storeToken(bidKey, bidValue)
                if (bidValue.isBlank()) {
                    val errorInfo = EventErrorInfo(
                        "token_fail",
                        0,
                        "token is null or blank"
                    )
                    AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                        getInfo, adNetworkParam.adNetworkKey,
                        getTokenLatency(adNetworkParam.adNetworkKey), errorInfo
                    )
                } else {
                    AdfurikunEventTracker.sendRTBInfoFetchTokenSuccess(
                        getInfo,
                        adNetworkParam.adNetworkKey,
                        getTokenLatency(adNetworkParam.adNetworkKey)
                    )
                }
            }

            // The SDK is initialized with the customParams app id only when it is not yet
            // initialized, and the token is fetched inside success, so it is never requested
            // before init completes.
            if (!PAGSdk.isInitSuccess()) {
                val pagConfigBuilder = PAGConfig.Builder()
                    .appId(appId)
                pagConfigBuilder.useTextureView(true)
                pagConfigBuilder.setUserData(AdNetworkSetting.createPangleUserData())
                AdNetworkSetting.setPangle(pagConfigBuilder, AdfurikunSdk.isAdNetworkTestMode())
                PAGSdk.init(AdfurikunSdk.getAppContext(), pagConfigBuilder.build(), object : PAGSdk.PAGInitCallback {
                    override fun success() {
                        PAGSdk.getBiddingToken(
                            AdfurikunSdk.getAppContext(),
                            pagBiddingRequest
                        ) { token ->
                            callback(token)
                        }
                    }

                    // An init failure counts the entry off and reports the SDK's own code and
                    // message.
                    override fun fail(code: Int, msg: String?) {
                        storeToken("", "")
                        val errorInfo = EventErrorInfo(
                            "token_fail",
                            code,
                            msg
                        )
                        AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                            getInfo,
                            adNetworkParam.adNetworkKey,
                            getTokenLatency(adNetworkParam.adNetworkKey),
                            errorInfo
                        )
                    }
                })
            } else {
                PAGSdk.getBiddingToken(
                    AdfurikunSdk.getAppContext(),
                    pagBiddingRequest
                ) { token ->
                    callback(token)
                }
            }
        } catch (e: Exception) {
            // Any exception thrown while setting up the request counts the entry off and is
            // reported with code 1.
            storeToken("", "")
            val errorInfo = EventErrorInfo(
                "token_fail",
                1,
                "exception in loadPangleToken: ${e.message ?: "unknown error"}"
            )
            AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                getInfo,
                adNetworkParam.adNetworkKey,
                getTokenLatency(adNetworkParam.adNetworkKey),
                errorInfo
            )
        }
    }

    /**
     * Same flow as loadPangleToken, with game_id as the only required setting and a token
     * requested for the rewarded format.
     */
    private fun loadUnityAdsToken(getInfo: GetInfo, adNetworkParam: AdInfoInitSettings.AdNetworkParam) {
        if (!AdNetworkWorkerCommon.isEnable(adNetworkParam.adNetworkKey, "com.unity3d.ads.UnityAds")) {
            storeToken("", "")
            return
        }

        // レイテンシー計測開始
        requestStartTimes[adNetworkParam.adNetworkKey] = System.currentTimeMillis()

        try {
            val gameId = adNetworkParam.customParams?.get("game_id") ?: ""
            if (gameId.isBlank()) {
                storeToken("", "")
                return
            }

            val callback: (token: String?) -> Unit = { token: String? ->
                val bidKey = adNetworkParam.adNetworkKey
                var bidValue = ""
                if (!token.isNullOrBlank()) {
                    bidValue = token
                }
                storeToken(bidKey, bidValue)
                if (bidValue.isNotBlank()) {
                    AdfurikunEventTracker.sendRTBInfoFetchTokenSuccess(
                        getInfo,
                        adNetworkParam.adNetworkKey,
                        getTokenLatency(adNetworkParam.adNetworkKey)
                    )
                } else {
                    val errorInfo = EventErrorInfo(
                        "token_fail",
                        0,
                        "token is null or blank"
                    )
                    AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                        getInfo, adNetworkParam.adNetworkKey,
                        getTokenLatency(adNetworkParam.adNetworkKey), errorInfo
                    )
                }
            }

            if (!UnityAds.isInitialized()) {
                UnityAds.initialize(AdfurikunSdk.getAppContext(), gameId, AdfurikunSdk.isAdNetworkTestMode(),
                    object : IUnityAdsInitializationListener {
                        override fun onInitializationComplete() {
                            UnityAds.getToken(TokenConfiguration(AdFormat.REWARDED)) { token ->
                                callback(token)
                            }
                        }

                        // The error's ordinal is sent as the code, or 0 when the error is null.
                        override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, msg: String?) {
                            storeToken("", "")
                            val errorInfo = EventErrorInfo(
                                "token_fail",
                                error?.ordinal ?: 0,
                                msg
                            )
                            AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                                getInfo,
                                adNetworkParam.adNetworkKey,
                                getTokenLatency(adNetworkParam.adNetworkKey),
                                errorInfo
                            )
                        }
                    })
            } else {
                UnityAds.getToken(TokenConfiguration(AdFormat.REWARDED)) { token ->
                    callback(token)
                }
            }
        } catch (e: Exception) {
            // Exceptions here are reported with code 1, as on the Pangle path.
            storeToken("", "")
            val errorInfo = EventErrorInfo(
                "token_fail",
                1,
                "exception in loadUnityAdsToken: ${e.message ?: "unknown error"}"
            )
            AdfurikunEventTracker.sendRTBInfoFetchTokenFail(
                getInfo,
                adNetworkParam.adNetworkKey,
                getTokenLatency(adNetworkParam.adNetworkKey),
                errorInfo
            )
        }
    }

    @Synchronized
    private fun storeToken(adNetworkKey: String, token: String) {
        // Results that arrive after finishTokenLoading are dropped here without touching the
        // count.
        if (!loading) return
        pendingCount--
        if (token.isNotBlank()) {
            // A blank token uses up a pending slot but adds nothing, so a failure only shortens
            // the wait.
            tokenMap?.put(adNetworkKey, token)
        }
        if (pendingCount == 0) {
            finishTokenLoading(tokenMap)
        }
    }

    /**
     * Runs on the worker thread and sends whatever tokens have arrived so far, which may be an
     * empty map.
     */
    private fun onTokenTimeout() {
        finishTokenLoading(tokenMap)
    }

    @Synchronized
    private fun finishTokenLoading(bidKeyTokenMap: HashMap<String, String>?) {
        // Whichever comes first, the count reaching zero or the timeout, does the work; the later
        // call returns here.
        if (!loading) return
        loading = false

        timeoutRunnable?.let { runnable ->
            handler?.removeCallbacks(runnable)
        }
        timeoutRunnable = null

        // The pending timeout was removed just above, so quitting the thread cannot run it
        // afterwards.
        handlerThread?.quitSafely()
        handlerThread = null
        handler = null

        AdfurikunEventTracker.setResponseTokenTime(appId)

        // The listener is called while this object's lock is held, so other threads calling a
        // synchronized method of this manager wait until it returns.
        listener?.onSuccess(bidKeyTokenMap)
    }
}
