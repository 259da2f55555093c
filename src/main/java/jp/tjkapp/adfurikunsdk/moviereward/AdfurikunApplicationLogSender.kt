/*
 * Posts a named application event to the application log address without waiting for the answer.
 * The event carries the app id, the mediator's session id and the current time.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

object AdfurikunApplicationLogSender {
    fun sendApplicationLog(name: String, appId: String) {
        val body = JSONObject()
            .put("name", name)
            .put("app_id", appId)
            .put("session_id", BaseMediatorCommon.sessionId)
            .put("time", System.currentTimeMillis())
        ApiAccessUtil.sendAsync(ApiAccessUtil.applicationLogUrl, "POST", body.toString())
    }
}
