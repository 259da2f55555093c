/*
 * Connects the Pangle rewarded-video SDK to the worker base class, driven by the bid content in
 * rtbContent. initWorker reads the app id and slot id from rtbContent.adValues and starts PAGSdk.
 * resetState then loads an ad from the "adm" markup, and the load listener stores that ad and
 * reports it ready. play attaches the interaction callback, shows the stored ad in the current
 * activity and drops the reference, so each loaded ad is shown at most once. Both listeners are
 * built lazily, cached in fields and released by destroy together with the ad.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest

class AdNetworkWorker_RtbPangle(override val adNetworkKey: String) : AdNetworkWorker_RtbBase(adNetworkKey) {

    override val adNetworkName: String
        get() = "Pangle"

    /**
     * Set only in initWorker from the "ad_slot_id" value; while it is null or blank, resetState
     * loads nothing.
     */
    private var adSlotId: String? = null
    /**
     * Holds the ad from the latest successful load; isPrepared treats non-null as ready, and both
     * play and destroy reset it to null.
     */
    private var rewardedAd: PAGRewardedAd? = null
    private var loadListener: PAGRewardedAdLoadListener? = null
    private var interactionCallback: PAGRewardedAdInteractionCallback? = null

    /**
     * Returns the cached listener or builds one and stores it through also, so every load reuses
     * one instance until destroy clears the field.
     */
    private fun getLoadListener(): PAGRewardedAdLoadListener? {
        return loadListener ?: object : PAGRewardedAdLoadListener {
                override fun onAdLoaded(rewardAd: PAGRewardedAd?) {
                    LogUtil.d("adfurikun", this@AdNetworkWorker_RtbPangle.getLogTag() + ": PAGRewardedAdLoadListener.onAdLoaded")
                    // A null ad is ignored: neither success nor failure is reported, so the load
                    // stays unresolved from the worker's side.
                    rewardAd?.let {
                        rewardedAd = it
                        notifyPrepareSuccess()
                    }
                }

                /**
                 * Rewarded ad load failure callback.
                 * @param code The defined error code.
                 * @param message error message.
                 */
                override fun onError(code: Int, message: String?) {
                    LogUtil.d("adfurikun", this@AdNetworkWorker_RtbPangle.getLogTag() + ": PAGRewardedAdLoadListener.onError code=$code, message=$message")
                    // The failure is reported twice, through failedPrepare and as a load failure
                    // to listeners, with the SDK's code and message passed on unchanged.
                    failedPrepare(adNetworkKey, code, message, true)
                    notifyLoadFail(AdNetworkError(adNetworkKey, code, message))
                }
            }.also { loadListener = it }
    }

    /**
     * Cached the same way as the load listener and bound to the ad just before show; show start,
     * reward, close and failures map onto startPlaying, finishPlaying, adClose and failedPlaying,
     * while clicks are only logged.
     */
    private fun getInteractionCallback(): PAGRewardedAdInteractionCallback? {
        return interactionCallback ?: object : PAGRewardedAdInteractionCallback {
                override fun onAdShowed() {
                    LogUtil.d("adfurikun", this@AdNetworkWorker_RtbPangle.getLogTag() + ": PAGRewardedAdInteractionListener.onAdShowed")
                    startPlaying()
                }

                override fun onAdClicked() {
                    LogUtil.d("adfurikun", this@AdNetworkWorker_RtbPangle.getLogTag() + ": PAGRewardedAdInteractionListener.onAdClicked")
                }

                override fun onAdDismissed() {
                    LogUtil.d("adfurikun", this@AdNetworkWorker_RtbPangle.getLogTag() + ": PAGRewardedAdInteractionListener.onAdDismissed")
                    adClose()
                }

                override fun onUserEarnedReward(pagRewardItem: PAGRewardItem?) {
                    LogUtil.d("adfurikun", this@AdNetworkWorker_RtbPangle.getLogTag() + ": PAGRewardedAdInteractionListener.onUserEarnedReward")
                    // The reward goes through finishPlaying; closing is reported separately by
                    // onAdDismissed.
                    finishPlaying()
                }
                override fun onUserEarnedRewardFail(pagErrorModel: PAGErrorModel) {
                    LogUtil.d("adfurikun", this@AdNetworkWorker_RtbPangle.getLogTag() + ": PAGRewardedAdInteractionListener.onUserEarnedRewardFail code:${pagErrorModel.errorCode}, message: ${pagErrorModel.errorMessage}")
                    // A null message becomes an empty string; a show failure below is handled the
                    // same way.
                    failedPlaying(pagErrorModel.errorCode, pagErrorModel.errorMessage ?: "")
                }
                override fun onAdShowFailed(pagErrorModel: PAGErrorModel) {
                    LogUtil.d("adfurikun", this@AdNetworkWorker_RtbPangle.getLogTag() + ": PAGRewardedAdInteractionListener.onAdShowFailed code:${pagErrorModel.errorCode}, message: ${pagErrorModel.errorMessage}")
                    failedPlaying(pagErrorModel.errorCode, pagErrorModel.errorMessage ?: "")
                }
            }.also { interactionCallback = it }
    }

    override fun resetState() {
        // Copied into a local so the null check and the load call see the same value.
        val slotId = adSlotId
        if (slotId.isNullOrBlank()) {
            return
        }

        getLoadListener()?.let {
            val request = PAGRewardedRequest()
            // A missing "adm" entry is sent as an empty ad string rather than skipping the load.
            val adm = rtbContent?.adValues?.get("adm") ?: ""
            request.setAdString(adm)
            PAGRewardedAd.loadAd(slotId, request, it)
        }
    }

    override fun destroy() {
        // After the cached listeners and ad are dropped, a later load builds fresh listeners and
        // isPrepared returns false.
        super.destroy()

        loadListener = null
        interactionCallback = null
        rewardedAd = null
    }

    // Action after initializing Worker.
    override fun initWorker() {
        super.initWorker()

        LogUtil.d("adfurikun", "${getLogTag()}: init")

        AdfurikunSdk.getAppContext()?.let {
            // Confirm the parameters required to initialize the SDK.
            val appId = rtbContent?.adValues?.get("appid")
            // A blank app id stops here; because let is inline, this return exits initWorker and
            // the SDK version below is not recorded.
            if (appId.isNullOrBlank()) {
                val errorMessage = "${getLogTag()}: init is failed. app_id is empty"
                LogUtil.e("adfurikun", errorMessage)
                notifyInitFailure(errorMessage)
                return
            }
            adSlotId = rtbContent?.adValues?.get("ad_slot_id")

            // Unlike the app id check, this branch does not return, so the SDK version is still
            // read after a blank slot id.
            if (adSlotId.isNullOrBlank()) {
                val errorMessage = "${getLogTag()}: init is failed. ad_slot_id is empty"
                LogUtil.e("adfurikun", errorMessage)
                notifyInitFailure(errorMessage)
            } else {
                // The state stays INITIALIZING until one of the init callbacks resets it to
                // NOTHING.
                FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)
                val config = PAGConfig.Builder()
                    .apply {
                        //Setting appId
                        appId(appId)
                        //Setting whether it to play video in the Activity or Dialog of TextureView
                        useTextureView(true)
                        setAdxId("302")
                        setUserData(
                            AdNetworkSetting.createPangleUserData()
                        )
                        AdNetworkSetting.setPangle(this, mIsTestMode)
                    }.build()

                PAGSdk.init(it, config, object : PAGSdk.PAGInitCallback {
                    override fun success() {
                        // Only success sets the flag behind isSdkInitialized; fail restores the
                        // state without setting it.
                        mIsSdkInitialized = true
                        FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                        LogUtil.d("adfurikun", "${getLogTag()}: PAGInitCallback.success")
                    }

                    override fun fail(code: Int, msg: String) {
                        FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                        LogUtil.d("adfurikun", "${getLogTag()}: PAGInitCallback.fail code: $code, message: $msg")
                    }
                })
            }

            // A null version string is stored as empty.
            mSdkVersion = PAGSdk.getSDKVersion() ?: ""
            LogUtil.d("adfurikun", "${getLogTag()}: >>>>>> sdk_version:${mSdkVersion}")
        }
    }

    // Check the conditions necessary for the initial settings
    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.RTB_PANGLE)
    }

    // Check whether you are ready to advertise
    override fun isPrepared(): Boolean {
        val isExpired = isContentExpired()
        // Ready only when the content has not expired, playback has not started and an ad is held.
        val isPrepared = (!isExpired && !this.isPlayStarted() && rewardedAd != null)
        LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: " +
                if (isExpired) {
                    "ad is expired"
                } else if (this.isPlayStarted()) {
                    "ad is already played"
                } else {
                    isPrepared.toString()
                }
        )
        return isPrepared
    }

    // Playing Ads
    override fun play() {
        super.play()

        // Without a current activity nothing happens: mIsPlaying is unchanged and the ad is kept.
        AdfurikunSdk.getCurrentActivity()?.let {
            mIsPlaying = true
            rewardedAd?.setAdInteractionCallback(getInteractionCallback())
            rewardedAd?.show(it)
            // Cleared right after show so the same ad object is not shown twice, and isPrepared
            // stays false until resetState loads another.
            rewardedAd = null
        }
    }

    // Returns true once the SDK initialization has finished.
    override fun isSdkInitialized(): Boolean = mIsSdkInitialized

    // Whether a test mode is provided for this Ad Network
    override fun isProvideTestMode(): Boolean = false
}
