/*
 * Drives AdMob banner delivery through the mediator against the local back end. It checks that a
 * prepared banner appears in the activity, that pause and resume reach it, that a refused ad unit
 * fails with code 1, and that a reload after destroy waits for its own ad.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.google.android.gms.ads.admanager.AdManagerAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdMobBannerTest : BackendTest() {
    @Test
    fun bannerIsPreparedAndShownInTheActivity() {
        val mediator = load("banner")
        // play is called only after the prepare event arrives, and at that point it is expected to
        // return true.
        await { events.isNotEmpty() }
        assertTrue(mediator.play())
        await { events.size == 2 }
        assertEquals(listOf("prepared 6019", "started 6019"), events)
        // single() fails if play attached no AdManagerAdView or more than one.
        val banner = views(activity.window.decorView).filterIsInstance<AdManagerAdView>().single()
        assertEquals("/6499/example/banner", banner.adUnitId)
    }

    @Test
    fun pauseAndResumeThroughTheMediatorReachTheShownBanner() {
        val mediator = load("banner")
        await { events.isNotEmpty() }
        mediator.play()
        val banner = views(activity.window.decorView).filterIsInstance<AdManagerAdView>().single()
        // The shown banner's background colour is recorded; pause is expected to turn it light
        // grey and resume to restore it.
        val amber = (banner.background as ColorDrawable).color
        mediator.pause()
        assertEquals(Color.LTGRAY, (banner.background as ColorDrawable).color)
        mediator.resume()
        assertEquals(amber, (banner.background as ColorDrawable).color)
    }

    @Test
    fun refusedAdUnitIdIsAPrepareFailureWithItsCode() {
        load("banner-bad-unit")
        await { events.isNotEmpty() }
        // The only event is a prepare failure for key 6019 with code 1; no prepared event comes
        // first.
        assertEquals(listOf("prepareFailed 6019 1"), events)
    }

    @Test
    fun aLoadAfterDestroyIsPreparedOnlyOnceItsOwnAdLoads() {
        // Counts load successes of an AdMobBanner used directly, without a mediator.
        var loaded = 0
        val banner = AdMobBanner().apply {
            setListener(object : AdMobBanner.Listener {
                override fun onClick() {}
                override fun onLoadSuccess() { loaded++ }
                override fun onLoadFail(errorCode: Int, message: String) {}
            })
        }
        banner.load(activity, "/6499/example/banner", userConsent = null)
        await { loaded == 1 }
        banner.destroy()
        banner.load(activity, "/6499/example/banner", userConsent = null)
        // Right after the second load the earlier ad must not count as prepared; only the new
        // load's success sets it.
        assertFalse(banner.isPrepared())
        await { loaded == 2 }
        assertTrue(banner.isPrepared())
    }
}
