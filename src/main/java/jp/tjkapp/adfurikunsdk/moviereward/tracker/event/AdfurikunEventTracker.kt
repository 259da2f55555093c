/*
 * Builds JSON event bodies and posts them asynchronously to ApiAccessUtil.eventUrl. Callers first
 * mark per-app timestamps (load, getinfo, info refresh and token request and response) into a
 * shared map. Every later send for that app carries all of those marks under "timings". Each
 * public sender shapes its own "values" object and passes it to send, which applies the level
 * check and adds the ids from the GetInfo, the session id and the tracking id.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import java.util.concurrent.ConcurrentHashMap
import jp.tjkapp.adfurikunsdk.moviereward.ApiAccessUtil
import jp.tjkapp.adfurikunsdk.moviereward.BaseMediatorCommon
import jp.tjkapp.adfurikunsdk.moviereward.EventErrorInfo
import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.GetInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts the SDK's events to the back end's event API. Severe errors always go; other events go
 * while the event level from the delivery settings is 1 or more, or the app forces them, and are
 * otherwise counted and reported later as discarded.
 */
internal object AdfurikunEventTracker {
    /**
     * Keys are "appId/name"; a new mark overwrites the earlier time for the same pair.
     */
    private val times = ConcurrentHashMap<String, Long>()
    /**
     * Per-app count of dropped events; merge adds 1 to it atomically.
     */
    private val discardedCounts = ConcurrentHashMap<String, Int>()
    /**
     * Starts at 1, so events go out until setCurrentEventLevel sets a value below 1; every value
     * of 1 or more behaves the same.
     */
    @Volatile private var currentEventLevel = 1
    /**
     * Only the latest getinfo failure is kept; another failure before the next send replaces it.
     */
    @Volatile private var getInfoFailInfo: JSONObject? = null

    fun setCurrentEventLevel(level: Int) {
        currentEventLevel = level
    }

    private fun mark(appId: String, name: String) {
        // For example, mark("app1", "load") stores wall-clock millis under "app1/load", and a
        // later send for app1 reports that value as timings.load.
        times["$appId/$name"] = System.currentTimeMillis()
    }

    fun setLoadTime(appId: String) = mark(appId, "load")
    fun setRequestGetinfoTime(appId: String) = mark(appId, "request_getinfo")
    fun setResponseGetinfoTime(appId: String) = mark(appId, "response_getinfo")
    fun setRequestInfoRefreshTime(appId: String) = mark(appId, "request_info_refresh")
    fun setResponseInfoRefreshTime(appId: String) = mark(appId, "response_info_refresh")
    fun setRequestTokenTime(appId: String) = mark(appId, "request_token")
    fun setResponseTokenTime(appId: String) = mark(appId, "response_token")

    fun setGetInfoFailInfo(code: Int, message: String?, e: Exception?) {
        // A null message or exception becomes an empty string, so the object always has all four
        // keys.
        getInfoFailInfo = JSONObject().put("code", code).put("message", message ?: "")
            .put("exception", e?.toString() ?: "").put("time", System.currentTimeMillis())
    }

    // 前回の getinfo 失敗を、次に成功した時に送る
    fun sendGetInfoFailInfo(getInfo: GetInfo) {
        val info = getInfoFailInfo ?: return
        // The slot is cleared before sending, so this method posts each stored failure at most
        // once.
        getInfoFailInfo = null
        send("getinfo_fail", getInfo.appId, getInfo, info)
    }

    fun sendDiscardedEvent(getInfo: GetInfo) {
        // remove reads and clears the count in one step, and with no drops since the last report
        // nothing is sent. The report passes through the same level check, so while the level is
        // below 1 and sending is not forced, the report is itself dropped and counted as 1.
        val count = discardedCounts.remove(getInfo.appId) ?: return
        send("discarded_event", getInfo.appId, getInfo, JSONObject().put("count", count))
    }

    fun sendSevereError(
        mediator: BaseMediatorCommon? = null,
        message: String? = null,
        getInfo: GetInfo? = null,
        appId: String? = null,
        adNetworkKey: String? = null,
        detail: String? = null
    ) {
        // Takes the first non-null of the explicit id, the GetInfo's and the mediator's, else
        // empty; an explicit GetInfo also wins over the mediator's for the body ids.
        val eventAppId = appId ?: getInfo?.appId ?: mediator?.appId ?: ""
        val values = JSONObject().put("message", message ?: "")
        adNetworkKey?.let { values.put("adnetwork_key", it) }
        detail?.let { values.put("detail", it) }
        send("severe_error", eventAppId, getInfo ?: mediator?.mGetInfo, values, severe = true)
    }

    fun sendRefresh(
        mediator: BaseMediatorCommon?,
        acceptableReasons: Set<BaseMediatorCommon.RefreshReason>,
        matchReasons: List<BaseMediatorCommon.RefreshReason>
    ) {
        val values = JSONObject()
            .put("acceptable_reasons", JSONArray(acceptableReasons.map { it.name }))
            .put("match_reasons", JSONArray(matchReasons.map { it.name }))
        send("refresh", mediator?.appId ?: "", mediator?.mGetInfo, values)
    }

    fun sendRTBInfoExpired(getInfo: GetInfo?, adNetworkKey: String) =
        sendRtbInfo("expired", getInfo, adNetworkKey, null, null)

    fun sendRTBInfoWinApiSuccess(getInfo: GetInfo?, adNetworkKey: String, latency: Long) =
        sendRtbInfo("win_api_success", getInfo, adNetworkKey, latency, null)

    fun sendRTBInfoWinApiFail(getInfo: GetInfo?, adNetworkKey: String, latency: Long, errorInfo: EventErrorInfo) =
        sendRtbInfo("win_api_fail", getInfo, adNetworkKey, latency, errorInfo)

    fun sendRTBInfoFetchTokenSuccess(getInfo: GetInfo?, adNetworkKey: String, latency: Long) =
        sendRtbInfo("token_success", getInfo, adNetworkKey, latency, null)

    fun sendRTBInfoFetchTokenFail(getInfo: GetInfo?, adNetworkKey: String, latency: Long, errorInfo: EventErrorInfo) =
        sendRtbInfo("token_fail", getInfo, adNetworkKey, latency, errorInfo)

    /**
     * Shared by the five RTB senders; latency and error are put only when given, so an expired
     * event carries neither.
     */
    private fun sendRtbInfo(result: String, getInfo: GetInfo?, adNetworkKey: String, latency: Long?, errorInfo: EventErrorInfo?) {
        val values = JSONObject().put("result", result).put("adnetwork_key", adNetworkKey)
        latency?.let { values.put("latency", it) }
        errorInfo?.let {
            values.put("error", JSONObject().put("type", it.type).put("code", it.code).put("message", it.message ?: ""))
        }
        send("rtb_info", getInfo?.appId ?: "", getInfo, values)
    }

    // info は key / value のオブジェクトの配列
    fun sendInfo(mediator: BaseMediatorCommon?, name: String, info: JSONArray, adNetworkKey: String) {
        val values = JSONObject().put("name", name).put("adnetwork_key", adNetworkKey).put("info", info)
        send("info", mediator?.appId ?: "", mediator?.mGetInfo, values)
    }

    private fun send(event: String, appId: String, getInfo: GetInfo?, values: JSONObject, severe: Boolean = false) {
        // A null GetInfo counts as not forced. For example, level 0, getInfo null and severe false
        // drops the event.
        if (!severe && currentEventLevel < 1 && getInfo?.isForceSendEvent != true) {
            discardedCounts.merge(appId, 1, Int::plus)
            return
        }
        val timings = JSONObject()
        // The prefix keeps its slash so that "app1" does not pick up "app10/..." marks;
        // "app1/load" becomes the key "load".
        times.forEach { (key, time) -> if (key.startsWith("$appId/")) timings.put(key.substringAfter('/'), time) }
        // A missing GetInfo or ad info gives empty strings, so the id keys are always present.
        val body = JSONObject()
            .put("event", event)
            .put("app_id", appId)
            .put("info_id", getInfo?.adInfo?.infoId ?: "")
            .put("chain_id", getInfo?.adInfo?.chainId ?: "")
            .put("load_id", getInfo?.loadId ?: "")
            .put("session_id", BaseMediatorCommon.sessionId)
            .put("adf_tracking_id", FileUtil.getAdfTrackingId())
            .put("time", System.currentTimeMillis())
            .put("timings", timings)
            .put("values", values)
        // send returns without waiting for or seeing the HTTP result.
        ApiAccessUtil.sendAsync(ApiAccessUtil.eventUrl, "POST", body.toString())
    }
}
