/*
 * Sends a GET to each non-blank tracking URL once init has run; before init the whole batch is
 * logged and dropped, while blank URLs are skipped silently.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.tracking

import jp.tjkapp.adfurikunsdk.moviereward.ApiAccessUtil
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil

// RTB 広告のトラッキング URL に GET する
object AdfurikunRTBTrackingTracker {
    @Volatile private var initialized = false

    fun init() {
        initialized = true
    }

    fun sendEvents(appId: String, urls: List<String>) {
        if (!initialized) {
            LogUtil.d("adfurikun", "$appId: tracking is not initialized")
            return
        }
        urls.filter { it.isNotBlank() }.forEach { ApiAccessUtil.sendAsync(it, "GET", null) }
    }
}
