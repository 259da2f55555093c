/*
 * Helpers for ad-network setup: checking a worker's options before loading, building the mediation
 * data string given to Pangle, and tying Pangle and Unity Ads debug logging to test mode.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.unity3d.ads.UnityAds
import org.json.JSONArray
import org.json.JSONObject

object AdNetworkSetting {
    /**
     * Null, empty and whitespace-only text all count as invalid.
     */
    fun isAdNetworkParamsValid(param: String?): Boolean = !param.isNullOrBlank()

    // RTB のワーカーは content_id と content (RTB コンテンツ) が必要
    fun isCheckParams(options: Bundle?, adNetwork: AdfurikunAdNetwork.AdNetwork): Boolean {
        // Only the two RTB networks need both a non-blank content id and non-blank content. For
        // any other network a non-null Bundle passes, even an empty one.
        return when (adNetwork) {
            AdfurikunAdNetwork.AdNetwork.RTB_PANGLE,
            AdfurikunAdNetwork.AdNetwork.RTB_UNITY_ADS ->
                isAdNetworkParamsValid(options?.getString(AdNetworkWorker_RtbBase.KEY_CONTENT_ID)) &&
                    isAdNetworkParamsValid(options?.getString(AdNetworkWorker_RtbBase.KEY_CONTENT))
            else -> options != null
        }
    }

    // Pangle に渡すメディエーション情報
    fun createPangleUserData(): String {
        return JSONArray()
            .put(JSONObject().put("name", "mediation").put("value", "adfurikun"))
            .put(JSONObject().put("name", "adapter_version").put("value", "4.4.0"))
            .toString()
    }

    fun setPangle(builder: PAGConfig.Builder, isTestMode: Boolean) {
        builder.debugLog(isTestMode)
    }

    fun setUnityAds(context: Context, isTestMode: Boolean) {
        LogUtil.d("adfurikun", "UnityAds debug mode: $isTestMode (${context.packageName})")
        UnityAds.setDebugMode(isTestMode)
    }
}
