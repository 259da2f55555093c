/*
 * Parses an optional JSON string of initialization settings and attaches the result to the given
 * AdInfo. Each entry of the "adnetwork_params" array becomes an AdNetworkParam, stored in a map
 * keyed by its network key, and a top-level "timeout" replaces the default. Fields missing from
 * the JSON keep their defaults. A JSONException anywhere aborts the whole parse: adInfo is left as
 * it was, and the error is logged and reported as a severe error for the appId.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONException
import org.json.JSONObject

class AdInfoInitSettings {
    val adNetworkParams = hashMapOf<String, AdNetworkParam>()
    /**
     * Kept at 3000 whenever the JSON has no "timeout" key.
     */
    var timeout: Int = 3000

    class AdNetworkParam {
        /**
         * These defaults remain for any key that an entry of "adnetwork_params" omits.
         */
        var type: String = "rtb"
        var adNetworkKey = ""
        var isGdprConsentRequired: Boolean = false
        var customParams: HashMap<String, String>? = null
    }

    companion object {
        fun getAdInfoInitSettings(appId: String, adInfo: AdInfo, initSettingsJson: String?) {
            // Null or blank input returns at once, leaving adInfo untouched and reporting nothing.
            if (initSettingsJson != null && initSettingsJson.isNotBlank()) {
                try {
                    val adInfoInitSettings = AdInfoInitSettings()
                    val json = JSONObject(initSettingsJson)
                    if (json.has("adnetwork_params")) {
                        val adnetworkParamsJson = json.getJSONArray("adnetwork_params")
                        for (i in 0 until adnetworkParamsJson.length()) {
                            val paramJson = adnetworkParamsJson.getJSONObject(i)
                            val adnetworkParam = AdNetworkParam()
                            if (paramJson.has("type")) {
                                adnetworkParam.type = paramJson.getString("type") ?: ""
                            }
                            if (paramJson.has("adnetwork_key")) {
                                adnetworkParam.adNetworkKey = paramJson.getString("adnetwork_key") ?: ""
                            }
                            if (paramJson.has("gdpr_consent_required")) {
                                // A value that cannot be read as a boolean throws JSONException
                                // and aborts the parse of every entry.
                                adnetworkParam.isGdprConsentRequired = paramJson.getBoolean("gdpr_consent_required")
                            }
                            if (paramJson.has("custom")) {
                                paramJson.getJSONObject("custom").apply {
                                    if (adnetworkParam.customParams == null) {
                                        adnetworkParam.customParams = hashMapOf()
                                    }
                                    keys().forEach { customParamKey ->
                                        val value = getString(customParamKey)
                                        adnetworkParam.customParams?.put(customParamKey, value)
                                    }
                                }
                            }
                            // Entries that share a key overwrite each other, so the last one wins.
                            // Entries without "adnetwork_key" all land under the default empty
                            // key.
                            adInfoInitSettings.adNetworkParams[adnetworkParam.adNetworkKey] = adnetworkParam
                        }
                    }
                    if (json.has("timeout")) {
                        adInfoInitSettings.timeout = json.getInt("timeout")
                    }
                    // Assigned only once the whole JSON has parsed, so a failure partway through
                    // never leaves half-filled settings on adInfo.
                    adInfo.adInfoInitSettings = adInfoInitSettings
                } catch (e: JSONException) {
                    LogUtil.e("adfurikun", "JSONException")
                    LogUtil.e("adfurikun", e)
                    AdfurikunEventTracker.sendSevereError(message = e.localizedMessage, appId = appId)
                }
            }
        }
    }
}
