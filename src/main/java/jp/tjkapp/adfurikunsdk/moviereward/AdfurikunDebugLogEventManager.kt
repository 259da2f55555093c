/*
 * Writes debug lines prefixed by the app id. Once setDebugLogEventInfo has run for that app, the
 * prefix also holds its latest getinfo method and load id, and each call replaces the one before.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.util.concurrent.ConcurrentHashMap

// デバッグログ。直近の getinfo の情報を付けて出力する
object AdfurikunDebugLogEventManager {
    private val contexts = ConcurrentHashMap<String, String>()

    fun addDebugLogEvent(appId: String, message: String) {
        LogUtil.d("adfurikun_debug", "[$appId${contexts[appId] ?: ""}] $message")
    }

    internal fun setDebugLogEventInfo(getInfo: GetInfo) {
        contexts[getInfo.appId] = " ${getInfo.methodGetInfo} load_id:${getInfo.loadId}"
    }
}
