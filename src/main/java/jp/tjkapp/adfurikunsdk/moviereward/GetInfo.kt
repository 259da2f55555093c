/*
 * Fetches, caches and serves an app's ad configuration (AdInfo), either from the getInfo endpoint
 * or from the info endpoint. getAdInfo answers from memory or from the cache file while the
 * configuration is still valid. Otherwise it starts a background GetInfoUpdateTask through
 * startFetch, returns null, and the result reaches the GetInfoListener later. The task sends one
 * request and retries it once. It validates, saves and filters the response, then reports to the
 * listener, guarded by a 5000 ms timer on its own HandlerThread; cancelTask lets only one of the
 * task and the timer report. For the info endpoint, loadBiddingTokens can hold back the success
 * report: token loading ends in startUpdateTask, and that INFO_REFRESH task reports instead.
 * Shared state is adInfo, updateTask, infoId and chainId, and biddingParams.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.HandlerThread
import java.util.Collections
import java.util.Date
import java.util.UUID
import jp.tjkapp.adfurikunsdk.moviereward.rtb.AdfurikunRTBTokenManager
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONException
import org.json.JSONObject

internal class GetInfo(
    val appId: String, // アプリID
    userAgent: String?, // UA
    val adType: Int, // 広告コンテナの広告タイプ
    val sessionId: String, // アプリを開いてからのセッションID
    mediator: BaseMediatorCommon?
) {

    /**
     * Every use is null-safe, so a null mediator just yields no refresh reasons. With no reasons,
     * loadBiddingTokens returns false and results go straight to the listener.
     */
    var mediator: BaseMediatorCommon? = mediator

    /**
     * The in-memory configuration. handleResponse replaces it after filtering, and getAdInfo fills
     * it from adInfoCache when null. On INFO_REFRESH, mergeRefreshInfo changes the existing object
     * in place rather than swapping it.
     */
    var adInfo: AdInfo? = null

    /**
     * The running fetch thread. startFetch and startUpdateTask read it under the GetInfo monitor
     * to avoid starting a second task. It is cleared by run's finally, cancelAndReset and destroy.
     */
    private var updateTask: GetInfoUpdateTask? = null

    /**
     * Read from the worker thread and from the timeout thread. Setting it to null through destroy
     * silences any later report.
     */
    private var listener: GetInfoListener? = null

    // getinfo更新結果を知らせるインターフェイス
    interface GetInfoListener {
        // 更新成功
        fun updateSuccess(adInfo: AdInfo)

        // 更新失敗
        fun updateFail(
            failType: Int,
            reason: String?,
            apiType: ApiType,
            e: Exception?
        )
    }

    // getinfo更新Task
    internal inner class GetInfoUpdateTask(private var apiType: ApiType) : Thread() {
        /**
         * Stays 0 when no response arrived, e.g. when the timeout fires first. -2 is one of the
         * codes checked on the retry.
         */
        private var returnCode = 0
        /**
         * The server's non-blank error message overrides this field. The set*Failure helpers only
         * fill it when it is still blank.
         */
        private var statusMessage: String? = null
        /**
         * Set only when performRequest catches an exception; passed to updateFail unchanged.
         */
        private var lastException: Exception? = null
        private var cancelled = false
        /**
         * Recomputed at the start of every request and read by isInfoApiFallback and the
         * useInfoApiReason choice.
         */
        private var fromInfoApi = false
        private var fallbackActive = false

        // タイムアウト管理
        private var timeoutHandler: Handler? = null // タイマーを動かすHandler
        /**
         * Created lazily by startTimeoutTimer and nulled by clearTimeoutTimer, so each task run
         * gets a fresh timer.
         */
        private var timeoutRunnable: Runnable? = null // タイマー
        private val timeoutThreadName = "getinfo_timeout_thread_name" // HandlerThreadの名前
        private val timeoutMs: Long = 5000 // タイムアウト時間

        /**
         * Only raises a flag: the thread and its request keep running, and the flag is checked
         * after severe errors are sent, so only the listener callbacks and the timeout are
         * suppressed. True only for the first call, so of the task and its timeout just one goes
         * on to the listener.
         */
        @Synchronized
        internal fun cancelTask(): Boolean {
            // 止めるのではなくてupdateSuccessもupdateFailも呼ばない
            val first = !cancelled
            cancelled = true
            return first
        }

        /**
         * The finally stops the timeout timer and clears the outer updateTask while it still holds
         * this task, so startFetch and startUpdateTask can start a new task once this one ends,
         * even after an exception, and a task started from this one stays there for destroy.
         */
        override fun run() {
            try {
                performRequest()
            } finally {
                clearTimeoutTimer()
                synchronized(this@GetInfo) { if (updateTask === this) updateTask = null }
            }
        }

        /**
         * cancelTask's result is ignored here: callers have already claimed the report, and this
         * call only keeps the flag set. Unlike run's finally, it clears updateTask without
         * checking identity, so a task started afterwards (startFetch, startUpdateTask) is not
         * wiped.
         */
        private fun cancelAndReset() {
            cancelTask()
            clearTimeoutTimer()
            updateTask = null
        }

        /**
         * Always returns false so callers can assign the result straight to success. The prefix
         * follows isInfoApiFallback, not the URL that was actually called.
         */
        private fun setTimeoutFailure(): Boolean {
            if (statusMessage.isNullOrBlank()) {
                statusMessage =
                    if (isInfoApiFallback()) "info failed because HttpStatus.SC_REQUEST_TIMEOUT"
                    else "getInfo failed because HttpStatus.SC_REQUEST_TIMEOUT"
            }
            return false
        }

        /**
         * Same contract as setTimeoutFailure: the message is filled only if blank, and the result
         * is always false.
         */
        private fun setBadRequestFailure(): Boolean {
            if (statusMessage.isNullOrBlank()) {
                statusMessage =
                    if (isInfoApiFallback()) "info failed because HttpStatus.SC_BAD_REQUEST(sc400)"
                    else "getInfo failed because HttpStatus.SC_BAD_REQUEST(sc400)"
            }
            return false
        }

        /**
         * Same contract as setTimeoutFailure, used when the retry returned -2.
         */
        private fun setExceptionFailure(): Boolean {
            if (statusMessage.isNullOrBlank()) {
                statusMessage =
                    if (isInfoApiFallback()) "info failed because Exception Error"
                    else "getInfo failed because Exception Error"
            }
            return false
        }

        /**
         * Both flags must hold. Example: the info API is enabled and apiType is INFO_INIT, but the
         * current time is not past the saved fallback time, so the getInfo endpoint is called.
         */
        private fun isInfoApiFallback(): Boolean = fromInfoApi && fallbackActive

        /**
         * Runs on the task thread: request, optional single retry, parse and save, then one report
         * to the listener unless the timeout or cancelTask got there first.
         */
        private fun performRequest() {
            var result: ApiAccessUtil.WebAPIResult? = null
            var success = false
            try {
                // Started before any network call, so a request that hangs still reports after
                // 5000 ms.
                startTimeoutTimer()
                AdfurikunApplicationLogSender.sendApplicationLog(
                    "request_getinfo",
                    appId
                )

                fromInfoApi = FileUtil.isUseInfoApi(appId) &&
                    (apiType == ApiType.INFO_INIT || apiType == ApiType.INFO_REFRESH)
                // Compares against a per-app time stored by saveInfoApiFallbackTime when an info
                // INIT request fails. Until that time passes, this task uses getInfo.
                fallbackActive = System.currentTimeMillis() > FileUtil.getInfoApiFallbackTime(appId)

                result = if (isInfoApiFallback()) {
                    // INFO_REFRESH gets a new infoId but keeps chainId, sends the bidding tokens,
                    // and records request and response times. INFO_INIT starts a new chain by
                    // making chainId equal to the new infoId.
                    if (apiType == ApiType.INFO_REFRESH) {
                        infoId = InfoIdGenerator.generate()
                        AdfurikunEventTracker.setRequestInfoRefreshTime(appId)
                        val r = ApiAccessUtil.newInfo(appId, mUserAgent, infoId, chainId, sessionId, biddingParams, mediator, apiType)
                        AdfurikunEventTracker.setResponseInfoRefreshTime(appId)
                        r
                    } else {
                        infoId = InfoIdGenerator.generate()
                        chainId = infoId
                        ApiAccessUtil.newInfo(appId, mUserAgent, infoId, chainId, sessionId, mediator, apiType)
                    }
                } else {
                    ApiAccessUtil.getInfo(appId, mUserAgent)
                }

                // If result is still null after an exception, the catch below runs, and success
                // stays false.
                returnCode = result.returnCode
                if (result.errorMessage.isNotBlank()) {
                    statusMessage = result.errorMessage
                }
                // 200 is parsed and 400 fails at once. Any other first code, e.g. 500, triggers
                // one retry that reuses the same infoId and chainId. On the retry, codes other
                // than 200, 400, 408 and -2 leave success false with only the server message.
                when (returnCode) {
                    HttpStatusCode.OK.value -> {
                        success = handleResponse(result)
                    }
                    HttpStatusCode.BAD_REQUEST.value -> {
                        success = setBadRequestFailure()
                    }
                    else -> {
                        // 一度だけ再リクエストする
                        result = if (isInfoApiFallback()) {
                            if (apiType == ApiType.INFO_REFRESH) {
                                ApiAccessUtil.newInfo(appId, mUserAgent, infoId, chainId, sessionId, biddingParams, mediator, apiType)
                            } else {
                                ApiAccessUtil.newInfo(appId, mUserAgent, infoId, chainId, sessionId, mediator, apiType)
                            }
                        } else {
                            ApiAccessUtil.getInfo(appId, mUserAgent)
                        }

                        returnCode = result.returnCode
                        if (result.errorMessage.isNotBlank()) {
                            statusMessage = result.errorMessage
                        }
                        when (returnCode) {
                            HttpStatusCode.OK.value -> {
                                success = handleResponse(result)
                            }
                            HttpStatusCode.BAD_REQUEST.value -> {
                                success = setBadRequestFailure()
                            }
                            HttpStatusCode.SC_REQUEST_TIMEOUT.value -> {
                                success = setTimeoutFailure()
                            }
                            -2 -> {
                                success = setExceptionFailure()
                            }
                        }
                    }
                }

                // The label comes from the URL actually called, which can differ from
                // isInfoApiFallback when a message is built.
                AdfurikunDebugLogEventManager.addDebugLogEvent(
                    appId,
                    if (result.url.contains(ApiAccessUtil.infoUrl))
                        "info response code: $returnCode, message: $statusMessage"
                    else
                        "getInfo response code: $returnCode, message: $statusMessage"
                )

                LogUtil.v("adfurikun", "StatusCode:$returnCode, Message:$statusMessage")
            } catch (e: Exception) {
                // Network or parsing exceptions end here. The stored exception goes to updateFail
                // if this task wins the report.
                lastException = e
            }

            // Sent for every failure before the cancel check, so even a cancelled or timed-out
            // task reports it.
            if (!success) {
                val statusCodeMessage = StringBuilder().run {
                    if (result?.url?.contains(ApiAccessUtil.infoUrl) == true) {
                        append("info")
                    } else {
                        append("getInfo")
                    }
                    append(" statusCode: ")
                    append(returnCode)
                    append(", message: ")
                    append(statusMessage)
                }.toString()
                AdfurikunEventTracker.sendSevereError(
                    null, statusCodeMessage, null, appId, null, null
                )
            }


            // タスクキャンセル状態ならここで処理を停止する
            if (!cancelTask()) return

            // A success with a null adInfo falls through to the failure path below.
            if (success) {
                adInfo?.let { info ->
                    if (isAdTypeMatching(info.bannerKind)) {
                        // The report is claimed before the listener runs. Clearing updateTask here
                        // lets loadBiddingTokens' startUpdateTask create the follow-up task.
                        cancelAndReset()
                        AdfurikunEventTracker.sendGetInfoFailInfo(this@GetInfo)
                        // Only info INIT requests can defer. When refresh reasons match, tokens
                        // load asynchronously, and the INFO_REFRESH task started from their
                        // callback calls updateSuccess instead of this one.
                        if (isInfoApiFallback() && apiType == ApiType.INFO_INIT && loadBiddingTokens()) {
                            return
                        }
                        if (listener != null) {
                            listener!!.updateSuccess(info)
                        }
                        mediator?.clearWeightedWFImpression()
                    } else {
                        // An ad type mismatch reports nothing to the listener; run's finally still
                        // stops the timer.
                        isGetInfoCanceled = true
                    }
                    return
                }
            }

            // Claims the failure report. After cancelAndReset, updateTask is null, so startFetch
            // below can start a new task.
            cancelAndReset()
            // A failed info INIT request is not reported. It saves a fallback time and restarts
            // through startFetch, and the new task compares the current time with that saved time
            // to choose its endpoint. The listener hears only that task's outcome.
            if (result?.url?.contains(ApiAccessUtil.infoUrl) == true && apiType == ApiType.INFO_INIT) {
                this@GetInfo.isInfoApi = false
                FileUtil.saveInfoApiFallbackTime(appId)
                startFetch(false)
            } else {
                listener?.updateFail(returnCode, statusMessage, apiType, lastException)
                AdfurikunEventTracker.setGetInfoFailInfo(returnCode, statusMessage, lastException)
            }
        }

        // 広告情報を保存し、内部インフォに登録する ダイレクトコミュニケーション向けに、エラーが出ても最後はリスナーに投げる(受け取りNG)
        private fun handleResponse(apiResult: ApiAccessUtil.WebAPIResult): Boolean {
            // Returns true only when the response has result "ok", converts to AdInfo, and saves
            // to the cache file. If only the save fails, statusMessage keeps its earlier value,
            // because neither invalid-format message applies.
            var success = false
            val label = if (apiResult.url.contains(ApiAccessUtil.infoUrl)) "info" else "getInfo"
            // レスポンスの正当性確認
            if (isValidFormat(apiResult.message)) {

                AdfurikunDebugLogEventManager.addDebugLogEvent(
                    appId,
                    "$label response. " + apiResult.message
                )

                // 情報取得、インスタンス化
                val convertedAdInfo = AdInfo.convertAdInfo(appId, apiResult.message, false)
                // For INFO_REFRESH, the parsed response is merged into the current adInfo, or used
                // alone when there is none.
                val newAdInfo = convertedAdInfo
                    ?.let { info -> if (apiType == ApiType.INFO_REFRESH) mergeRefreshInfo(adInfo, info) else info }
                    ?.also { newInfo ->
                        // キャッシュ初期化
                        if (newInfo.initializeCachedData == 1) {
                            // Runs before the new content is written, so the clear does not remove
                            // it.
                            FileUtil.clearCacheData()
                        }
                    }
                    ?.let { newInfo ->
                        // refresh_config / settings マージ後の getinfo content を組み立て
                        val getInfoContent = if (apiType == ApiType.INFO_REFRESH) {
                            // The refresh response lacks the full configuration, so the file keeps
                            // the cached content with refresh_config, and optionally settings,
                            // replaced.
                            mergeRefreshIntoCache(
                                apiResult.message,
                                newInfo.adInfoRefreshConfig?.updateDeliverySettings == true
                            )
                        } else {
                            apiResult.message
                        }
                        // info API の場合、info_id / chain_id をキャッシュに含める（SDK再起動後の復元用）
                        val contentForCache = if (apiResult.url.contains(ApiAccessUtil.infoUrl)) {
                            newInfo.infoId = this@GetInfo.infoId
                            newInfo.chainId = this@GetInfo.chainId
                            if (getInfoContent.isNotBlank()) {
                                JSONObject(getInfoContent)
                                    .put("info_id", this@GetInfo.infoId)
                                    .put("chain_id", this@GetInfo.chainId)
                                    .toString()
                            } else {
                                getInfoContent
                            }
                        } else {
                            getInfoContent
                        }
                        // 保存
                        val updateTime = Date().time
                        if (saveCacheContent(contentForCache, updateTime)) {
                            // 成功
                            statusMessage =
                                if (apiResult.url.contains(ApiAccessUtil.infoUrl)) "info is saved"
                                else "getInfo is saved"
                            // 次回情報更新タイムアウトを登録
                            newInfo.expirationMs = updateTime + getNextLoadIntervalMs()
                            // The stored auto-load flag mirrors the new loadMode on each
                            // successful save: set when it is 1, removed otherwise.
                            if (newInfo.loadMode == 1) {
                                FileUtil.saveAdfAutoLoadModeCache(appId)
                            } else {
                                FileUtil.removeAdfAutoLoadModeCache(appId)
                            }
                            // 新情報インスタンスは返却
                            newInfo
                        } else {
                            // 失敗したらnullを返す
                            null
                        }
                    }

                // The settings below are applied only when the response was both converted and
                // saved.
                if (newAdInfo != null) {
                    // ネットワーク監視セットアップ
                    AdfurikunNetworkMonitoringUtil.start(
                        AdfurikunSdk.getAppContext(),
                        newAdInfo.appId,
                        FileUtil.getAdfTrackingId(),
                        "4.4.0",
                        newAdInfo.adInfoConfig.networkMonitoringEnable,
                        newAdInfo.adInfoConfig.networkMonitoringMinimumVersion ?: "",
                        newAdInfo.adInfoConfig.networkMonitoringSamplingRate
                    )

                    // data size limit
                    if (newAdInfo.adInfoConfig.maxFileSize > 0) {
                        // These limits, and the ones after them, are stored only when positive, so
                        // zero or negative values keep the earlier stored setting.
                        FileUtil.saveEventMaxFileSize(newAdInfo.adInfoConfig.maxFileSize)
                    }

                    // max queueing
                    if (newAdInfo.adInfoConfig.maxQueuingEventCount > 0) {
                        FileUtil.saveEventMaxQueueingSize(newAdInfo.adInfoConfig.maxQueuingEventCount)
                    }

                    // resend min interval
                    if (newAdInfo.adInfoConfig.resendMinInterval > 0) {
                        FileUtil.saveResendMinInterval(newAdInfo.adInfoConfig.resendMinInterval)
                    }

                    // remove count
                    if (newAdInfo.adInfoConfig.retryCountForRemove > 0) {
                        FileUtil.saveRetryCountForRemove(newAdInfo.adInfoConfig.retryCountForRemove)
                    }

                    // remain percentages
                    if (newAdInfo.adInfoConfig.remainQueuePercentage > 0) {
                        FileUtil.saveRemainQueuePercentage(newAdInfo.adInfoConfig.remainQueuePercentage)
                    }

                    // フィルタは元の配列からコンディションマッチングしてコピーするので順番を守って線形適用
                    adInfo = filterForGoogleFamilies(newAdInfo)
                    adInfo = applyDebugWeights(adInfo)
                    adInfo = filterForMinors(adInfo)

                    // Uses the filtered adInfo, so debugForceStop from the new response can turn
                    // forced events off.
                    updateForceSendEvent(adInfo)

                    // test mode
                    val testModeForceStop = adInfo?.testModeForceStop ?: 0
                    AdfurikunSdk.setTestModeForceStop(testModeForceStop)

                    // 今回のgetinfoに寄って、初めてやるべき処理を行う
                    AdfurikunEventTracker.sendDiscardedEvent(this@GetInfo)

                    // debug setting warnings
                    reportForceEventErrors()

                    // debug information
                    AdfurikunDebugLogEventManager.setDebugLogEventInfo(this@GetInfo)

                    // event level
                    AdfurikunEventTracker.setCurrentEventLevel((adInfo?.eventLevel ?: 1))

                    // getinfoApi情報を保存
                    if (this.apiType == ApiType.GET_INFO) {
                        methodGetInfo = "network_getinfo"
                        isInfoApi = false
                        // どのエラーの時にinfo APIにならず getInfo APIになったかの場合わけ
                        useInfoApiReason = when {
                            // SDK アップデートでフラグが消えたパターン
                            FileUtil.isPreviousVersionUseInfoApi(appId) -> {
                                FileUtil.removePreviousVersionUseInfoApi(appId)
                                "sdk_update"
                            }
                            // フォールバックでgetInfo APIになった
                            fromInfoApi && !fallbackActive -> "fallback"
                            // 初回アクセス時に、フォールバックせずgetInfo APIとなった
                            !fromInfoApi && adInfo?.useInfoApi == 1 -> "first_access"
                            else -> ""
                        }

                        // Read by the next startFetch through isUseInfoApi: a value of 1 makes the
                        // next task INFO_INIT.
                        FileUtil.saveInfoApiFallbackDuration(appId, adInfo?.infoFallbackDuration)
                        FileUtil.saveUseInfoApi(appId, adInfo?.useInfoApi == 1)
                    } else {
                        // info API刷新の場合、有効リフレッシュ理由判定のため既存を破壊
                        mediator?.clearRefreshReasons()
                        if (apiType == ApiType.INFO_INIT) {
                            mediator?.addRefreshReason(BaseMediatorCommon.RefreshReason.AFTER_INIT)
                            methodGetInfo = "network_init_info"
                        } else {
                            methodGetInfo = "network_refresh_info"
                        }
                        // info取得フラグ
                        isInfoApi = true
                    }
                    success = true
                } else if (convertedAdInfo == null) {
                    statusMessage = "$label failed because invalid format1"
                }
            } else {
                statusMessage = "$label failed because invalid format2"
            }

            // 成功失敗の返却
            return success
        }

        /**
         * True only for a non-empty JSON object whose result is "ok". For "error", it logs
         * values.message and returns false. A parse failure sends a severe error and returns
         * false.
         */
        fun isValidFormat(getInfoString: String): Boolean {
            var ret = false
            if (getInfoString.length > 0) {
                try {
                    val json = JSONObject(getInfoString)
                    if (json.has("result")) {
                        when (json.getString("result")) {
                            "ok" -> ret = true
                            "error" -> {
                                if (json.has("values")) {
                                    // values is read with getString and parsed again, so it may
                                    // arrive as an object or as a JSON string.
                                    val values = JSONObject(json.getString("values"))
                                    if (values.has("message")) {
                                        LogUtil.severe(values.optString("message"))
                                    }
                                }
                            }
                        }
                    }
                } catch (e: JSONException) {
                    LogUtil.e("adfurikun", "JSONException")
                    LogUtil.e("adfurikun", e)
                    AdfurikunEventTracker.sendSevereError(
                        null, (if (isInfoApiFallback()) "info " else "getInfo ") + e.localizedMessage, null, appId, null, null
                    )
                }
            }
            return ret
        }

        /**
         * Reads the old time and content before writing. If any write throws, both are written
         * back and false is returned.
         */
        private fun saveCacheContent(newCache: String, newTime: Long): Boolean {
            var ret = false

            // バックアップ
            val infoPath = FileUtil.getGetInfoFilePath(appId)
            val oldTime = FileUtil.getGetInfoUpdateTime(appId)
            val oldContent = FileUtil.loadStringFile(infoPath)

            try {
                // キャッシュ保存
                FileUtil.saveGetInfoUpdateTime(appId, newTime)
                FileUtil.deleteFile(infoPath)
                FileUtil.saveStringFile(infoPath, newCache)
                ret = true
            } catch (e: Exception) {
                // 戻す
                FileUtil.saveGetInfoUpdateTime(appId, oldTime)
                FileUtil.saveStringFile(infoPath, oldContent)
            }

            return ret
        }

        // タイムアウト監視
        // 通信の切断中に、キャンセルがかかったりして処理が止まってる場合、タイムアウトを起こすためのタイマー
        // またキャンセルがかかった場合はタイムアウト処理を行わない
        @Synchronized
        private fun startTimeoutTimer() {
            if (timeoutHandler == null) {
                // The timer runs on its own HandlerThread, so it can fire while the task thread is
                // blocked in a request.
                val handlerThread = HandlerThread(timeoutThreadName)
                handlerThread.start()
                timeoutHandler = Handler(handlerThread.looper)
            }

            if (timeoutRunnable == null) {
                // Does nothing unless it wins cancelTask. Example: a request still hanging after
                // 5000 ms yields updateFail with returnCode 0 and a request-timeout message, while
                // the task's own later report is skipped.
                timeoutRunnable = Runnable {
                    if (cancelTask()) {
                        cancelAndReset()
                        setTimeoutFailure()
                        if (listener != null) {
                            listener!!.updateFail(returnCode, statusMessage, apiType, lastException)
                        }
                        AdfurikunApplicationLogSender.sendApplicationLog(
                            "timeout_fired", appId
                        )
                    }
                }
            }

            // Removing before posting restarts the countdown rather than queuing a second run.
            timeoutRunnable?.let { runnable ->
                timeoutHandler?.removeCallbacks(runnable)
                timeoutHandler?.postDelayed(runnable, timeoutMs)
            }
        }

        /**
         * Safe to call twice: the second call finds null fields. quitSafely ends the
         * HandlerThread, so each task run leaves no timer thread behind.
         */
        @Synchronized
        private fun clearTimeoutTimer() {
            timeoutRunnable?.let { runnable ->
                timeoutHandler?.removeCallbacks(runnable)
            }
            timeoutHandler?.looper?.quitSafely()
            timeoutHandler = null
            timeoutRunnable = null
        }
    }

    /**
     * GET_INFO always calls getInfo. INFO_INIT and INFO_REFRESH call the info endpoint only when
     * isInfoApiFallback holds.
     */
    enum class ApiType {
        GET_INFO,
        INFO_INIT,
        INFO_REFRESH
    }
    /**
     * Holds a failure's time, code and message as plain mutable fields.
     */
    data class FailInfo(
        var failTime: Int,
        var code: Int,
        var message: String
    )
    // Network Monitoring
    var enableNetworkMonitoring = 0

    // 毎回イベント通知するか
    var isForceSendEvent = false

    /**
     * Set to true when the configuration's bannerKind does not match adType. Nothing in this class
     * sets it back to false.
     */
    var isGetInfoCanceled: Boolean = false
        private set

    /**
     * Records which path produced adInfo. isInfoApi also decides whether filterLegacyNetworks
     * drops keys in adInfoCache.
     */
    var methodGetInfo = "network_getinfo"
    var isInfoApi = false
    var useInfoApiReason: String = ""
    /**
     * chainId starts as the infoId of an INIT request, is kept across INFO_REFRESH requests, and
     * is restored from the cached AdInfo in getAdInfo.
     */
    private var infoId: String = ""
    private var chainId: String = ""
    var mUserAgent: String = ""
    /**
     * Synchronized because the token callback fills it while an INFO_REFRESH task may read it.
     */
    private val biddingParams: MutableList<ApiAccessUtil.BiddingParam> = Collections.synchronizedList(mutableListOf())

    /**
     * Returns false when no accepted refresh reason is pending. Otherwise it sends the refresh
     * event, clears the old tokens and starts asynchronous loading, and returning true tells
     * callers to wait for the listener.
     */
    private fun loadBiddingTokens(): Boolean {
        val matchRefreshReasons = getMatchRefreshReasons()
        if (matchRefreshReasons.isEmpty()) {
            return false
        }

        AdfurikunEventTracker.sendRefresh(
            mediator,
            getAcceptableRefreshReasons(),
            matchRefreshReasons
        )

        biddingParams.clear()
        val tokenManager = AdfurikunRTBTokenManager()
        val initSettings = adInfo?.adInfoInitSettings
        tokenManager.loadTokens(this, initSettings, object : AdfurikunRTBTokenManager.Listener {
            override fun onSuccess(bidKeyTokenMap: HashMap<String, String>?) {
                bidKeyTokenMap?.forEach { (key, value) ->
                    val biddingParam = ApiAccessUtil.BiddingParam().also {
                        it.adNetworkKey = key
                        it.token = value
                        // Null when the network needs no GDPR consent; otherwise the consent
                        // decision for that network, or null if the key maps to no network.
                        it.hasGdprConsent = if (initSettings?.adNetworkParams?.get(key)?.isGdprConsentRequired == true) {
                            AdfurikunAdNetwork.getAdNetworkFromKey(key)?.let { adNetwork ->
                                AdfurikunMovieOptions.isUMPAllowAdNetwork(adNetwork)
                            }
                        } else {
                            null
                        }
                    }
                    biddingParams.add(biddingParam)
                }
                // Starts an INFO_REFRESH task only if none is alive, carrying the tokens just
                // collected.
                startUpdateTask()
            }
        })
        return true
    }

    /**
     * "0" until createLoadId runs.
     */
    var loadId: String = "0"
    val trackingIdInfo: MutableMap<String, String> = mutableMapOf()

    fun setGetInfoListener(listener: GetInfoListener?) {
        this.listener = listener
    }

    /**
     * Keeps at most 10 entries in iteration order, skips empty keys, cuts keys to 50 and values to
     * 100 characters, and turns null values into "". Two keys sharing their first 50 characters
     * collapse into one, with the later value winning, and leave room for a further entry.
     */
    fun setTrackingIdInfo(customParams: Map<String, String>?) {
        trackingIdInfo.clear()

        if (customParams == null) {
            return
        }

        val limitSize = 10
        val limitKeyLength = 50
        val limitValueLength = 100
        val iterator = customParams.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (trackingIdInfo.size < limitSize) {
                val tmpKey = entry.key
                val tmpValue: String? = entry.value
                if (tmpKey.isNotEmpty()) {
                    val key = if (tmpKey.length > limitKeyLength) {
                        tmpKey.substring(0, limitKeyLength)
                    } else {
                        tmpKey
                    }
                    val value =
                        if (tmpValue != null) if (tmpValue.length > limitValueLength) tmpValue.substring(0, limitValueLength) else tmpValue else ""
                    trackingIdInfo[key] = value
                }
            } else {
                break
            }
        }
    }

    /**
     * Runs after the property initializers above, so mUserAgent holds "" or the given user agent
     * before any request.
     */
    init {
        this.mUserAgent = userAgent ?: ""
        AdfurikunApplicationLogSender.sendApplicationLog(
            "initialize_appid", appId
        )
    }

    // refresh_config をキャッシュに即時反映し、updateDeliverySettings=true の場合のみ settings も反映する
    private fun mergeRefreshIntoCache(refreshMessage: String, updateDeliverySettings: Boolean): String {
        val cachedContent = FileUtil.loadStringFile(FileUtil.getGetInfoFilePath(appId))
        if (cachedContent.isBlank()) {
            return refreshMessage
        }
        return try {
            val cachedJson = JSONObject(cachedContent)
            val refreshJson = JSONObject(refreshMessage)
            if (refreshJson.has("refresh_config")) cachedJson.put("refresh_config", refreshJson.get("refresh_config"))
            if (updateDeliverySettings && refreshJson.has("settings")) cachedJson.put("settings", refreshJson.get("settings"))
            cachedJson.toString()
        } catch (e: Exception) {
            cachedContent
        }
    }

    /**
     * Matches by enum ordinal. Example: accepted {0, 2} selects the first and third declared
     * reasons, so reordering RefreshReason changes the meaning.
     */
    private fun getAcceptableRefreshReasons(): HashSet<BaseMediatorCommon.RefreshReason> {
        val cachedRefreshIds = this.adInfo?.adInfoRefreshConfig?.acceptableReasons ?: setOf()
        return BaseMediatorCommon.RefreshReason.values().filter {
            cachedRefreshIds.contains(it.ordinal)
        }.toHashSet()
    }

    // 受け付け可能なリフレッシュ理由のうち、メディエーターに溜まっているものを返す
    fun getMatchRefreshReasons(): List<BaseMediatorCommon.RefreshReason> {
        if (adInfo?.adInfoRefreshConfig?.isNeedRefresh() == true) {
            mediator?.addRefreshReason(BaseMediatorCommon.RefreshReason.REFRESH_DUE_ELAPSED)
        }
        val acceptableReasons = getAcceptableRefreshReasons()
        return mediator?.refreshReasons?.filter { acceptableReasons.contains(it) } ?: emptyList()
    }

    /**
     * Hands a cache refresh to AdfurikunGetInfoUpdate only when the startup-cache option is on for
     * this app.
     */
    @Synchronized
    private fun scheduleCacheUpdate() {
        if (AdfurikunMovieOptions.isStartupCacheRegardlessOfExpiring(appId)) {
            // 起動時は必ず新しいキャッシュを用意しておく
            AdfurikunGetInfoUpdate.update(appId, mUserAgent, getNextLoadIntervalMs())
        }
    }

    /**
     * Never interrupts a live task, and always requests INFO_REFRESH so the new tokens are sent.
     */
    @Synchronized
    private fun startUpdateTask() {
        if (updateTask == null || !updateTask!!.isAlive) {
            AdfurikunSdk.fetchAdvertisingInfoAsync()
            // refresh 情報を更新するため INFO_REFRESH でリクエスト。
            updateTask = GetInfoUpdateTask(ApiType.INFO_REFRESH)
            updateTask!!.start()
        }
    }

    /**
     * Seconds to milliseconds, defaulting to 3600 s; e.g. nextLoadInterval 600 gives 600000.
     */
    private fun getNextLoadIntervalMs() = (adInfo?.nextLoadInterval ?: 3600).toLong() * 1000

    /**
     * debugForceStop == 1 from the server overrides the debug flag.
     */
    private fun updateForceSendEvent(adInfo: AdInfo?) {
        isForceSendEvent = AdfurikunDebugUtility.isForceSendEvent
        if (adInfo != null && adInfo.debugForceStop == 1) {
            isForceSendEvent = false
        }
    }

    // 広告種類が一致しているかの判定　初期値は-1なのでtrue
    private fun isAdTypeMatching(kind: Int): Boolean {
        // Compares type names, so different kind values with the same name still match. A mismatch
        // also reports the app id error.
        return if (adType == -1 ||
                kind == -1 ||
                AdfurikunSdk.getAdTypeName(kind) == AdfurikunSdk.getAdTypeName(adType)) {
            // 取得しようとしているという相違がない場合: 広告系は大丈夫
            true
        } else {
            AdfurikunSdk.validateAppIdError(appId, adType, kind)
            false
        }
    }

    /**
     * Each flag is reset before sending, so each warning is sent once per time it is raised.
     */
    private fun reportForceEventErrors() {
        if (AdfurikunDebugUtility.isForceSendEventSevere) {
            AdfurikunDebugUtility.isForceSendEventSevere = false
            AdfurikunEventTracker.sendSevereError(
                null, "force send event is on.", this, null, null, null)
        }
        if (AdfurikunDebugUtility.isAdNetworkInformationSevere) {
            AdfurikunDebugUtility.isAdNetworkInformationSevere = false
            AdfurikunEventTracker.sendSevereError(
                null, "adnetwork information is set.", this, null, null, null)
        }
    }

    // ロードIDの作成
    fun createLoadId() {
        // A new random id for every load.
        loadId = UUID.randomUUID().toString()
        // ロード開始時間を設定
        AdfurikunEventTracker.setLoadTime(appId)
    }

    // Taskの停止
    fun destroy() {
        // Only suppresses reports; the thread keeps running and may still save the cache and
        // replace adInfo.
        if (updateTask != null && updateTask!!.isAlive) {
            updateTask!!.cancelTask()
            updateTask = null
        }
        setGetInfoListener(null)
    }

    // 強制情報更新
    fun forceUpdate() {
        // 更新スレッドは止めずに情報だけ無視して、直接取得する
        startFetch(true)
    }

    // 有効期限切れ、キャッシュがない場合に情報取得を開始する
    @Synchronized
    private fun startFetch(interrupt: Boolean) {
        // With interrupt true, a new task replaces the reference even while one is alive. The
        // previous task is not cancelled here, and its finally leaves the new reference alone
        // because of the identity check.
        if (interrupt || updateTask == null || !updateTask!!.isAlive) {
            AdfurikunSdk.fetchAdvertisingInfoAsync()
            updateTask = GetInfoUpdateTask(
                if (FileUtil.isUseInfoApi(appId)) ApiType.INFO_INIT else ApiType.GET_INFO
            )
            updateTask!!.start()
        }
    }

    /**
     * A null return means the configuration will arrive through the listener, or, when
     * isGetInfoCanceled becomes true, not at all.
     */
    fun getAdInfo(settings: CacheExpirationSettings): AdInfo? {
        // Because && binds tighter than ||, this reads: cache disabled, or (SDK_SETTINGS and
        // startup cache off).
        if (AdfurikunMovieOptions.disableAdNetworkInfoCache ||
            CacheExpirationSettings.SDK_SETTINGS == settings &&
            !AdfurikunMovieOptions.isEnableStartupCache
        ) {
            // キャッシュを使わないので、常に情報取得を行う
            AdfurikunEventTracker.setRequestGetinfoTime(appId)
            startFetch(false)
            return null
        }

        // adInfoがnullのときはキャッシュから設定する
        if (adInfo == null) {
            AdfurikunEventTracker.setRequestGetinfoTime(appId)
            // キャッシュファイルの内容を取得する
            adInfo = adInfoCache
        }

        if (adInfo != null) {
            // Restoring the ids from the cached configuration lets the next INFO_REFRESH continue
            // the saved chain.
            infoId = adInfo!!.infoId
            chainId = adInfo!!.chainId
            // Recomputed on every call. Example: saved at time T with a 3600 s interval, it
            // expires at T + 3600000.
            adInfo!!.expirationMs = FileUtil.getGetInfoUpdateTime(appId) + getNextLoadIntervalMs()

            if (adInfo!!.isOverExpiration) {
                AdfurikunEventTracker.setRequestGetinfoTime(appId)
                // 取得した情報が既に有効期限切れだったらしばらくお待ち頂く
                startFetch(false)
                return null
            } else {
                if (isAdTypeMatching(adInfo!!.bannerKind)) {
                    // True means tokens are loading and an INFO_REFRESH task will report, so
                    // callers get null now.
                    if (loadBiddingTokens()) {
                        return null
                    }
                    AdfurikunEventTracker.setResponseGetinfoTime(appId)
                    scheduleCacheUpdate()
                } else {
                    isGetInfoCanceled = true
                    return null
                }
            }
        } else {
            AdfurikunEventTracker.setRequestGetinfoTime(appId)
            // キャッシュがないので情報取得が終わるまでしばらくお待ち頂く
            startFetch(false)
        }

        return adInfo
    }

    /**
     * Reads and parses the file on every access. Filter order: families, legacy keys, debug
     * weights, minors. A null conversion passes through every filter as null.
     */
    val adInfoCache: AdInfo?
        // キャッシュファイルの内容からAdInfoを返却する。
        get() {
            val content = FileUtil.loadStringFile(FileUtil.getGetInfoFilePath(appId))
            val newAdInfo = filterForMinors(applyDebugWeights(filterLegacyNetworks(filterForGoogleFamilies(AdInfo.convertAdInfo(appId, content, true)))))
            // Also updates the forced-event flag and event level, so reading this property changes
            // SDK state.
            updateForceSendEvent(newAdInfo)
            AdfurikunEventTracker.setCurrentEventLevel(newAdInfo?.eventLevel ?: 1)
            return newAdInfo
        }

    // 有効期限確認
    fun isOverExpiration(adInfo: AdInfo): Boolean {
        adInfo.expirationMs = FileUtil.getGetInfoUpdateTime(appId) + getNextLoadIntervalMs()
        return adInfo.isOverExpiration
    }

    enum class CacheExpirationSettings {
        SDK_SETTINGS, SERVER_SETTINGS
    }

    /**
     * Applies only when the option is exactly true; null counts as off. Details are filtered in
     * place on the same object.
     */
    private fun filterForGoogleFamilies(adInfo: AdInfo?): AdInfo? {
        if (adInfo == null || AdfurikunMovieOptions.isGoogleFamiliesPolicy != true) {
            return adInfo
        }
        try {
            val newInfo = ArrayList<AdInfoDetail>()
            for (detail in adInfo.adInfoDetailArray) {
                if (isFamiliesPolicyAllowed(detail.adNetworkKey)) {
                    newInfo.add(detail)
                }
            }
            adInfo.adInfoDetailArray.clear()
            adInfo.adInfoDetailArray.addAll(newInfo)
        } catch (e: Exception) {
            return adInfo
        }
        return adInfo
    }

    /**
     * Removes four networks. Keys that map to no network take the else branch and are kept.
     */
    private fun filterForMinors(adInfo: AdInfo?): AdInfo? {
        if (adInfo == null || AdfurikunMovieOptions.effectiveUserIsMinor != true) {
            return adInfo
        }
        try {
            val newInfo = ArrayList<AdInfoDetail>()
            for (detail in adInfo.adInfoDetailArray) {
                when (AdfurikunAdNetwork.getAdNetworkFromKey(detail.adNetworkKey)) {
                    AdfurikunAdNetwork.AdNetwork.APPLOVIN,
                    AdfurikunAdNetwork.AdNetwork.VUNGLE,
                    AdfurikunAdNetwork.AdNetwork.PANGLE,
                    AdfurikunAdNetwork.AdNetwork.RTB_PANGLE -> continue
                    else -> newInfo.add(detail)
                }
            }
            adInfo.adInfoDetailArray.clear()
            adInfo.adInfoDetailArray.addAll(newInfo)
        } catch (e: Exception) {
            return adInfo
        }
        return adInfo
    }

    /**
     * Runs only when the last configuration did not come from the info API. Example: key "7501" is
     * removed, while "6001" stays.
     */
    private fun filterLegacyNetworks(adInfo: AdInfo?): AdInfo? {
        if (adInfo == null) return adInfo
        // info APIでない場合は 7 から始まるキーを除外する
        if (!this.isInfoApi) {
            try {
                val newInfo = ArrayList<AdInfoDetail>()
                for (detail in adInfo.adInfoDetailArray) {
                    if (!detail.adNetworkKey.startsWith("7")) {
                        newInfo.add(detail)
                    }
                }
                adInfo.adInfoDetailArray.clear()
                adInfo.adInfoDetailArray.addAll(newInfo)
            } catch (e: Exception) {
                return adInfo
            }
        }
        return adInfo
    }

    /**
     * Applies only when debug weights exist for this appId, there are details, and debugForceStop
     * is 0. Example: map {"6001": 50} with details 6001 and 6006 leaves only 6001, whose weight
     * becomes {"ja": 50}.
     */
    private fun applyDebugWeights(adInfo: AdInfo?): AdInfo? {
        try {
            if (adInfo != null
                && AdfurikunDebugUtility.adNetworkInfoMap.isNotEmpty()
                && AdfurikunDebugUtility.adNetworkInfoMap.containsKey(adInfo.appId)
                && adInfo.adInfoDetailArray.isNotEmpty()
                && adInfo.debugForceStop == 0) {
                AdfurikunDebugUtility.adNetworkInfoMap[adInfo.appId]?.let { adNetworkInfoMap ->
                    val newInfo = ArrayList<AdInfoDetail>()
                    for (detail in adInfo.adInfoDetailArray) {
                        if (adNetworkInfoMap.containsKey(detail.adNetworkKey)) {
                            val hash = HashMap<String, Int>()
                            hash["ja"] = adNetworkInfoMap[detail.adNetworkKey] ?: 0
                            detail.weight = hash
                            newInfo.add(detail)
                        }
                    }
                    adInfo.adInfoDetailArray.clear()
                    adInfo.adInfoDetailArray.addAll(newInfo)
                }
            }
        } catch (e: Exception) {
            return adInfo
        }
        return adInfo
    }

    /**
     * Mutates the base object. The new details and recalculated weight total are taken only when
     * updateDeliverySettings is true. Without a base, the new object is returned unchanged.
     */
    private fun mergeRefreshInfo(baseAdInfo: AdInfo?, newAdInfo: AdInfo): AdInfo {
        return baseAdInfo?.apply {
            adInfoRefreshConfig = newAdInfo.adInfoRefreshConfig
            if (adInfoRefreshConfig?.updateDeliverySettings == true) {
                adInfoDetailArray = newAdInfo.adInfoDetailArray
                calcWeightTotal()
            }
            this.refreshUpdated = true
        } ?: newAdInfo
    }

    /**
     * A fixed allow list matched as exact strings: "6030" is allowed, "6039" is not, and null or
     * any unlisted key gives false.
     */
    private fun isFamiliesPolicyAllowed(adNetworkKey: String?): Boolean {
        return when (adNetworkKey) {
            "9998",
            "9999",
            "6001",
            "6006",
            "6019",
            "6060",
            "6220",
            "7501" -> true
            "6030",
            "6031",
            "6032",
            "6033",
            "6034",
            "6035",
            "6036",
            "6037",
            "6038" -> true
            "6110",
            "6111",
            "6112",
            "6113",
            "6114",
            "6115",
            "6116",
            "6117",
            "6118",
            "6119" -> true
            "6140",
            "6141",
            "6142",
            "6143",
            "6144",
            "6145",
            "6146",
            "6147",
            "6148",
            "6149" -> true
            "6190",
            "6191",
            "6192",
            "6193",
            "6194",
            "6195",
            "6196",
            "6197",
            "6198",
            "6199" -> true
            "6200",
            "6201",
            "6202",
            "6203",
            "6204",
            "6205",
            "6206",
            "6207",
            "6208" -> true
            else -> false
        }
    }
}
