/*
 * Builds the back-end addresses from apiBaseUrl and makes the HTTP calls: getinfo by GET, info and
 * win by POST with JSON bodies, and fire-and-forget sends on one daemon thread. Every call ends in
 * request, which never throws. It returns the HTTP code and body, or code -2 with the exception
 * text and timeouts marked. apiBaseUrl is read each time an address is built, so changing it
 * redirects later calls.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The back end's addresses, all built from apiBaseUrl (the system property "adfurikun.api.base",
 * so a run points it at the server it uses), and the blocking calls made to them.
 */
object ApiAccessUtil {
    class WebAPIResult(
        val url: String,
        val returnCode: Int, // -2: 例外
        val message: String, // レスポンスボディ
        val errorMessage: String,
        val isTimeout: Boolean = false
    )

    class BiddingParam {
        var adNetworkKey = ""
        var token = ""
        var hasGdprConsent: Boolean? = null
    }

    /**
     * Defaults to the system property adfurikun.api.base, else localhost port 8080. It is a var,
     * so a caller can point the SDK elsewhere at run time.
     */
    var apiBaseUrl: String = System.getProperty("adfurikun.api.base") ?: "http://localhost:8080"

    val infoUrl: String
        get() = "$apiBaseUrl/info/"

    val eventUrl: String
        get() = "$apiBaseUrl/event/"

    val applicationLogUrl: String
        get() = "$apiBaseUrl/applog/"

    fun getRtbAdUrl(): String = "$apiBaseUrl/rtb/"

    /**
     * The app id is URL-encoded so characters such as & or spaces cannot break the query string.
     */
    fun getInfo(appId: String, userAgent: String): WebAPIResult =
        request("$apiBaseUrl/getinfo/?app_id=" + URLEncoder.encode(appId, "UTF-8"), "GET", null, userAgent)

    /**
     * Same as the full newInfo with no bidding parameters, so the body carries no bidding key.
     */
    internal fun newInfo(
        appId: String, userAgent: String, infoId: String, chainId: String, sessionId: String,
        mediator: BaseMediatorCommon?, apiType: GetInfo.ApiType
    ): WebAPIResult = newInfo(appId, userAgent, infoId, chainId, sessionId, emptyList(), mediator, apiType)

    internal fun newInfo(
        appId: String, userAgent: String, infoId: String, chainId: String, sessionId: String,
        biddingParams: List<BiddingParam>, mediator: BaseMediatorCommon?, apiType: GetInfo.ApiType
    ): WebAPIResult {
        // device_id is empty while ad tracking is limited or before the advertising id arrives.
        // Refresh reasons are sent as enum ordinals, and as an empty array for a null mediator.
        val body = JSONObject()
            .put("app_id", appId)
            .put("info_id", infoId)
            .put("chain_id", chainId)
            .put("session_id", sessionId)
            .put("api_type", apiType.name)
            .put("device_id", AdfurikunSdk.getAdvertisingIdByLimitAdTracking())
            .put("refresh_reasons", JSONArray(mediator?.refreshReasons?.toList()?.map { it.ordinal } ?: emptyList<Int>()))
        // An empty list leaves the bidding key out of the body rather than sending an empty array.
        if (biddingParams.isNotEmpty()) {
            val bidding = JSONArray()
            // Locks the list itself while copying, so writers holding the same lock cannot change
            // it mid-iteration.
            synchronized(biddingParams) {
                biddingParams.forEach { param ->
                    bidding.put(JSONObject().apply {
                        put("adnetwork_key", param.adNetworkKey)
                        put("token", param.token)
                        // has_gdpr_consent is left out when unknown rather than sent as false.
                        param.hasGdprConsent?.let { put("has_gdpr_consent", it) }
                    })
                }
            }
            body.put("bidding", bidding)
        }
        return request(infoUrl, "POST", body.toString(), userAgent)
    }

    fun callWinAPI(
        url: String, infoId: String, chainId: String, loadId: String, sessionId: String,
        rtbCache: BaseMediatorCommon.RTBCache?, userAgent: String
    ): WebAPIResult {
        val body = JSONObject()
            .put("info_id", infoId)
            .put("chain_id", chainId)
            .put("load_id", loadId)
            .put("session_id", sessionId)
        // rtb_cache is added only when a cached RTB ad is given.
        rtbCache?.let {
            body.put("rtb_cache", JSONObject().put("hint", it.hint).put("adnetwork_key", it.adNetworkKey).put("timestamp", it.timestamp))
        }
        return request(url, "POST", body.toString(), userAgent)
    }

    /**
     * A single daemon thread sends in submission order and does not keep the process alive.
     */
    private val sender = Executors.newSingleThreadExecutor { r ->
        Thread(r, "adfurikun_sender").apply { isDaemon = true }
    }

    // 結果を待たずに送る (イベント、ログ、トラッキング、ビーコン)
    fun sendAsync(url: String, method: String, body: String?) {
        sender.execute {
            val result = request(url, method, body, AdfurikunSdk.userAgent)
            // Failures are only logged; nothing is retried.
            if (result.returnCode != HttpStatusCode.OK.value) {
                LogUtil.d("adfurikun", "send failed: $url ${result.returnCode} ${result.errorMessage}")
            }
        }
    }

    fun request(
        url: String, method: String, body: String?, userAgent: String,
        connectTimeoutMs: Int = 5000, readTimeoutMs: Int = 5000
    ): WebAPIResult {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = connectTimeoutMs
                connection.readTimeout = readTimeoutMs
                // A blank user agent leaves the connection's default header in place.
                if (userAgent.isNotBlank()) connection.setRequestProperty("User-Agent", userAgent)
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = connection.responseCode
                // Codes of 400 and above read the error stream, which can be null, and then the
                // body is empty.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                // errorMessage is empty only for 200; other success codes such as 204 still carry
                // the status text.
                WebAPIResult(url, code, text, if (code == 200) "" else connection.responseMessage ?: "")
            } finally {
                connection.disconnect()
            }
        } catch (e: SocketTimeoutException) {
            // Connect and read timeouts return -2 with isTimeout set. Every other failure returns
            // -2 without it.
            WebAPIResult(url, -2, "", e.toString(), true)
        } catch (e: Exception) {
            WebAPIResult(url, -2, "", e.toString())
        }
    }
}
