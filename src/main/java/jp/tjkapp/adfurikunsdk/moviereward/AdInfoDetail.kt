/*
 * One ad-network entry of the settings: its key, per-country weights, hint and free-form params,
 * which convertParamToBundle turns into the worker's option Bundle.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import org.json.JSONObject

// 配信設定のアドネットワーク1件
class AdInfoDetail(
    val adNetworkKey: String,
    var weight: HashMap<String, Int>,
    val hint: String,
    private val params: JSONObject
) {
    // 国別の重み。現在の国がなければ "ja" を使う
    fun getCurrentWeight(): Int = weight[Util.getCurrentCountryCode().lowercase()] ?: weight["ja"] ?: 0

    // パラメータをワーカーのオプションにする (RTB の content_id, content を含む)
    fun convertParamToBundle(): Bundle {
        val bundle = Bundle()
        params.keys().forEach { key ->
            val value = params.get(key)
            // Every value is stored as text: numbers, booleans and nested JSON become their
            // toString() form, so 5 becomes "5".
            bundle.putString(key, if (value is String) value else value.toString())
        }
        return bundle
    }

    companion object {
        fun fromJson(json: JSONObject): AdInfoDetail {
            val weight = HashMap<String, Int>()
            // A missing weight object leaves the map empty, so the entry weighs 0 everywhere.
            // Values that are not numbers read as 0.
            json.optJSONObject("weight")?.let { w -> w.keys().forEach { weight[it] = w.optInt(it) } }
            return AdInfoDetail(
                json.getString("adnetwork_key"),
                weight,
                json.optString("hint"),
                json.optJSONObject("params") ?: JSONObject()
            )
        }
    }
}
