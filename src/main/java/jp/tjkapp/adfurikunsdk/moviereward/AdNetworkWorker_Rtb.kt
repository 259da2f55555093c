/*
 * Runs one real-time-bidding ad from fetching its content to playing it. resetState checks the
 * content id, then either reuses parsed content or POSTs a request. The loader listener parses the
 * response into rtbContent, and collectContentUrls lists its media URLs. downloadNextContent and
 * the download listener then fetch or reuse each URL in turn, driven by the shared downloadIndex,
 * before reporting prepare success or an error. play hands this worker to the ad activity, which
 * reports playback and UI events back through the send methods and sendTracking.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle

import java.io.File
import java.util.ArrayList

import jp.tjkapp.adfurikunsdk.moviereward.rtb.AdfurikunRTBAd
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbConstants
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbContent
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbErrorType
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbTrackingEventType
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.tracking.AdfurikunRTBTrackingTracker

import org.json.JSONArray
import org.json.JSONObject

/**
 * Must get initWorker before resetState: until then downloadManager is null, and
 * collectContentUrls neither downloads nor reports a result.
 */
class AdNetworkWorker_Rtb(adNetworkKey: String) :
    AdNetworkWorker_RtbBase(adNetworkKey) {
    /**
     * Position in contentUrls of the URL being fetched. The download listener and the cache path
     * move it forward, and it is reset to 0 when a pass ends, when collectContentUrls starts one,
     * or on destroy.
     */
    private var downloadIndex = 0

    /**
     * Counts failed content requests, whether load() refused to start or the response failed. Only
     * resetState resets it, so both failure paths share one retry.
     */
    private var retryCount = 0
    /**
     * Parsed from the played_event_interval option in initWorker, and 0 when the option is missing
     * or not an integer.
     */
    private var playedEventInterval = 0

    /**
     * Key given to the constructor, returned by the adNetworkKey override.
     */
    private val rtbAdNetworkKey: String = adNetworkKey
    /**
     * Ordered URLs to fetch: video first, then static end card image, then opt-out image. Rebuilt
     * by every collectContentUrls call.
     */
    private val contentUrls = ArrayList<String>()
    /**
     * Created in initWorker and destroyed and nulled in destroy.
     */
    private var downloadManager: AdfurikunAdDownloadManager? = null
    /**
     * Created once by getDownloadListener and reused for every download until destroy clears it.
     */
    private var downloadListener: AdfurikunAdDownloadManager.Listener? = null
    private var loaderListener: GlossomAdsLoader.OnLoaderFinishListener? = null

    /**
     * Exposes the interval read from options; a value set here is replaced the next time
     * initWorker runs.
     */
    fun getPlayedEventInterval(): Int {
        return playedEventInterval
    }
    fun setPlayedEventInterval(interval: Int) {
        playedEventInterval = interval
    }

    /**
     * Reads the flag that initWorker sets only after the download manager exists.
     */
    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }

    override val adNetworkKey: String
        get() = rtbAdNetworkKey
    override val adNetworkName: String
        get() = "Rtb"

    /**
     * Always reports test mode support.
     */
    override fun isProvideTestMode(): Boolean = true

    /**
     * Saves the network state as INITIALIZING, reads options, builds the download manager, then
     * saves NOTHING before marking the worker initialised.
     */
    override fun initWorker() {
        super.initWorker()
        LogUtil.d("adfurikun", getLogTag() + ": init")
        FileUtil.saveAdnwState(
            getAppId(),
            adNetworkKey,
            FileUtil.AdnwState.INITIALIZING
        )
        // Any exception while reading options is swallowed, leaving playedEventInterval unchanged.
        try {
            val options = getOptions()
            val intervalString = options?.getString(KEY_PLAYED_EVENT_INTERVAL)
            val interval = intervalString?.toIntOrNull()
            // For example, "30" gives 30, while "abc" or a missing key gives 0.
            playedEventInterval = if (options != null && intervalString != null && interval != null) {
                interval
            } else {
                0
            }
        } catch (e: Exception) {
        }
        // Stores files under the CONTENT_DIR folder. Free-space and cache-count limits come from
        // the mediator's ad config and may be null.
        val manager = AdfurikunAdDownloadManager(CONTENT_DIR, true)
        manager.init(
            getDownloadListener(),
            mediator?.mGetInfo?.adInfo?.adInfoConfig?.inhouseAdEnoughFreeSpace,
            mediator?.mGetInfo?.adInfo?.adInfoConfig?.inhouseAdMaxCacheCount
        )
        downloadManager = manager
        FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
        AdfurikunRTBTrackingTracker.init()
        // The flag is set last, so isSdkInitialized turns true only once the download manager
        // exists.
        mIsSdkInitialized = true
    }

    /**
     * Valid only when the content id option passes the shared parameter check.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isAdNetworkParamsValid(
            options?.getString(
                KEY_CONTENT_ID
            )
        )
    }

    /**
     * False while content is expired or play has started. Otherwise true only when the video is
     * valid, the end card is absent or valid, and no load is running.
     */
    override fun isPrepared(): Boolean {
        return if (isContentExpired()) {
            LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: ad is expired")
            false
        } else if (isPlayStarted()) {
            LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: ad is already played")
            false
        } else {
            var valid = false
            if (rtbContent?.video?.isValid() == true) {
                val endCard = rtbContent?.endCard
                if ((endCard == null || endCard.isValid()) && !mIsLoading) {
                    valid = true
                }
            }
            LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: $valid")
            valid
        }
    }

    /**
     * Preload entry point. Each error branch returns without a request, so no prepare success
     * follows it.
     */
    override fun resetState() {
        val contentId = getContentId()
        // A blank content id is reported before any stored state is consulted.
        if (contentId.isBlank()) {
            reportError(
                AdNetworkError(
                    adNetworkKey,
                    RtbErrorType.INVALID_CONTENT_ID.code,
                    RtbErrorType.INVALID_CONTENT_ID.message
                )
            )
            LogUtil.v("adfurikun", "${getLogTag()} : onPreloadAdRtb() content_id is empty")
            return
        } else if (FileUtil.isRTBAdPlayedContentId(getAppId(), contentId)) {
            reportError(
                AdNetworkError(
                    adNetworkKey,
                    RtbErrorType.ALREADY_PLAYED_CONTENT_ID.code,
                    RtbErrorType.ALREADY_PLAYED_CONTENT_ID.message
                )
            )
            LogUtil.v("adfurikun", "${getLogTag()} : onPreloadAdRtb() ad played content")
            return
        } else if (rtbContent != null && rtbContent?.hasMediaResources == true) {
            collectContentUrls()
        } else {
            // A fresh fetch resets the retry budget, giving the request its one retry again.
            retryCount = 0
            requestContent()
        }
    }

    /**
     * super.play() runs first. Without a current activity the method returns before mIsPlaying or
     * playingContentId is set.
     */
    override fun play() {
        super.play()
        val activity = AdfurikunSdk.getCurrentActivity() ?: return
        mIsPlaying = true
        playingContentId = getContentId()
        // The activity reads this static field to reach the worker, so it is set before the
        // activity starts.
        AdfurikunRTBAd.sAdNetworkWorker = this
        activity.startActivity(Intent(activity, AdfurikunRTBAd::class.java))
    }

    /**
     * Sends a single key/value pair recording that the close button was shown.
     */
    fun sendDisplayedCloseButtonEvent() {
        val info = JSONArray()
        val result = JSONObject().put("key", "result").put("value", "displayed_close_button")
        info.put(result)
        AdfurikunEventTracker.sendInfo(mediator, "image_reward_ui", info, adNetworkKey)
    }

    /**
     * A null resource type or resource is sent as an empty string.
     */
    fun sendShowDefaultEndCardInfo(resourceType: String?, resource: String?) {
        val info = JSONArray()
        val resourceTypeJsonObject = JSONObject().put("key", "resource_type").put("value", resourceType ?: "")
        info.put(resourceTypeJsonObject)
        val resourceJsonObject = JSONObject().put("key", "resource").put("value", resource ?: "")
        info.put(resourceJsonObject)
        AdfurikunEventTracker.sendInfo(mediator, "show_default_endcard", info, adNetworkKey)
    }

    /**
     * Records the app state as "foreground" or "background".
     */
    fun sendApplicationStateEvent(isForeground: Boolean) {
        val info = JSONArray()
        val result = JSONObject().put("key", "result").put("value", if (isForeground) "foreground" else "background")
        info.put(result)
        AdfurikunEventTracker.sendInfo(mediator, "application_state", info, adNetworkKey)
    }

    /**
     * Sends the playback time in seconds, as a string, under the played_interval event.
     */
    fun sendPlayedIntervalEvent(sendTimingInSeconds: Int) {
        val info = JSONArray()
        val time = JSONObject().put("key", "time").put("value", sendTimingInSeconds.toString())
        info.put(time)
        AdfurikunEventTracker.sendInfo(mediator, "played_interval", info, adNetworkKey)
    }

    /**
     * Unlike the other senders, this drops the event when there is no mediator.
     */
    private fun sendDownloadInfo(information: JSONArray) {
        val mediator = mediator
        if (mediator != null) {
            AdfurikunEventTracker.sendInfo(mediator, "image_reward_download", information, adNetworkKey)
        }
    }
    /**
     * Sends result, URL, size, elapsed time, speed and index, plus cache file info when the
     * manager can build it.
     */
    fun sendImageRewardDownloadSuccess(response: AdfurikunAdDownloadManager.Response) {
        val info = JSONArray()
        val result = JSONObject().put("key", "result").put("value", "OK")
        info.put(result)

        val url = JSONObject().put("key", "contents_url").put("value", response.contentsUrl)
        info.put(url)

        val size = JSONObject().put("key", "contents_size").put("value", response.contentsSize.toString())
        info.put(size)

        val elapsedTime = JSONObject().put("key", "elapsed_time").put("value", response.elapsedTime.toString())
        info.put(elapsedTime)

        val downloadSpeed = JSONObject().put("key", "download_speed").put("value", response.downloadSpeed.toString())
        info.put(downloadSpeed)

        // Called from the download listener before downloadIndex is advanced, so the index is the
        // position of the finished URL.
        val index = JSONObject().put("key", "index").put("value", downloadIndex.toString())
        info.put(index)

        val file = response.contentFilePath
        val assetsCacheInfo = AdfurikunAdDownloadManager.convertContentsCacheFileJsonObject(file)

        if (assetsCacheInfo != null) {
            info.put(assetsCacheInfo)
        }
        sendDownloadInfo(info)
    }

    /**
     * Used for files reused from cache, whether found before a download or reported as cached by
     * the manager. It carries no size, speed or index.
     */
    fun sendImageRewardDownloadCache(contentsUrl: String, contentFilePath: File?) {
        val info = JSONArray()
        val result = JSONObject().put("key", "result").put("value", "Cached")
        info.put(result)

        val url = JSONObject().put("key", "contents_url").put("value", contentsUrl)
        info.put(url)
        val assetsCacheInfo = AdfurikunAdDownloadManager.convertContentsCacheFileJsonObject(contentFilePath)

        if (assetsCacheInfo != null) {
            info.put(assetsCacheInfo)
        }

        sendDownloadInfo(info)
    }

    /**
     * Failure report adding the error message and bytes downloaded so far. A failed file still
     * advances the pass, and validity is judged only at the end.
     */
    fun sendImageRewardDownloadFailed(response: AdfurikunAdDownloadManager.Response) {
        val info = JSONArray()
        val result = JSONObject().put("key", "result").put("value", "NG")
        info.put(result)

        val contentsUrl = JSONObject().put("key", "contents_url").put("value", response.contentsUrl)
        info.put(contentsUrl)

        val contentsSize = JSONObject().put("key", "contents_size").put("value", response.contentsSize.toString())
        info.put(contentsSize)

        val elapsedTime = JSONObject().put("key", "elapsed_time").put("value", response.elapsedTime.toString())
        info.put(elapsedTime)

        val downloadSpeed = JSONObject().put("key", "download_speed").put("value", response.downloadSpeed.toString())
        info.put(downloadSpeed)

        val failReason = JSONObject().put("key", "fail_reason").put("value", response.errorMessage)
        info.put(failReason)

        val downloadedContentsSize = JSONObject().put("key", "downloaded_contents_size").put("value", response.downloadedContentsSize.toString())
        info.put(downloadedContentsSize)

        val index = JSONObject().put("key", "index").put("value", downloadIndex.toString())
        info.put(index)
        sendDownloadInfo(info)
    }

    /**
     * Clears the downloaded paths after the parent close handling and before the close tracking is
     * sent.
     */
    override fun adClose() {
        super.adClose()
        // Clearing paths here means content reused later by resetState gets its files assigned
        // again.
        clearDownloadedPaths()
        sendTracking(RtbTrackingEventType.CLOSE_LINEAR)
    }

    /**
     * Frees the download manager and cached listeners, and drops parsed content and URLs. After
     * this, resetState requests content again.
     */
    override fun destroy() {
        super.destroy()
        downloadIndex = 0
        downloadManager?.destroy()
        downloadManager = null
        downloadListener = null
        loaderListener = null
        rtbContent = null
        contentUrls.clear()
    }

    /**
     * Sends the video start tracking URLs after the parent updates its playing state.
     */
    override fun startPlaying() {
        super.startPlaying()
        sendTracking(RtbTrackingEventType.START)

    }

    /**
     * Completion sends video COMPLETE URLs, then end card CREATIVE_VIEW URLs.
     */
    override fun finishPlaying() {
        super.finishPlaying()
        sendTracking(RtbTrackingEventType.COMPLETE)
        sendTracking(RtbTrackingEventType.CREATIVE_VIEW)
    }

    /**
     * Also clears downloaded paths after the parent failure handling.
     */
    override fun failedPlaying(errorCode: Int, errorMessage: String) {
        super.failedPlaying(errorCode, errorMessage)
        clearDownloadedPaths()
    }

    /**
     * Reports a playback failure with error code 0.
     */
    fun failedPlaying(errorMessage: String) {
        failedPlaying(0, errorMessage)
    }

    /**
     * End card tracking handles only CREATIVE_VIEW and CLICK_ENDCARD; video tracking handles the
     * other types. Missing content, tracking or URL lists send nothing.
     */
    fun sendTracking(trackingEventType: RtbTrackingEventType) {
        rtbContent?.endCard?.tracking?.let { tracking ->
            when (trackingEventType) {
                RtbTrackingEventType.CREATIVE_VIEW -> {
                    tracking.creativeView?.let { trackingUrls ->
                        AdfurikunRTBTrackingTracker.sendEvents(getAppId(), trackingUrls)
                    }
                }
                RtbTrackingEventType.CLICK_ENDCARD -> {
                    tracking.click?.let { trackingUrls ->
                        AdfurikunRTBTrackingTracker.sendEvents(getAppId(), trackingUrls)
                    }
                }
                else -> {}
            }
        }

        // Inside this inline let, return leaves sendTracking. The end card part has already run by
        // then, so for CREATIVE_VIEW the else branch just ends the call.
        rtbContent?.video?.tracking?.let { tracking ->
            val trackingUrls = when (trackingEventType) {
                RtbTrackingEventType.MUTE -> tracking.mute
                RtbTrackingEventType.UN_MUTE -> tracking.unMute
                RtbTrackingEventType.PAUSE -> tracking.pause
                RtbTrackingEventType.RESUME -> tracking.resume
                RtbTrackingEventType.SKIP -> tracking.skip
                RtbTrackingEventType.LOADED -> tracking.loaded
                RtbTrackingEventType.START -> tracking.start
                RtbTrackingEventType.COMPLETE -> tracking.complete
                RtbTrackingEventType.CLOSE_LINEAR -> tracking.close
                RtbTrackingEventType.CLICK_VIDEO -> tracking.click
                else -> return
            } ?: return
            // Sends the URL list chosen for this event type.
            AdfurikunRTBTrackingTracker.sendEvents(getAppId(), trackingUrls)
        }
    }

    /**
     * Cached and reused content, or a successful download, assigns the file. Every outcome then
     * advances downloadIndex and continues the pass.
     */
    private fun getDownloadListener(): AdfurikunAdDownloadManager.Listener? {
        if (downloadListener == null) {
            downloadListener = object : AdfurikunAdDownloadManager.Listener {
                override fun onDownloadFinish(response: AdfurikunAdDownloadManager.Response) {
                    // A cached response is checked first, so it is never reported as a fresh
                    // success.
                    if (response.isCached) {
                        applyDownloadedFile(response.contentsUrl, response.contentFilePath)
                        sendImageRewardDownloadCache(
                            response.contentsUrl,
                            response.contentFilePath
                        )
                    } else if (response.isSuccess) {
                        applyDownloadedFile(response.contentsUrl, response.contentFilePath)
                        sendImageRewardDownloadSuccess(response)
                    } else {
                        sendImageRewardDownloadFailed(response)
                    }
                    // The index moves forward even on failure. For example, with two URLs, a
                    // failed video moves it from 0 to 1, then the end card is tried.
                    downloadIndex++
                    downloadNextContent()
                }
            }
        }
        return downloadListener
    }

    /**
     * Created once and reused, so retried requests report to the same listener.
     */
    private fun getLoaderListener(): GlossomAdsLoader.OnLoaderFinishListener? {
        if (loaderListener == null) {
            loaderListener = object : GlossomAdsLoader.OnLoaderFinishListener {
                override fun finishLoad(response: GlossomAdsResponse?) {
                    // A parsed response replaces rtbContent and starts the download pass; an
                    // unparseable one is reported and stops.
                    if (response?.isSuccess() == true) {
                        val content = RtbContent.getRtbContent(response.data)
                        if (content != null) {
                            rtbContent = content
                            collectContentUrls()
                        } else {
                            reportError(
                                AdNetworkError(
                                    adNetworkKey,
                                    RtbErrorType.DISTRIBUTION_INFORMATION_PARSE_FAILURE.code,
                                    RtbErrorType.DISTRIBUTION_INFORMATION_PARSE_FAILURE.message
                                )
                            )
                        }
                    } else {
                        logError(
                            "[ad] connection error code: ${response?.responseCode}, message: ${response?.errorMessage}"
                        )
                        // The first failure (count 0 to 1) requests again. The second (1 to 2)
                        // reports a timeout or a general acquisition failure, depending on the
                        // last response.
                        retryCount++
                        if (retryCount <= 1) {
                            requestContent()
                        } else if (response?.isTimeout() == true) {
                            reportError(
                                AdNetworkError(
                                    adNetworkKey,
                                    RtbErrorType.DISTRIBUTION_INFORMATION_ACQUISITION_TIMEOUT.code,
                                    RtbErrorType.DISTRIBUTION_INFORMATION_ACQUISITION_TIMEOUT.message
                                )
                            )
                        } else {
                            reportError(
                                AdNetworkError(
                                    adNetworkKey,
                                    RtbErrorType.DISTRIBUTION_INFORMATION_ACQUISITION_FAILURE.code,
                                    RtbErrorType.DISTRIBUTION_INFORMATION_ACQUISITION_FAILURE.message
                                )
                            )
                        }
                    }
                }
            }
        }
        return loaderListener
    }

    /**
     * POSTs app, device, mediator and optional RTB cache hints as JSON. The response arrives in
     * the loader listener.
     */
    private fun requestContent() {
        // The URL is built as base, then customHost (or the app id when customHost is blank), then
        // '/' and the content id.
        val allocateUrl = ApiAccessUtil.getRtbAdUrl() +
                (customHost.ifBlank { getAppId() }) + '/' + getContentId()
        // Request body; null mediator or app-info values are passed to put as null.
        val jsonObject = JSONObject()
        jsonObject.put(
            "app_ver", AdfurikunSdk.getAppInfo()?.appVersionName
        )

        val device = JSONObject()
        // dnt is 1 when limit ad tracking is on, otherwise 0.
        device.put("dnt", if (AdfurikunSdk.getLimitAdTracking()) 1 else 0)
        jsonObject.put("device", device)
        jsonObject.put("device_id", AdfurikunSdk.getAdvertisingIdByLimitAdTracking())

        jsonObject.put("info_id", mediator?.mGetInfo?.adInfo?.infoId)
        jsonObject.put("chain_id", mediator?.mGetInfo?.adInfo?.chainId)
        jsonObject.put("load_id", mediator?.mGetInfo?.loadId)
        jsonObject.put("player_ver", RtbConstants.RTB_PLAYER_VERSION)
        jsonObject.put("sdk_ver", "4.4.0")
        jsonObject.put("session_id", mediator?.mGetInfo?.sessionId)

        // The hint object is added only when the mediator has an RTB cache entry, nested as
        // hint.rtb_cache.
        mediator?.getRTBCache()?.let { rtbCache ->
            val rtbCacheContent = JSONObject()
            rtbCacheContent.put("hint", rtbCache.hint)
            rtbCacheContent.put("adnetwork_key", rtbCache.adNetworkKey)
            rtbCacheContent.put("timestamp", rtbCache.timestamp)
            val rtbCacheJsonObject = JSONObject()
            rtbCacheJsonObject.put("rtb_cache", rtbCacheContent)
            jsonObject.put("hint", rtbCacheJsonObject)
        }

        // Callbacks go through the mediator's handler, with 5000 ms read and connection timeouts.
        val loader = GlossomAdsDataLoader(
            mediator?.mHandler,
            getLoaderListener(),
            allocateUrl,
            GlossomAdsLoader.HttpMethod.POST,
            jsonObject.toString(),
            DEFAULT_READ_TIMEOUT_MS, DEFAULT_CONNECTION_TIMEOUT_MS, 1
        )
        // false means the request did not start, so the listener is not called and the retry is
        // handled here.
        val result = loader.load()
        if (!result) {
            // a failed request is retried once before the error is reported
            retryCount++
            if (retryCount <= 1) {
                requestContent()
            } else {
                reportError(
                    AdNetworkError(
                        adNetworkKey,
                        RtbErrorType.DISTRIBUTION_INFORMATION_ACQUISITION_FAILURE.code,
                        RtbErrorType.DISTRIBUTION_INFORMATION_ACQUISITION_FAILURE.message
                    )
                )
            }
        }
    }

    /**
     * Synchronized because the download listener and collectContentUrls both enter it, and each
     * one reads and advances downloadIndex.
     */
    @Synchronized
    private fun downloadNextContent() {
        // Works one URL at a time. Cached files are applied and skipped right away, while uncached
        // ones wait for the listener to call back.
        if (contentUrls.size > downloadIndex) {
            downloadManager?.let {
                val contentUrl: String = contentUrls[downloadIndex]
                // A non-null file means a usable cached copy, so no download is needed.
                val file = it.setupValidAdCacheDownloadedFile(contentUrl)
                if (file != null) {
                    applyDownloadedFile(contentUrl, file)
                    sendImageRewardDownloadCache(contentUrl, file)
                    ++downloadIndex
                    downloadNextContent()
                } else {
                    // The listener resumes the pass when this download finishes.
                    it.startDownload(contentUrls[downloadIndex])
                }
            }
        } else {
            // End of pass: the index is reset so the next pass starts from the first URL.
            downloadIndex = 0
            // Success needs a valid video and an end card that is absent or valid. LOADED tracking
            // is sent before prepare success is notified.
            rtbContent?.let { content ->
                content.video?.let { video ->
                    if (video.isValid() && (content.endCard == null || content.endCard?.isValid() == true)) {
                        sendTracking(RtbTrackingEventType.LOADED)
                        notifyPrepareSuccess()
                        return
                    }
                }
            }
            // An invalid video gives the video error. Any other failure, including missing content
            // or video, gives the end card error.
            if (!(rtbContent?.video?.isValid() ?: true)) {
                reportError(
                    AdNetworkError(
                        adNetworkKey,
                        RtbErrorType.VIDEO_ACQUISITION_FAILURE.code,
                        RtbErrorType.VIDEO_ACQUISITION_FAILURE.message
                    )
                )
            } else {
                reportError(
                    AdNetworkError(
                        adNetworkKey,
                        RtbErrorType.END_CARD_ACQUISITION_FAILURE.code,
                        RtbErrorType.END_CARD_ACQUISITION_FAILURE.message
                    )
                )
            }
        }
    }

    /**
     * Passes the same file and URL to video, end card and opt-out alike; each part's setter
     * decides whether the file is its own.
     */
    private fun applyDownloadedFile(contentUrl: String?, contentFilePath: File?) {
        rtbContent?.let { content ->
            content.video?.setDlVideoPath(contentFilePath, contentUrl)
            content.endCard?.setDlImagePath(contentFilePath, contentUrl)
            content.optOut?.setDlImagePath(contentFilePath, contentUrl)
        }
    }

    /**
     * Resets the downloaded file paths of video, end card and opt-out to null.
     */
    private fun clearDownloadedPaths() {
        rtbContent?.let { content ->
            content.video?.setDlVideoPath(null)
            content.endCard?.setDlImagePath(null)
            content.optOut?.setDlImagePath(null)
        }
    }

    /**
     * Rebuilds the URL list from rtbContent, then starts a new download pass if the download
     * manager exists.
     */
    private fun collectContentUrls() {
        // Cleared first, so a repeat call never queues duplicate URLs.
        contentUrls.clear()
        rtbContent?.let { content ->
            content.video?.media?.url?.let { url ->
                if (url.isNotBlank()) {
                    contentUrls.add(url)
                }
            }
            content.endCard?.let { card ->
                if (card.resourceType == RtbConstants.RESOURCE_TYPE_STATIC) {
                    val resource = card.resource
                    if (!resource.isNullOrBlank()) {
                        contentUrls.add(resource)
                    }
                }
            }
            // The opt-out image is queued only when both its link and image URL are non-blank.
            content.optOut?.let { optOut ->
                if (!optOut.url.isNullOrBlank() && !optOut.imgUrl.isNullOrBlank()) {
                    contentUrls.add(optOut.imgUrl.orEmpty())
                }
            }
        }

        // Before the pass, the index is reset and earlier paths are cleared, so only files from
        // this pass count as valid.
        downloadManager?.let { manager ->
            downloadIndex = 0
            // Empties the manager's prepare list, when it has one, before the new pass begins.
            manager.prepareAdList?.clear()
            rtbContent?.let { content ->
                content.video?.setDlVideoPath(null)
                content.endCard?.setDlImagePath(null)
                content.optOut?.setDlImagePath(null)
            }
            downloadNextContent()
        }
    }

    /**
     * Returns the list field itself, so callers see later clears and rebuilds.
     */
    fun getContentUrls(): ArrayList<String> {
        return contentUrls
    }

    /**
     * Sends any given URL list straight to the tracker, without reading rtbContent.
     */
    fun sendTracking(urlList: List<String>) {
        AdfurikunRTBTrackingTracker.sendEvents(getAppId(), urlList)
    }
    companion object {
        /**
         * 1000 * 5 = 5000 ms, and the read timeout uses the same value.
         */
        const val DEFAULT_CONNECTION_TIMEOUT_MS = 1000 * 5
        const val DEFAULT_READ_TIMEOUT_MS = 1000 * 5
        /**
         * Options key read by initWorker for playedEventInterval.
         */
        const val KEY_PLAYED_EVENT_INTERVAL = "played_event_interval"
        /**
         * Cache folder name passed to the download manager.
         */
        const val CONTENT_DIR = "rtb"
    }
}
