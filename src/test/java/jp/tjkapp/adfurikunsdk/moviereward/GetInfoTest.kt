package jp.tjkapp.adfurikunsdk.moviereward

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GetInfoTest : BackendTest() {
    private var success: AdInfo? = null
    private var failCode: Int? = null

    private fun getInfo(appId: String) = GetInfo(appId, "test-agent", -1, "session", null).apply {
        setGetInfoListener(object : GetInfo.GetInfoListener {
            override fun updateSuccess(adInfo: AdInfo) {
                success = adInfo
            }

            override fun updateFail(failType: Int, reason: String?, apiType: GetInfo.ApiType, e: Exception?) {
                failCode = failType
            }
        })
    }

    private fun failCodeFor(appId: String): Int {
        getInfo(appId).getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
        await { failCode != null }
        return failCode!!
    }

    @Test
    fun fetchesOnceThenAnswersFromTheCache() {
        assertNull(getInfo("banner").getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS))
        await { success != null }
        assertEquals(listOf("6019"), success!!.adInfoDetailArray.map { it.adNetworkKey })
        assertEquals(1, requests("GET /getinfo/?app_id=banner").size)

        val cached = getInfo("banner").getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
        assertNotNull(cached)
        assertEquals("/6499/example/banner", cached!!.adInfoDetailArray[0].convertParamToBundle().getString("ad_unit_id"))
        assertEquals(1, requests("GET /getinfo/").size)
    }

    @Test
    fun expiredCacheIsFetchedAgain() {
        getInfo("banner").getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
        await { success != null }
        FileUtil.saveGetInfoUpdateTime("banner", System.currentTimeMillis() - 3601 * 1000L)
        success = null
        assertNull(getInfo("banner").getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS))
        await { success != null }
        assertEquals(2, requests("GET /getinfo/?app_id=banner").size)
    }

    @Test
    fun answerThatIsNotOkFails() {
        assertEquals(200, failCodeFor("not-ok"))
        assertEquals("", FileUtil.loadStringFile(FileUtil.getGetInfoFilePath("not-ok")))
    }

    @Test
    fun badRequestFailsWithoutRetry() {
        assertEquals(400, failCodeFor("err-400"))
        assertEquals(1, requests("GET /getinfo/").size)
    }

    @Test
    fun unknownAppIdIsRetriedOnceThenFails() {
        assertEquals(404, failCodeFor("no-such-app"))
        assertEquals(2, requests("GET /getinfo/?app_id=no-such-app").size)
        assertNull(success)
    }

    @Test
    fun failingInfoApiFallsBackToGetInfo() {
        FileUtil.saveUseInfoApi("info-down", true)
        FileUtil.saveInfoApiFallbackDuration("info-down", 600)
        getInfo("info-down").getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
        await { success != null }
        val calls = backend.requests().filter { it.startsWith("POST /info/") || it.startsWith("GET /getinfo/") }
        assertEquals(listOf("POST /info/", "POST /info/", "GET /getinfo/?app_id=info-down"), calls.map { it.substringBefore(" {").trim() })
        assertNull(failCode)
    }
}
