/*
 * Holds one app id's delivery settings parsed from the getinfo or info answer: scalar settings, a
 * config block, and the ad-network entries, whose current-country weights are summed into
 * weightTotal. In convertAdInfo the settings object is required and every other key falls back to
 * a default. Any parse failure is logged and yields null. The parser never sets expirationMs, so a
 * freshly parsed object counts as expired until a caller sets it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

// getinfo / info API の配信設定
class AdInfo(val appId: String) {
    var infoId = ""
    var chainId = ""
    var bannerKind = -1
    var nextLoadInterval = 3600 // 秒
    var eventLevel = 1
    var loadMode = 0
    var initializeCachedData = 0
    var testModeForceStop = 0
    var debugForceStop = 0
    var useInfoApi = 0
    var infoFallbackDuration = 0 // 秒
    var expirationMs = 0L
    var refreshUpdated = false
    var adInfoConfig = AdInfoConfig()
    var adInfoInitSettings: AdInfoInitSettings? = null
    var adInfoRefreshConfig: AdInfoRefreshConfig? = null
    var adInfoDetailArray = ArrayList<AdInfoDetail>()
    /**
     * Only calcWeightTotal updates this, so it must be called again whenever adInfoDetailArray or
     * a weight changes.
     */
    var weightTotal = 0
        private set

    val isOverExpiration: Boolean
        get() = System.currentTimeMillis() > expirationMs

    fun calcWeightTotal() {
        // Example: details weighing 30 and 70 for the current country give 100. An entry with no
        // weight for that country or for "ja" adds 0.
        weightTotal = adInfoDetailArray.sumOf { it.getCurrentWeight() }
    }

    companion object {
        /**
         * Null for text that is not a readable settings object. info_id and chain_id are read only
         * from the cache, where GetInfo stores them.
         */
        fun convertAdInfo(appId: String, json: String?, isCache: Boolean): AdInfo? {
            if (json.isNullOrBlank()) return null
            return try {
                val root = JSONObject(json)
                val settings = root.getJSONObject("settings")
                AdInfo(appId).apply {
                    if (isCache) {
                        infoId = root.optString("info_id")
                        chainId = root.optString("chain_id")
                    }
                    bannerKind = settings.optInt("banner_kind", -1)
                    nextLoadInterval = settings.optInt("next_load_interval", 3600)
                    eventLevel = settings.optInt("event_level", 1)
                    loadMode = settings.optInt("load_mode")
                    initializeCachedData = settings.optInt("initialize_cached_data")
                    testModeForceStop = settings.optInt("test_mode_force_stop")
                    debugForceStop = settings.optInt("debug_force_stop")
                    useInfoApi = settings.optInt("use_info_api")
                    infoFallbackDuration = settings.optInt("info_fallback_duration")
                    adInfoConfig = AdInfoConfig.fromJson(settings.optJSONObject("config"))
                    settings.optJSONArray("adnetwork_info")?.let { array ->
                        for (i in 0 until array.length()) {
                            adInfoDetailArray.add(AdInfoDetail.fromJson(array.getJSONObject(i)))
                        }
                    }
                    // Runs after the details list is filled, so the total covers every parsed
                    // entry.
                    calcWeightTotal()
                    AdInfoInitSettings.getAdInfoInitSettings(appId, this, root.optString("init_settings"))
                    AdInfoRefreshConfig.getAdInfoRefreshConfig(appId, this, root.optString("refresh_config"))
                }
            } catch (e: Exception) {
                LogUtil.e("adfurikun", e)
                null
            }
        }
    }
}
