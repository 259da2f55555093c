/*
 * Wraps a Google Mobile Ads AdManagerAdView as a banner or medium rectangle. load discards any
 * earlier view, builds a new view, listener and request, and starts loading. The SDK's AdListener
 * forwards load failures, the first successful load and ad openings to the Listener set through
 * setListener. That listener is read when each event fires, so it can be replaced at any time.
 * isPrepared becomes true only after a successful load, and destroy resets all state for the next
 * load.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.mediation.customevent.CustomEvent

class AdMobBanner {
    interface Listener {
        fun onClick()
        fun onLoadSuccess()
        fun onLoadFail(errorCode: Int, message: String)
    }

    private var adView: AdManagerAdView? = null
    private var adListener: AdListener? = null
    private var requestBuilder: AdManagerAdRequest.Builder? = null
    private var listener: Listener? = null
    /**
     * Set by the first onAdLoaded after a load and cleared by destroy, which gates both
     * onLoadSuccess and isPrepared.
     */
    private var adLoaded = false

    /**
     * Built once per load: destroy, which every load calls first, clears it.
     */
    private fun getAdListener() = if (adListener != null) {
        adListener
    } else {
        adListener = object: AdListener() {
            override fun onAdClicked() {
                super.onAdClicked()
            }

            override fun onAdClosed() {
                super.onAdClosed()
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                super.onAdFailedToLoad(error)
                // adLoaded stays false here, so isPrepared keeps returning false after a failed
                // load.
                listener?.onLoadFail(error.code, error.message)
            }

            override fun onAdImpression() {
                super.onAdImpression()
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                // Banner refreshes call onAdLoaded again. Only the first call since the last load
                // or destroy reaches onLoadSuccess.
                if (!adLoaded) {
                    listener?.onLoadSuccess()
                    adLoaded = true
                }
            }

            override fun onAdOpened() {
                super.onAdOpened()
                // The Listener's onClick fires on the SDK's open event; onAdClicked above forwards
                // nothing.
                listener?.onClick()
            }
        }
        adListener
    }

    fun destroy() {
        adView?.destroy()
        adView = null
        adLoaded = false
        // Clearing the cached listener makes the next getAdListener call build a fresh one.
        adListener = null
        requestBuilder = null
    }

    /**
     * Null before any load, after destroy, or when load returned early on invalid input.
     */
    fun getBannerView() = adView as View?

    fun isPrepared() = adView != null && adLoaded

    fun load(activity: Activity?, adUnitId: String?, isRectangle: Boolean = false,
             isCustomEvent: Boolean = false, customEventAdapter: Class<out CustomEvent>? = null, customEventBundle: Bundle? = null,
             userConsent: Boolean?) {
        // An early return here also leaves any existing view and its loaded state untouched.
        if (activity == null || adUnitId.isNullOrBlank()) {
            return
        }
        // The view of an earlier load is destroyed before it is replaced.
        destroy()
        requestBuilder = AdManagerAdRequest.Builder()
        adView = AdManagerAdView(activity).apply {
            this.adUnitId = adUnitId
            // Rectangle requests use the 300x250 MEDIUM_RECTANGLE size; otherwise the standard
            // BANNER size is used.
            this.adSize = if (isRectangle) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER
            this@AdMobBanner.getAdListener()?.let { this.adListener = it }

            // The custom event extras are added only when the flag, the adapter class and the
            // bundle are all present.
            if (isCustomEvent && customEventAdapter != null && customEventBundle != null) {
                requestBuilder?.addCustomEventExtrasBundle(customEventAdapter, customEventBundle)
            }

            if (userConsent != null) {
                // npa asks for non-personalized ads: consent sends "0" and refusal sends "1". A
                // null userConsent adds no extras bundle at all.
                Bundle().apply { putString("npa", if (userConsent) "0" else "1") }
                        .let { requestBuilder?.addNetworkExtrasBundle(AdMobAdapter::class.java, it) }
            }

            // The request is built after all extras are added. loadAd runs asynchronously, and its
            // outcome arrives only through the AdListener callbacks.
            requestBuilder?.build()?.let{ loadAd(it) }
        }
    }

    /**
     * Does nothing when no view exists.
     */
    fun pause() {
        adView?.pause()
    }

    fun resume() {
        adView?.resume()
    }

    /**
     * Replacing or clearing the listener affects events that arrive later, including those from a
     * load already in flight.
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
    }
}
