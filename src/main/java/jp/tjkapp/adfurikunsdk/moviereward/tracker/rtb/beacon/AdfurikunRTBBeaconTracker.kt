/*
 * Posts an RTB beacon body to the given URL once init has run; before init, or for a blank URL,
 * the beacon is logged and dropped.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.beacon

import jp.tjkapp.adfurikunsdk.moviereward.ApiAccessUtil
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil

// RTB 広告のビーコン (インプレッション、期限切れ) を POST する
object AdfurikunRTBBeaconTracker {
    @Volatile private var initialized = false

    fun init() {
        initialized = true
    }

    fun sendEvent(url: String, appId: String, body: String) {
        if (!initialized || url.isBlank()) {
            LogUtil.d("adfurikun", "$appId: beacon is not sent to '$url'")
            return
        }
        ApiAccessUtil.sendAsync(url, "POST", body)
    }
}
