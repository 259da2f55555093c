/*
 * Drives one app id's ads. load fetches the delivery settings through a reused GetInfo;
 * createWorkers turns each detail into a worker that is set up, checked, initialised and
 * preloaded; play picks a prepared worker by weight. Workers report back through the internal
 * notify methods, which post to the main-thread handler and read listener only when the post runs,
 * so clearing it in destroy drops callbacks still queued. The RTB cache, its expiry runnable,
 * refresh reasons and the last impression are also held here for the workers.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.UUID
import kotlin.random.Random

/**
 * The app's entry for one app id: loads the delivery settings through GetInfo, creates a worker
 * for each ad network in them, and hands the workers' notifications to the app's listener on the
 * main thread.
 */
open class BaseMediatorCommon(val appId: String, private val adType: Int = -1) {

    interface Listener {
        fun onPrepareSuccess(adNetworkKey: String)
        fun onPrepareFailure(error: AdNetworkError)
        fun onStartPlaying(adNetworkKey: String)
        fun onFinishedPlaying(adNetworkKey: String)
        fun onFailedPlaying(adNetworkKey: String, error: AdfurikunMovieError)
        fun onAdClose(adNetworkKey: String)
    }

    // 順番は refresh_config の acceptable_reasons (ordinal) と対応する
    enum class RefreshReason {
        AFTER_INIT,
        RTB_LOAD_FAILED,
        REFRESH_DUE_ELAPSED
    }

    class RTBCache(val hint: String, val adNetworkKey: String, val timestamp: Long)

    class WeightedWFImpression(val hint: String, val adnetworkKey: String, val timestamp: Long)

    internal var mGetInfo: GetInfo? = null
    val mHandler = Handler(Looper.getMainLooper())
    var listener: Listener? = null

    val refreshReasons: MutableList<RefreshReason> = Collections.synchronizedList(mutableListOf())
    private val workers = ArrayList<AdNetworkWorker>()
    private var rtbCache: RTBCache? = null
    private var rtbCacheExpiredRunnable: Runnable? = null
    private var weightedWFImpression: WeightedWFImpression? = null
    private var customParams: Map<String, String>? = null

    /**
     * The app's custom parameters, sent with the RTB beacons. GetInfo.setTrackingIdInfo limits
     * them; set before or after load.
     */
    fun setCustomParams(params: Map<String, String>?) {
        customParams = params
        mGetInfo?.setTrackingIdInfo(params)
    }

    fun load() {
        // Custom params set before the first load are applied here, since setCustomParams had no
        // GetInfo to pass them to then.
        val getInfo = mGetInfo ?: GetInfo(appId, AdfurikunSdk.userAgent, adType, sessionId, this).also {
            mGetInfo = it
            it.setTrackingIdInfo(customParams)
        }
        getInfo.setGetInfoListener(object : GetInfo.GetInfoListener {
            override fun updateSuccess(adInfo: AdInfo) {
                // Settings that arrive through the listener are turned into workers on the main
                // thread.
                mHandler.post { createWorkers(adInfo) }
            }

            override fun updateFail(failType: Int, reason: String?, apiType: GetInfo.ApiType, e: Exception?) {
                notifyPrepareFailure(AdNetworkError("", failType, reason ?: e?.toString()))
            }
        })
        getInfo.createLoadId()
        // If getAdInfo returns settings right away, workers are built at once on the caller's
        // thread.
        getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)?.let { createWorkers(it) }
    }

    private fun createWorkers(adInfo: AdInfo) {
        // Earlier workers are destroyed first, so a second load replaces them instead of adding to
        // them.
        destroyWorkers()
        for (detail in adInfo.adInfoDetailArray) {
            val key = detail.adNetworkKey
            val worker: AdNetworkWorker? = when {
                key == "7500" -> AdNetworkWorker_RtbPangle(key)
                key == "7501" -> AdNetworkWorker_RtbUnityAds(key)
                // The two exact keys are tested before the 7 prefix, so they get their own RTB
                // workers.
                key.startsWith("7") -> AdNetworkWorker_Rtb(key)
                else -> BannerWorker.createWorker(key)
            }
            // BannerWorker.createWorker may give null for a key; such a detail gets no worker and
            // no failure notice.
            if (worker == null) {
                LogUtil.d("adfurikun", "$key: no worker for this ad network, skipped")
                continue
            }
            val options = detail.convertParamToBundle()
            worker.setUp(this, detail, options)
            workers.add(worker)
            // A worker with invalid params stays in the list, so destroy still reaches it, but it
            // is neither initialised nor preloaded.
            if (worker.isCheckParams(options)) {
                worker.initWorker()
                worker.preload()
            } else {
                notifyPrepareFailure(AdNetworkError(key, null, "invalid params"))
            }
        }
    }

    fun isPrepared(): Boolean = workers.any { it.isPrepared() }

    /**
     * Plays a prepared worker, chosen by the weights of the delivery settings; a worker whose
     * detail is drawn but is not prepared gives way to the first prepared one.
     */
    fun play(): Boolean {
        val prepared = workers.filter { it.isPrepared() }
        if (prepared.isEmpty()) return false
        var chosen = prepared.first()
        mGetInfo?.adInfo?.let { info ->
            info.calcWeightTotal()
            if (info.weightTotal > 0) {
                // Draws a number in [0, weightTotal) and subtracts each detail's current weight in
                // order; with weights 3, 5, 2, a total of 10 and a draw of 4, the first leaves 1
                // and the second -4, so the second detail is drawn. The weightTotal > 0 check
                // keeps nextInt from getting a zero bound, which it rejects.
                var rest = Random.nextInt(info.weightTotal)
                val drawn = info.adInfoDetailArray.firstOrNull { rest -= it.getCurrentWeight(); rest < 0 }
                prepared.firstOrNull { it.mAdInfoDetail === drawn }?.let { chosen = it }
            }
        }
        chosen.play()
        return true
    }

    // バナーの一時停止と再開 (アプリの onPause / onResume から呼ぶ)
    fun pause() {
        workers.filterIsInstance<BannerWorker>().forEach { it.pause() }
    }

    fun resume() {
        workers.filterIsInstance<BannerWorker>().forEach { it.resume() }
    }

    fun destroy() {
        destroyWorkers()
        mGetInfo?.destroy()
        clearRTBCache()
        listener = null
    }

    private fun destroyWorkers() {
        workers.forEach { it.destroy() }
        workers.clear()
    }

    fun getRTBCache(): RTBCache? = rtbCache

    /**
     * expiredAt is in epoch seconds; zero or less never expires. onExpired runs on the main
     * thread once that time passes, unless the cache is cleared or replaced first.
     */
    fun updateRTBCache(hint: String, adNetworkKey: String, fetchedAt: Long, expiredAt: Int, onExpired: () -> Unit) {
        // Clearing first cancels the previous expiry runnable, so only the newest cache can fire
        // onExpired.
        clearRTBCache()
        rtbCache = RTBCache(hint, adNetworkKey, fetchedAt)
        if (expiredAt > 0) {
            val runnable = Runnable {
                // The field is cleared before onExpired runs, so the callback may itself call
                // updateRTBCache or clearRTBCache.
                rtbCacheExpiredRunnable = null
                onExpired()
            }
            rtbCacheExpiredRunnable = runnable
            // Multiplying by 1000L works in Long, so epoch seconds don't overflow; an expiry 60 s
            // ahead waits 60,000 ms, and one already past gets a delay of 0.
            mHandler.postDelayed(runnable, maxOf(0L, expiredAt * 1000L - System.currentTimeMillis()))
        }
    }

    fun clearRTBCache() {
        rtbCacheExpiredRunnable?.let { mHandler.removeCallbacks(it) }
        rtbCacheExpiredRunnable = null
        rtbCache = null
    }

    fun addRefreshReason(reason: RefreshReason) {
        // A reason already in the list is not added again.
        if (!refreshReasons.contains(reason)) refreshReasons.add(reason)
    }

    fun clearRefreshReasons() {
        refreshReasons.clear()
    }

    fun getWeightedWFImpression(): WeightedWFImpression? = weightedWFImpression

    fun clearWeightedWFImpression() {
        weightedWFImpression = null
    }

    internal fun notifyPrepareSuccess(worker: AdNetworkWorker) {
        mHandler.post { listener?.onPrepareSuccess(worker.adNetworkKey) }
    }

    internal fun notifyPrepareFailure(error: AdNetworkError) {
        mHandler.post { listener?.onPrepareFailure(error) }
    }

    internal fun notifyStartPlaying(worker: AdNetworkWorker) {
        // The impression is recorded before the post, so getWeightedWFImpression sees it at once;
        // its timestamp is in milliseconds.
        weightedWFImpression = WeightedWFImpression(
            worker.mAdInfoDetail?.hint ?: "", worker.adNetworkKey, System.currentTimeMillis()
        )
        mHandler.post { listener?.onStartPlaying(worker.adNetworkKey) }
    }

    internal fun notifyFinishPlaying(worker: AdNetworkWorker) {
        mHandler.post { listener?.onFinishedPlaying(worker.adNetworkKey) }
    }

    internal fun notifyPlayFail(worker: AdNetworkWorker, error: AdfurikunMovieError) {
        mHandler.post { listener?.onFailedPlaying(worker.adNetworkKey, error) }
    }

    internal fun notifyAdClose(worker: AdNetworkWorker) {
        mHandler.post { listener?.onAdClose(worker.adNetworkKey) }
    }

    companion object {
        // アプリを開いてからのセッションID
        val sessionId: String = UUID.randomUUID().toString()
    }
}
