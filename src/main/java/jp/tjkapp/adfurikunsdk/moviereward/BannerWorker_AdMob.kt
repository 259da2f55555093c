/*
 * Wraps an AdMobBanner as a banner worker. initWorker builds the banner and routes its load
 * results to notifyPrepareSuccess and notifyLoadFail; preload loads the ad unit id from the
 * options; play moves the banner's view onto the current activity. The banner field exists only
 * between initWorker and destroy, so preload, play, pause and resume do nothing outside that span.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * AdMob / GAM banner (keys 6019, 6060, 6220) over AdMobBanner. The ad unit id comes from the
 * worker's options; play shows the banner at the bottom of the current activity.
 */
class BannerWorker_AdMob(override val adNetworkKey: String) : BannerWorker() {
    override val adNetworkName: String
        get() = "AdMob"

    private var banner: AdMobBanner? = null

    override fun isProvideTestMode(): Boolean = false

    override fun isSdkInitialized(): Boolean = mIsSdkInitialized

    /**
     * Only the ad unit id is checked; other options are ignored.
     */
    override fun isCheckParams(options: Bundle?): Boolean =
        AdNetworkSetting.isAdNetworkParamsValid(options?.getString(KEY_AD_UNIT_ID))

    override fun initWorker() {
        super.initWorker()
        banner = AdMobBanner().apply {
            setListener(object : AdMobBanner.Listener {
                override fun onClick() {
                    // Clicks are only logged; no notification leaves the worker.
                    LogUtil.d("adfurikun", "${getLogTag()}: click")
                }

                override fun onLoadSuccess() {
                    notifyPrepareSuccess()
                }

                override fun onLoadFail(errorCode: Int, message: String) {
                    notifyLoadFail(AdNetworkError(adNetworkKey, errorCode, message))
                }
            })
        }
        mIsSdkInitialized = true
    }

    override fun preload() {
        super.preload()
        banner?.load(AdfurikunSdk.getCurrentActivity(), getOptions()?.getString(KEY_AD_UNIT_ID), userConsent = null)
    }

    override fun isPrepared(): Boolean = banner?.isPrepared() == true

    override fun play() {
        super.play()
        // Without an activity or a loaded view, play returns quietly: mIsPlaying stays unchanged
        // and no start is notified.
        val activity = AdfurikunSdk.getCurrentActivity() ?: return
        val view = banner?.getBannerView() ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        activity.addContentView(
            view,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            )
        )
        mIsPlaying = true
        notifyStartPlaying()
    }

    override fun pause() {
        banner?.pause()
    }

    override fun resume() {
        banner?.resume()
    }

    override fun destroy() {
        super.destroy()
        // The view is taken off the screen before the banner is destroyed and the field cleared.
        banner?.getBannerView()?.let { (it.parent as? ViewGroup)?.removeView(it) }
        banner?.destroy()
        banner = null
    }

    companion object {
        const val KEY_AD_UNIT_ID = "ad_unit_id"
    }
}
