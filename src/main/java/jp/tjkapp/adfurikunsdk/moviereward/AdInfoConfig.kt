/*
 * Reads the settings.config block into plain fields. A null block gives an object with every
 * number at 0 and the minimum version null, and each missing key reads as 0.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

// getinfo の settings.config
class AdInfoConfig {
    var inhouseAdEnoughFreeSpace = 0 // MB
    var inhouseAdMaxCacheCount = 0
    var networkMonitoringEnable = 0
    var networkMonitoringMinimumVersion: String? = null
    var networkMonitoringSamplingRate = 0 // %
    var maxFileSize = 0
    var maxQueuingEventCount = 0
    var resendMinInterval = 0
    var retryCountForRemove = 0
    var remainQueuePercentage = 0

    companion object {
        fun fromJson(json: JSONObject?): AdInfoConfig = AdInfoConfig().apply {
            // return@apply leaves the defaults in place and still returns the new object.
            if (json == null) return@apply
            inhouseAdEnoughFreeSpace = json.optInt("inhouse_ad_enough_free_space")
            inhouseAdMaxCacheCount = json.optInt("inhouse_ad_max_cache_count")
            networkMonitoringEnable = json.optInt("network_monitoring_enable")
            // An absent or blank version becomes null rather than empty text, so absence has a
            // single value.
            networkMonitoringMinimumVersion = json.optString("network_monitoring_minimum_version").ifBlank { null }
            networkMonitoringSamplingRate = json.optInt("network_monitoring_sampling_rate")
            maxFileSize = json.optInt("max_file_size")
            maxQueuingEventCount = json.optInt("max_queuing_event_count")
            resendMinInterval = json.optInt("resend_min_interval")
            retryCountForRemove = json.optInt("retry_count_for_remove")
            remainQueuePercentage = json.optInt("remain_queue_percentage")
        }
    }
}
