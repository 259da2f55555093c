/*
 * Checks the key-to-network lookup for a few keys, null for an unknown key, and the banner worker
 * class name chosen for a key.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAdNetwork.AdNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdNetworkKeyTest {
    @Test
    fun keysMapToTheirNetworks() {
        assertEquals(AdNetwork.ADMOB, AdfurikunAdNetwork.getAdNetworkFromKey("6019"))
        assertEquals(AdNetwork.RTB_UNITY_ADS, AdfurikunAdNetwork.getAdNetworkFromKey("7501"))
        assertEquals(AdNetwork.INMOBI, AdfurikunAdNetwork.getAdNetworkFromKey("1003"))
        assertEquals(AdNetwork.JS_TAG, AdfurikunAdNetwork.getAdNetworkFromKey("8000"))
        // Key 9000 maps to no network, so the lookup returns null.
        assertNull(AdfurikunAdNetwork.getAdNetworkFromKey("9000"))
    }

    @Test
    fun bannerWorkerNameForAdMobAndUnmappedKeys() {
        assertEquals(
            "jp.tjkapp.adfurikunsdk.moviereward.BannerWorker_AdMob",
            BannerWorker.getEnableBannerWorkerName("6019")
        )
        // An empty name means no worker is chosen for the key.
        assertEquals("", BannerWorker.getEnableBannerWorkerName("5999"))
        // the library check fails for an SDK that is not on the class path
        assertEquals("", BannerWorker.getEnableBannerWorkerName("6000"))
    }
}
