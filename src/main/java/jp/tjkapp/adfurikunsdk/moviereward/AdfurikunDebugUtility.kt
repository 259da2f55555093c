/*
 * Debug switches. Turning isForceSendEvent on also sets isForceSendEventSevere, while turning it
 * off leaves that flag as it is.
 */
package jp.tjkapp.adfurikunsdk.moviereward

// デバッグ用の設定。設定されると GetInfo が一度だけ警告を送る
object AdfurikunDebugUtility {
    var isForceSendEvent = false
        set(value) {
            field = value
            if (value) isForceSendEventSevere = true
        }
    var isForceSendEventSevere = false
    var isAdNetworkInformationSevere = false

    // appId -> (adNetworkKey -> weight)
    val adNetworkInfoMap = HashMap<String, Map<String, Int?>>()
}
