/*
 * Plays RTB ads through the mediator against the local back end and checks the win API call, the
 * impression beacon, the event sent on a win failure and the bidding tokens in the info refresh.
 * It also drives AdfurikunRTBTokenManager directly with hand-built init settings to test its
 * timeout. A batch ends with what it has when time runs out, and a batch that ends at once leaves
 * no timeout to cut the next batch short.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.rtb.AdfurikunRTBTokenManager
import android.os.Looper
import android.os.SystemClock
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
    /**
     * Expects exactly a prepared event and then, after play, started, finished and closed events,
     * all with the same key.
     */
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
        // The impression beacon is posted asynchronously, so it is awaited rather than asserted at
        // once.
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
        // The failure carries key 7500 and code 7010, and a win_api_fail event is then posted to
        // the event API.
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
        // INFO_INIT comes first, then INFO_REFRESH, which carries the bidding array.
        assertEquals(listOf("INFO_INIT", "INFO_REFRESH"), infoRequests.map { it.getString("api_type") })
        val bidding = infoRequests[1].getJSONArray("bidding").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .associateBy { it.getString("adnetwork_key") }
        // Each token is expected to be built from its network's custom ids; 7500 reports GDPR
        // consent as true, while 7501's field is JSON null.
        assertEquals("pag:pag-app-1:pag-slot-1:302", bidding["7500"]!!.getString("token"))
        assertEquals(true, bidding["7500"]!!.getBoolean("has_gdpr_consent"))
        assertEquals("unity:unity-game-1:rewarded", bidding["7501"]!!.getString("token"))
        assertTrue(bidding["7501"]!!.isNull("has_gdpr_consent"))
        assertTrue(refreshed!!.refreshUpdated)
    }

    /**
     * Read by waitWithoutLooper while the main looper is paused, so a write from another thread
     * must be visible to the test thread.
     */
    @Volatile
    private var tokens: Map<String, String>? = null
    private val tokenListener = object : AdfurikunRTBTokenManager.Listener {
        override fun onSuccess(bidKeyTokenMap: HashMap<String, String>?) {
            tokens = bidKeyTokenMap
        }
    }

    /**
     * Builds init settings with the given timeout and one AdNetworkParam per key, copying each
     * custom map into a HashMap.
     */
    private fun initSettings(timeLimit: Int, vararg params: Pair<String, Map<String, String>>) = AdInfoInitSettings().apply {
        timeout = timeLimit
        for ((key, custom) in params) {
            adNetworkParams[key] = AdInfoInitSettings.AdNetworkParam().apply {
                adNetworkKey = key
                customParams = HashMap(custom)
            }
        }
    }

    // Waits on real time while the main looper stays paused, so the SDKs' answers wait too.
    private fun waitWithoutLooper(ms: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    @Test
    fun tokenBatchEndsAtTheTimeoutWithWhatItHas() {
        // 7999: an RTB network that no SDK here answers for
        val settings = initSettings(300, "7501" to mapOf("game_id" to "unity-game-1"), "7999" to mapOf())
        AdfurikunRTBTokenManager().loadTokens(GetInfo("info-app", "test-agent", -1, "session", null), settings, tokenListener)
        // SystemClock.sleep advances Robolectric's clock. At 299 ms of the 300 ms limit, no result
        // may arrive even after 200 ms of real waiting.
        SystemClock.sleep(299)
        waitWithoutLooper(200) { tokens != null }
        assertNull(tokens)
        // One more millisecond reaches the limit, and the batch ends with an empty map, since
        // neither 7501 nor 7999 has answered.
        SystemClock.sleep(1)
        waitWithoutLooper(2000) { tokens != null }
        assertEquals(mapOf<String, String>(), tokens)
        // Unity Ads' late answer is dropped
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf<String, String>(), tokens)
    }

    @Test
    fun batchThatEndedInsideTheLoopLeavesNoTimeoutForTheNext() {
        val manager = AdfurikunRTBTokenManager()
        val getInfo = GetInfo("info-app", "test-agent", -1, "session", null)
        // Pangle without its ids fails at once
        manager.loadTokens(getInfo, initSettings(100, "7500" to mapOf()), tokenListener)
        // The first batch has already ended inside loadTokens, so tokens is an empty map on
        // return.
        assertEquals(mapOf<String, String>(), tokens)
        tokens = null
        manager.loadTokens(getInfo, initSettings(3000, "7501" to mapOf("game_id" to "unity-game-1")), tokenListener)
        // At 200 ms of a 3000 ms limit the second batch must not end; a leftover 100 ms timeout
        // from the first batch would end it here.
        SystemClock.sleep(200)
        waitWithoutLooper(200) { tokens != null }
        assertNull(tokens)
        // Idling the looper lets Unity Ads answer, so the batch ends with only 7501's token.
        await { tokens != null }
        assertEquals(setOf("7501"), tokens!!.keys)
    }
}
