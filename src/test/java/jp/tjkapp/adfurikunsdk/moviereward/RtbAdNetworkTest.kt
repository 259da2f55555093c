package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.rtb.AdfurikunRTBTokenManager
import android.os.Looper
import com.unity3d.ads.UnityAds
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RtbAdNetworkTest : BackendTest() {
    private fun loadAndPlay(appId: String, key: String) {
        val mediator = load(appId)
        await { events.isNotEmpty() }
        assertEquals(listOf("prepared $key"), events)
        assertTrue(mediator.play())
        await { events.size == 4 }
        assertEquals(listOf("prepared $key", "started $key", "finished $key", "closed $key"), events)
    }

    @Test
    fun pangleAdLoadsAfterTheWinApiAndPlays() {
        loadAndPlay("rtb-pangle", "7500")
        assertEquals(1, requests("POST /win/pangle1").size)
        await { requests("POST /beacon/impression/pangle1").isNotEmpty() }
    }

    @Test
    fun unityAdsAdLoadsAfterTheWinApiAndPlays() {
        loadAndPlay("rtb-unity", "7501")
        assertEquals(1, requests("POST /win/unity1").size)
    }

    @Test
    fun failingWinApiEndsTheLoad() {
        load("rtb-pangle-winfail")
        await { events.isNotEmpty() }
        assertEquals(listOf("prepareFailed 7500 7010"), events)
        await { requests("POST /event/").any { it.contains("win_api_fail") } }
    }

    @Test
    fun infoApiRefreshSendsBothBiddingTokens() {
        FileUtil.saveUseInfoApi("info-app", true)
        var refreshed: AdInfo? = null
        val getInfo = GetInfo("info-app", "test-agent", -1, "session", BaseMediatorCommon("info-app"))
        getInfo.setGetInfoListener(object : GetInfo.GetInfoListener {
            override fun updateSuccess(adInfo: AdInfo) {
                refreshed = adInfo
            }

            override fun updateFail(failType: Int, reason: String?, apiType: GetInfo.ApiType, e: Exception?) {}
        })
        getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
        await { refreshed != null }
        val infoRequests = requests("POST /info/").map { JSONObject(it.substringAfter("POST /info/ ")) }
        assertEquals(listOf("INFO_INIT", "INFO_REFRESH"), infoRequests.map { it.getString("api_type") })
        val bidding = infoRequests[1].getJSONArray("bidding").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .associateBy { it.getString("adnetwork_key") }
        assertEquals("pag:pag-app-1:pag-slot-1:302", bidding["7500"]!!.getString("token"))
        assertEquals(true, bidding["7500"]!!.getBoolean("has_gdpr_consent"))
        assertEquals("unity:unity-game-1:rewarded", bidding["7501"]!!.getString("token"))
        assertTrue(bidding["7501"]!!.isNull("has_gdpr_consent"))
        assertTrue(refreshed!!.refreshUpdated)
    }

    @Test
    fun tokenBatchEndsAtTheTimeoutWithWhatItHas() {
        val settings = AdInfoInitSettings().apply {
            timeout = 300
            adNetworkParams["7501"] = AdInfoInitSettings.AdNetworkParam().apply {
                adNetworkKey = "7501"
                customParams = hashMapOf("game_id" to "unity-game-1")
            }
            // an RTB network that no SDK here answers for
            adNetworkParams["7999"] = AdInfoInitSettings.AdNetworkParam().apply { adNetworkKey = "7999" }
        }
        var tokens: Map<String, String>? = null
        AdfurikunRTBTokenManager().loadTokens(
            GetInfo("info-app", "test-agent", -1, "session", null), settings,
            object : AdfurikunRTBTokenManager.Listener {
                override fun onSuccess(bidKeyTokenMap: HashMap<String, String>?) {
                    tokens = bidKeyTokenMap
                }
            }
        )
        // Unity Ads answers; the batch still waits for 7999 until the timeout
        await(1000) { UnityAds.isInitialized() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299))
        Thread.sleep(100)
        assertNull(tokens)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        await { tokens != null }
        assertEquals(setOf("7501"), tokens!!.keys)
        assertNull(tokens!!["7999"])
    }
}
