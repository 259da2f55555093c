/*
 * Parses a JSON refresh configuration into an AdInfoRefreshConfig and attaches it to an AdInfo.
 * isNeedRefresh then compares its due time with the current clock. Parse failures leave adInfo
 * unchanged and are logged and reported with the appId.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.util.Date
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONException
import org.json.JSONObject

class AdInfoRefreshConfig {
    var acceptableReasons = hashSetOf<Int>()
    var updateDeliverySettings = true
    var refreshDueAt: Long = 0L

    fun isNeedRefresh(): Boolean {
        // A zero or negative due time, including the default when "refresh_due_at" is absent,
        // means no refresh is ever due.
        if (refreshDueAt <= 0) {
            return false
        }

        // Converts epoch milliseconds to whole seconds, so refreshDueAt is read as epoch seconds.
        // For example, with refreshDueAt = 1000, a clock of 999999 ms gives 999 and returns false,
        // while 1000000 ms gives 1000 and returns true.
        val time = Date().time / 1000
        return time >= refreshDueAt
    }

    companion object {
        fun getAdInfoRefreshConfig(appId: String, adInfo: AdInfo, refreshConfigJsonStr: String?) {
            if (refreshConfigJsonStr != null && refreshConfigJsonStr.isNotBlank()) {
                try {
                    val json = JSONObject(refreshConfigJsonStr)
                    val adInfoRefreshConfig = AdInfoRefreshConfig()
                    if (json.has("acceptable_reasons")) {
                        val acceptableReasonsJson = json.getJSONArray("acceptable_reasons")
                        for (i in 0 until acceptableReasonsJson.length()) {
                            // Repeated reason codes collapse into one entry in the set.
                            adInfoRefreshConfig.acceptableReasons.add(acceptableReasonsJson.getInt(i))
                        }
                    }
                    if (json.has("update_delivery_settings")) {
                        adInfoRefreshConfig.updateDeliverySettings = json.getBoolean("update_delivery_settings")
                    }
                    if (json.has("refresh_due_at")) {
                        adInfoRefreshConfig.refreshDueAt = json.getLong("refresh_due_at")
                    }
                    // Set only after every field has parsed without error.
                    adInfo.adInfoRefreshConfig = adInfoRefreshConfig
                } catch (e: JSONException) {
                    LogUtil.e("adfurikun", "JSONException")
                    LogUtil.e("adfurikun", e)
                    AdfurikunEventTracker.sendSevereError(message = e.localizedMessage, appId = appId)
                }
            }
        }
    }
}
