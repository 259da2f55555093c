/*
 * Connects the Unity Ads SDK to the worker base class, driven by the bid content in rtbContent.
 * initWorker checks the game and placement ids from rtbContent.adValues and initializes UnityAds
 * unless it already reports initialized. resetState loads the "adm" markup under a fresh object
 * id, and play shows the ad with that same object id. Load callbacks are filtered by placement id,
 * and show callbacks also by currentPlacementId, so only events for this worker's own show reach
 * the base class. isAdLoaded and mIsPlaying gate isPrepared between a load and its playback.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsLoadOptions
import com.unity3d.ads.UnityAdsShowOptions

import java.util.UUID

class AdNetworkWorker_RtbUnityAds(override val adNetworkKey: String) : AdNetworkWorker_RtbBase(adNetworkKey) {

    override val adNetworkName: String
        get() = "UnityAds"

    // 掲載するPLACEMENTS名
    private var placementId: String? = null
    /**
     * Set in play and cleared when the show completes or fails; while it is null or differs, show
     * callbacks are ignored, so events from a show this worker did not start are not forwarded.
     */
    private var currentPlacementId: String? = null
    /**
     * Regenerated as a random UUID on every resetState and passed to both the load and the
     * following show, which ties the show to the latest load.
     */
    private var objectId: String = ""
    private var loadListener: IUnityAdsLoadListener? = null
    private var showListener: IUnityAdsShowListener? = null
    private var isAdLoaded = false // ロード済みかどうか

    /**
     * Cached like the show listener: built once, stored through also, and reused for each load.
     */
    private fun getLoadListener(): IUnityAdsLoadListener? {
        return loadListener ?: object : IUnityAdsLoadListener {
                override fun onUnityAdsAdLoaded(placementId: String?) {
                    placementId?.let {
                        // Events for any other placement, or arriving before a placement id is
                        // stored, are ignored.
                        if (!this@AdNetworkWorker_RtbUnityAds.placementId.isNullOrBlank() && this@AdNetworkWorker_RtbUnityAds.placementId == it) {
                            LogUtil.d("adfurikun", this@AdNetworkWorker_RtbUnityAds.getLogTag() + ": IUnityAdsLoadListener.onUnityAdsAdLoaded placementId: $placementId")
                            isAdLoaded = true
                            notifyLoadSuccess(false)
                        }
                    }
                }

                override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
                    placementId?.let {
                        if (!this@AdNetworkWorker_RtbUnityAds.placementId.isNullOrBlank() && this@AdNetworkWorker_RtbUnityAds.placementId == it) {
                            LogUtil.d("adfurikun", this@AdNetworkWorker_RtbUnityAds.getLogTag() + ": IUnityAdsLoadListener.onUnityAdsFailedToLoad placementId: $placementId, errorCode: ${error?.ordinal}, errorMessage: $message")
                            isAdLoaded = false
                            // The error enum's ordinal serves as the code; a null error gives code
                            // 0 and a null message becomes empty.
                            failedPrepare(adNetworkKey, error?.ordinal ?: 0, message ?: "", true)
                            notifyLoadFail(AdNetworkError(adNetworkKey, error?.ordinal ?: 0, message ?: ""))
                        }
                    }
                }
            }.also { loadListener = it }
    }

    private fun getShowListener(): IUnityAdsShowListener? {
        return showListener ?: object : IUnityAdsShowListener {
                override fun onUnityAdsShowStart(placementId: String?) {
                    placementId?.let {
                        // The event's placement must match both the configured placement and the
                        // one play set, so stale events after a finished show are dropped.
                        if (!this@AdNetworkWorker_RtbUnityAds.placementId.isNullOrBlank() &&
                            this@AdNetworkWorker_RtbUnityAds.placementId == it &&
                            currentPlacementId == it) {
                            LogUtil.d("adfurikun", this@AdNetworkWorker_RtbUnityAds.getLogTag() + ": IUnityAdsShowListener.onUnityAdsShowStart placementId: $it")
                            startPlaying()
                        }
                    }
                }

                override fun onUnityAdsShowClick(placementId: String?) {
                    placementId?.let {
                        if (!this@AdNetworkWorker_RtbUnityAds.placementId.isNullOrBlank() &&
                            this@AdNetworkWorker_RtbUnityAds.placementId == it &&
                            currentPlacementId == it) {
                            LogUtil.d("adfurikun", this@AdNetworkWorker_RtbUnityAds.getLogTag() + ": IUnityAdsShowListener.onUnityAdsShowClick placementId: $it")
                        }
                    }
                }

                override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
                    placementId?.let {
                        if (!this@AdNetworkWorker_RtbUnityAds.placementId.isNullOrBlank() &&
                            this@AdNetworkWorker_RtbUnityAds.placementId == it &&
                            currentPlacementId == it) {
                            LogUtil.d("adfurikun", this@AdNetworkWorker_RtbUnityAds.getLogTag() + ": IUnityAdsShowListener.onUnityAdsShowComplete placementId: $it, state: ${state?.name}")
                            // Only COMPLETED grants the reward; any other state, such as SKIPPED,
                            // still closes the ad but skips finishPlaying.
                            if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                                finishPlaying()
                            }
                            adClose()
                            // Cleared so further callbacks for this show are ignored until play
                            // sets it again.
                            currentPlacementId = null
                        }
                    }
                }

                override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
                    placementId?.let {
                        if (!this@AdNetworkWorker_RtbUnityAds.placementId.isNullOrBlank() &&
                            this@AdNetworkWorker_RtbUnityAds.placementId == it &&
                            currentPlacementId == it) {
                            LogUtil.d("adfurikun", this@AdNetworkWorker_RtbUnityAds.getLogTag() + ": IUnityAdsShowListener.onUnityAdsShowFailure placementId: $it, errorCode:${error?.ordinal}, errorMessage: $message")
                            // A null error is reported as -1 here, unlike 0 on load failure, and
                            // this path sends no adClose.
                            failedPlaying(error?.ordinal ?: -1, message ?: "")
                            currentPlacementId = null
                        }
                    }
                }
            }.also { showListener = it }
    }

    override fun resetState() {
        // The options and a new objectId are built even when placementId is null, but the load
        // runs only after initWorker has stored a placement.
        val options = UnityAdsLoadOptions()
        // A missing "adm" entry becomes an empty markup string.
        val adm = rtbContent?.adValues?.get("adm") ?: ""
        options.setAdMarkup(adm)
        objectId = UUID.randomUUID().toString()
        options.setObjectId(objectId)
        placementId?.let {
            UnityAds.load(it, options, getLoadListener())
        }
    }

    // Action after initializing Worker.
    override fun initWorker() {
        super.initWorker()

        LogUtil.d("adfurikun", "${getLogTag()}: init")

        AdfurikunSdk.getAppContext()?.let {
            // Confirm the parameters required to initialize the SDK.
            val gameId = rtbContent?.adValues?.get("game_id")
            // A missing or blank id is rejected. Because let is inline, this return leaves
            // initWorker, so no SDK version is recorded when a check fails.
            if (gameId.isNullOrBlank()) {
                val errorMessage = "${getLogTag()}: init is failed. game_id is empty"
                LogUtil.e("adfurikun", errorMessage)
                notifyInitFailure(errorMessage)
                return
            }
            placementId = rtbContent?.adValues?.get("placement_id")
            if (placementId.isNullOrBlank()) {
                val errorMessage = "${getLogTag()}: init is failed. placement_id is empty"
                LogUtil.e("adfurikun", errorMessage)
                notifyInitFailure(errorMessage)
                return
            }

            // The state stays INITIALIZING until an init callback, or the already-initialized
            // branch, resets it to NOTHING.
            FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)
            AdNetworkSetting.setUnityAds(it, mIsTestMode)
            // If the SDK already reports initialized, no listener is registered and the worker is
            // marked ready at once; otherwise only onInitializationComplete sets the flag.
            if (!UnityAds.isInitialized()) {
                UnityAds.initialize(
                    it,
                    gameId,
                    mIsTestMode,
                    object : IUnityAdsInitializationListener {
                        // when initialization complete
                        override fun onInitializationComplete() {
                            mIsSdkInitialized = true
                            FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                            LogUtil.d("adfurikun", "${getLogTag()}: IUnityAdsInitializationListener.onInitializationComplete")
                        }

                        // when initialization fail
                        override fun onInitializationFailed(
                            error: UnityAds.UnityAdsInitializationError?,
                            message: String?
                        ) {
                            // Failure resets the state but leaves mIsSdkInitialized false.
                            FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                            LogUtil.d("adfurikun", "${getLogTag()}: IUnityAdsInitializationListener.onInitializationFailed")
                        }
                    }
                )
            } else {
                mIsSdkInitialized = true
                FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
            }

            // Recorded only after both id checks pass.
            mSdkVersion = UnityAds.getVersion()
            LogUtil.d("adfurikun", "${getLogTag()}: >>>>>> sdk_version:${mSdkVersion}")
        }
    }

    // Check the conditions necessary for the initial settings
    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.RTB_UNITY_ADS)
    }

    // Check whether you are ready to advertise
    override fun isPrepared(): Boolean {
        val isExpired = isContentExpired()
        val isPlaying = this.isPlayStarted()
        val isInitialized = UnityAds.isInitialized()
        // Besides expiry and play state, readiness needs a placement, an initialized SDK, a load
        // not yet used by play, and no show in progress through mIsPlaying.
        val isPrepared = (!isExpired && !isPlaying && !placementId.isNullOrBlank() && isInitialized && isAdLoaded && !mIsPlaying)
        LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: " +
            if (isExpired) {
                "ad is expired"
            } else if (isPlaying) {
                "ad is already played"
            } else {
                isPrepared.toString()
            }
        )
        return isPrepared
    }

    override fun play() {
        super.play()

        val id = placementId
        if (!id.isNullOrBlank()) {
            // Without a current activity the method returns without showing anything or reporting
            // a failure.
            AdfurikunSdk.getCurrentActivity()?.let { activity ->
                mIsPlaying = true
                // Clearing the load flag before show keeps isPrepared false until the next
                // successful load.
                isAdLoaded = false
                currentPlacementId = id
                val showOptions = UnityAdsShowOptions()
                showOptions.setObjectId(objectId)
                UnityAds.show(activity, id, showOptions, getShowListener())
            }
            return
        }
        LogUtil.d("adfurikun", "${getLogTag()} : play error:placement_id is null")
        // Reached only when no placement id is stored; the failure is reported without a code or
        // message.
        failedPlaying()
    }

    // Returns true once the SDK initialization has finished.
    override fun isSdkInitialized(): Boolean = mIsSdkInitialized && UnityAds.isInitialized()

    // Whether a test mode is provided for this Ad Network
    override fun isProvideTestMode(): Boolean = true
}
