/*
 * Wraps a real-time-bidding ad network worker around the shared AdNetworkWorker lifecycle.
 * initWorker reads the bid content and content id from the options, registers an RTB cache entry
 * with the mediator, and starts the beacon tracker. preload then checks three things in turn:
 * whether a preload was already requested, whether the content has expired, and, for any worker
 * that is not an AdNetworkWorker_Rtb, the result of a win API call on a background thread.
 * Playback callbacks forward to the notify methods and send JSON beacons built from mediator,
 * device and content data.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbConstants
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbContent
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbErrorType
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.beacon.AdfurikunRTBBeaconTracker
import org.json.JSONArray
import org.json.JSONObject

/**
 * Subclasses supply resetState, which preload runs through resetRtbCache once the bid is accepted.
 * They call startPlaying, finishPlaying, failedPlaying and adClose from their own playback flow.
 */
abstract class AdNetworkWorker_RtbBase(override val adNetworkKey: String) : AdNetworkWorker() {

    /**
     * Becomes true once a preload call gets past the expiry check. After that, every later preload
     * call only re-reports prepared or ALREADY_LOADED.
     */
    private var preloadRequested = false
    var rtbContent: RtbContent? = null
    private var playStarted = false
    /**
     * Comes from the options in initWorker. It is used for the beacon digest and payload and is
     * saved as played in startPlaying.
     */
    private var contentId = ""
    var infoId = ""
        private set

    /**
     * An expiredAt of zero or less means the content never expires. With expiredAt 1000 and a
     * current time of 1001 seconds, the content counts as expired.
     */
    protected open fun isContentExpired(): Boolean {
        rtbContent?.let { content ->
            if (content.expiredAt <= 0) {
                return false
            }

            val currentUtcTimeSec = (System.currentTimeMillis() / 1000).toInt()
            return content.expiredAt < currentUtcTimeSec
        }

        return false
    }

    protected abstract fun resetState()

    /**
     * Sets playStarted to true even on failure, so isPlayStarted reads true afterwards. The
     * failure is reported with an HTTP OK status and the INTERNAL_ERROR type.
     */
    open fun failedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        playStarted = true
        notifyPlayFail(errorCode, errorMessage, HttpStatusCode.OK.value, AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
    }

    open fun finishPlaying() {
        notifyFinishPlaying()
    }

    open fun adClose() {
        notifyAdClose()
        onAdClosed()
    }

    /**
     * A parse exception here is swallowed, so rtbContent keeps its previous value, which is null
     * on first use.
     */
    override fun initWorker() {
        contentId = getOptions()?.getString(KEY_CONTENT_ID) ?: ""
        infoId = mediator?.mGetInfo?.adInfo?.infoId ?: ""
        try {
            rtbContent = RtbContent.getRtbContent(getOptions()?.getString(KEY_CONTENT))
        } catch (e: Exception) {
           // no action
        }
        // The content is parsed a second time from the ad info detail bundle, outside the try. A
        // null content gives an expiredAt of 0 and a blank expired-beacon URL for the cache entry.
        mAdInfoDetail?.let { detail ->
            val hint = detail.hint
            val content = RtbContent.getRtbContent(detail.convertParamToBundle().getString(KEY_CONTENT))

            val fetchedAt = System.currentTimeMillis()
            val expiredAt = content?.expiredAt ?: 0
            val beaconExpiredUrl = content?.beaconExpired ?: ""

            mediator?.let { parent ->
                parent.updateRTBCache(hint, adNetworkKey, fetchedAt, expiredAt) {
                    notifyBeaconExpired(parent, this@AdNetworkWorker_RtbBase, beaconExpiredUrl)
                }
            }
        }

        AdfurikunRTBBeaconTracker.init()
    }

    /**
     * Records the RTB refresh reason on the mediator before the base class handles the failure.
     */
    override fun notifyLoadFail(adNetworkError: AdNetworkError) {
        mediator?.addRefreshReason(BaseMediatorCommon.RefreshReason.RTB_LOAD_FAILED)
        super.notifyLoadFail(adNetworkError)
    }

    private fun notifyBeaconExpired(mediator: BaseMediatorCommon, worker: AdNetworkWorker_RtbBase, beaconExpiredUrl: String) {
        AdfurikunEventTracker.sendRTBInfoExpired(mediator.mGetInfo, worker.adNetworkKey)
        worker.sendBeaconEvent(beaconExpiredUrl)
    }

    /**
     * Clears the worker's own state first, then the mediator's RTB cache.
     */
    private fun resetRtbCache(worker: AdNetworkWorker_RtbBase) {
        worker.resetState()
        worker.mediator?.clearRTBCache()
    }

    private fun reportExpired(worker: AdNetworkWorker_RtbBase, error: AdNetworkError) {
        worker.notifyLoadFail(error)
    }

    private fun notifyPrepared(worker: AdNetworkWorker_RtbBase) {
        worker.notifyPrepareSuccess()
    }

    private fun reportAlreadyLoaded(worker: AdNetworkWorker_RtbBase, error: AdNetworkError) {
        worker.notifyLoadFail(error)
    }

    final override fun preload() {
        super.preload()

        // Both outcomes are posted to the main thread rather than reported inline. A missing
        // handler means nothing is reported.
        if (preloadRequested) {
            if (isPrepared()) {
                AdfurikunSdk.getMainThreadHandler()?.post {
                    notifyPrepared(this)
                }
            } else {
                val error = RtbErrorType.ALREADY_LOADED.let {
                    AdNetworkError(adNetworkKey, it.code, it.message)
                }
                AdfurikunSdk.getMainThreadHandler()?.post {
                    reportAlreadyLoaded(this, error)
                }
            }
            return
        }

        // An expired bid is reported as a load failure and returns before preloadRequested is set,
        // so a later preload checks again.
        if (isContentExpired()) {
            LogUtil.d("adfurikun", "${getLogTag()}: try onPreloadAdRtb: ad is expired")

            val error = RtbErrorType.CONTENT_EXPIRED.let {
                AdNetworkError(adNetworkKey, it.code, it.message)
            }
            AdfurikunSdk.getMainThreadHandler()?.post {
                reportExpired(this, error)
            }
            return
        }
        // AdNetworkWorker_Rtb skips the win API and resets the cache directly on the UI thread.
        if (this is AdNetworkWorker_Rtb) {
            AdfurikunSdk.getCurrentActivity()?.runOnUiThread {
                resetRtbCache(this)
            }
        } else {
            // The win API result decides the outcome. Success sends a timed tracker event and
            // resets the cache on the UI thread. Failure sends a failure event and calls
            // notifyLoadFail from this background thread.
            val winApiThread = Thread {
                val startTime = System.currentTimeMillis()
                val result = callWinApi()
                val endTime = System.currentTimeMillis()
                if (result.returnCode == HttpStatusCode.OK.value) {
                    AdfurikunEventTracker.sendRTBInfoWinApiSuccess(mediator?.mGetInfo, adNetworkKey, endTime - startTime)
                    AdfurikunSdk.getCurrentActivity()?.runOnUiThread {
                        resetRtbCache(this)
                    }
                } else {
                    val errorInfo = EventErrorInfo("win_api_fail", result.returnCode, result.errorMessage)
                    AdfurikunEventTracker.sendRTBInfoWinApiFail(mediator?.mGetInfo, adNetworkKey, endTime - startTime, errorInfo)

                    // For example, a return code of 500 with the message "timeout" gives the base
                    // message followed by "\n(Error: 500 - timeout)".
                    val errorMessage = RtbErrorType.WIN_API_FAILURE.let {
                        "${it.message}\n(Error: ${result.returnCode} - ${result.errorMessage})"
                    }
                    notifyLoadFail(AdNetworkError(adNetworkKey, RtbErrorType.WIN_API_FAILURE.code, errorMessage))
                }
            }
            winApiThread.start()
        }
        // Set as soon as the request is dispatched, even while the win API thread is still
        // running.
        preloadRequested = true
    }

    /**
     * Each missing value is passed as an empty string. The RTB cache is passed as null if there is
     * no mediator.
     */
    private fun callWinApi(): ApiAccessUtil.WebAPIResult {
        return ApiAccessUtil.callWinAPI(rtbContent?.apiWin ?: "", mediator?.mGetInfo?.adInfo?.infoId ?: "", mediator?.mGetInfo?.adInfo?.chainId ?: "", mediator?.mGetInfo?.loadId ?: "", mediator?.mGetInfo?.sessionId ?: "", mediator?.getRTBCache(), getUserAgent())
    }

    open fun startPlaying() {
        playStarted = true
        notifyStartPlaying()

        // The impression beacon is sent only for a non-blank URL. The content id is saved as
        // played either way.
        val beaconImpression = rtbContent?.beaconImpression
        if (!beaconImpression.isNullOrBlank()) {
            sendBeaconEvent(beaconImpression)
        }
        FileUtil.saveRTBAdPlayedContentId(getAppId(), contentId)
    }

    /**
     * Does nothing while rtbContent is null. Otherwise it posts a JSON body with the app ids,
     * user, session, digest, device and locale fields to the given URL.
     */
    private fun sendBeaconEvent(url: String) {
        if (rtbContent != null) {
            val sdkTime = System.currentTimeMillis()
            var hint: JSONObject? = null
            val beaconJson = JSONObject().apply {
                // Uses the alternate app id when it is not blank, otherwise the app id.
                put("app_id", getAlternateAppId().ifBlank {
                    getAppId()
                })
                put("alternate_app_id", getAlternateAppId())
                put("original_app_id", getAppId())
                put("adnetwork_key", adNetworkKey)
                put("user_ad_id", mUserAdId)
                val customUserParams = customParams
                // The custom_params key is left out when there are no custom params.
                if (customUserParams != null && customUserParams.isNotEmpty()) {
                    val customParamArray = JSONArray()
                    customUserParams.forEach { (key, value) ->
                        customParamArray.put(JSONObject().apply {
                            put("key", key)
                            put("value", value)
                        })
                    }
                    put("custom_params", customParamArray)
                }
                // The same clock reading is sent in seconds and in milliseconds, and it is also
                // the value the digest is computed from.
                put("sdk_time", sdkTime / 1000)
                put("sdk_time_ms", sdkTime)
                put("info_id", mediator?.mGetInfo?.adInfo?.infoId ?: "")
                put("chain_id", mediator?.mGetInfo?.adInfo?.chainId ?: "")
                put("session_id", mediator?.mGetInfo?.sessionId ?: "")
                put("load_id", mediator?.mGetInfo?.loadId ?: "")

                // digest salted with the beacon secret
                put("digest", GlossomAdsUtils.convertToSHA256(sdkTime.toString() + contentId + "RTB_BEACON_SECRET_PLACEHOLDER"))
                put("digest_ver", RtbConstants.DIGEST_VER)

                put("content_id", contentId)
                put("device_id", AdfurikunSdk.getAdvertisingIdByLimitAdTracking())
                put("geo", AdfurikunSdk.getDeviceInfo()?.country)
                // Both lmt and dnt come from the same limit-ad-tracking flag, so they always
                // match.
                put("lmt", if (AdfurikunSdk.getLimitAdTracking()) 1 else 0)
                put("dnt", if (AdfurikunSdk.getLimitAdTracking()) 1 else 0)
                put("ua", getUserAgent())
                put("locale", Util.getCurrentCountryCode())
                put("adf_tracking_id", FileUtil.getAdfTrackingId())
            }
            // hint collects wf_imp and rtb_cache when the mediator has them. It is attached only
            // if at least one of the two exists.
            mediator?.getWeightedWFImpression()?.let { weightedFloorImp ->
                hint = JSONObject().apply {
                    put("wf_imp", JSONObject().apply {
                        put("hint", weightedFloorImp.hint)
                        put("adnetwork_key", weightedFloorImp.adnetworkKey)
                        put("timestamp", weightedFloorImp.timestamp)
                    })
                }
            }
            mediator?.getRTBCache()?.let { rtbCache ->
                val hintJson = hint ?: JSONObject()
                hintJson.put("rtb_cache", JSONObject().apply {
                    put("hint", rtbCache.hint)
                    put("adnetwork_key", rtbCache.adNetworkKey)
                    put("timestamp", rtbCache.timestamp)
                })
                hint = hintJson
            }
            hint?.let { json ->
                beaconJson.put("hint", json)
            }
            AdfurikunRTBBeaconTracker.sendEvent(url, getAppId(), beaconJson.toString())
        }
    }

    /**
     * Reads true after startPlaying or failedPlaying.
     */
    protected fun isPlayStarted(): Boolean {
        return playStarted
    }

    protected fun getContentId(): String {
        return contentId
    }

    companion object {
        const val KEY_CONTENT = "content"
        const val KEY_CONTENT_ID = "content_id"
    }
}
