/*
 * Tests how GetInfo fetches delivery settings. The first call returns null and fetches, and later
 * calls answer from the cache until it has expired. A non-ok or 4xx answer fails with its code, a
 * 404 is tried twice, and a failing info API falls back to getinfo. The listener stores the
 * outcome in fields that each test polls with await.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GetInfoTest : BackendTest() {
    /**
     * Written by the listener; the tests poll these because getAdInfo returns null while a fetch
     * runs.
     */
    private var success: AdInfo? = null
    private var failCode: Int? = null

    /**
     * Each call builds a new GetInfo, so a cache hit in a later call does not come from the same
     * instance.
     */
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

    /**
     * Returns the failType the listener got; a success would leave failCode null until await times
     * out.
     */
    private fun failCodeFor(appId: String): Int {
        getInfo(appId).getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
        await { failCode != null }
        return failCode!!
    }

    @Test
    fun fetchesOnceThenAnswersFromTheCache() {
        // The first call has nothing cached, so it returns null and starts the fetch.
        assertNull(getInfo("banner").getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS))
        await { success != null }
        assertEquals(listOf("6019"), success!!.adInfoDetailArray.map { it.adNetworkKey })
        assertEquals(1, requests("GET /getinfo/?app_id=banner").size)

        val cached = getInfo("banner").getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
        assertNotNull(cached)
        assertEquals("/6499/example/banner", cached!!.adInfoDetailArray[0].convertParamToBundle().getString("ad_unit_id"))
        // Still one request in total: the second GetInfo was answered from the cache.
        assertEquals(1, requests("GET /getinfo/").size)
    }

    @Test
    fun expiredCacheIsFetchedAgain() {
        getInfo("banner").getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
        await { success != null }
        // Back-dates the stored update time by 3601 s, one second past an hour, after which the
        // test expects the cache to count as expired.
        FileUtil.saveGetInfoUpdateTime("banner", System.currentTimeMillis() - 3601 * 1000L)
        success = null
        assertNull(getInfo("banner").getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS))
        await { success != null }
        assertEquals(2, requests("GET /getinfo/?app_id=banner").size)
    }

    @Test
    fun answerThatIsNotOkFails() {
        // A 200 answer whose result is not ok fails with 200, and the saved getinfo file stays
        // empty.
        assertEquals(200, failCodeFor("not-ok"))
        assertEquals("", FileUtil.loadStringFile(FileUtil.getGetInfoFilePath("not-ok")))
    }

    @Test
    fun badRequestFailsWithoutRetry() {
        assertEquals(400, failCodeFor("err-400"))
        // A 400 is not retried, so there is exactly one getinfo request.
        assertEquals(1, requests("GET /getinfo/").size)
    }

    @Test
    fun unknownAppIdIsRetriedOnceThenFails() {
        assertEquals(404, failCodeFor("no-such-app"))
        // A 404 is fetched twice before failing, and success stays null.
        assertEquals(2, requests("GET /getinfo/?app_id=no-such-app").size)
        assertNull(success)
    }

    @Test
    fun failingInfoApiFallsBackToGetInfo() {
        // Turns on the info API for this app, with a fallback duration of 600.
        FileUtil.saveUseInfoApi("info-down", true)
        FileUtil.saveInfoApiFallbackDuration("info-down", 600)
        getInfo("info-down").getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
        await { success != null }
        val calls = backend.requests().filter { it.startsWith("POST /info/") || it.startsWith("GET /getinfo/") }
        // The expected order is two info POSTs, then one getinfo GET; substringBefore(" {") drops
        // the JSON body from each request string.
        assertEquals(listOf("POST /info/", "POST /info/", "GET /getinfo/?app_id=info-down"), calls.map { it.substringBefore(" {").trim() })
        // The fallback succeeds, so no failure reaches the listener.
        assertNull(failCode)
    }

    @Test
    fun timeoutTimerThreadEndsWithItsFetch() {
        // Counts live threads by name; after the success the count must drop back to its earlier
        // value within 2 s.
        fun timerThreads() = Thread.getAllStackTraces().keys.count { it.name == "getinfo_timeout_thread_name" && it.isAlive }
        val before = timerThreads()
        getInfo("banner").getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
        await { success != null }
        await(2000) { timerThreads() <= before }
    }

    @Test
    fun fetchStartedByTheInfoFallbackIsNotStartedTwice() {
        // a back end whose info API answers 404 and whose getinfo answer waits for the release
        val release = CountDownLatch(1)
        val fetches = AtomicInteger()
        val held = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        held.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // Counts info and getinfo calls; a getinfo call blocks for up to 5 s until release,
            // which keeps the fallback fetch in flight.
            if (path.startsWith("/info/") || path.startsWith("/getinfo/")) fetches.incrementAndGet()
            if (path.startsWith("/getinfo/")) release.await(5, TimeUnit.SECONDS)
            val body = File("stubs/backend/getinfo/info-down.json").readBytes()
            // Both paths get the same body, but info answers 404 so that the fallback starts.
            exchange.sendResponseHeaders(if (path.startsWith("/info/")) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // A cached pool keeps the blocked getinfo handler from stalling other requests.
        held.executor = Executors.newCachedThreadPool()
        held.start()
        ApiAccessUtil.apiBaseUrl = "http://localhost:${held.address.port}"
        FileUtil.saveUseInfoApi("info-down", true)
        FileUtil.saveInfoApiFallbackDuration("info-down", 600)
        val getInfo = getInfo("info-down")
        getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
        // Three is two info attempts plus the fallback getinfo, the same order as in
        // failingInfoApiFallsBackToGetInfo.
        await { fetches.get() == 3 }
        // Gives the fallback time to be under way before asking again.
        Thread.sleep(200)
        // the fallback getinfo is still running, so asking again starts no other fetch
        assertNull(getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS))
        // After another 300 ms the count is still 3.
        Thread.sleep(300)
        assertEquals(3, fetches.get())
        // Releasing lets getinfo answer, so success arrives and the server can be stopped.
        release.countDown()
        await { success != null }
        held.stop(0)
    }
}
