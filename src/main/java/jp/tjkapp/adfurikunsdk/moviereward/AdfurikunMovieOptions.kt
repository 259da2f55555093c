/*
 * App-wide options set by the app. Startup cache ignores expiry only for app ids added to the
 * first set. An ad network is allowed under UMP unless it has been added as denied.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAdNetwork.AdNetwork

// アプリ側で設定するオプション
object AdfurikunMovieOptions {
    var disableAdNetworkInfoCache = false
    var isEnableStartupCache = true
    var isGoogleFamiliesPolicy: Boolean? = null
    var effectiveUserIsMinor: Boolean? = null
    val startupCacheRegardlessOfExpiringAppIds = mutableSetOf<String>()
    // UMP で同意が得られなかったアドネットワーク
    val umpDeniedAdNetworks = mutableSetOf<AdNetwork>()

    fun isStartupCacheRegardlessOfExpiring(appId: String): Boolean =
        startupCacheRegardlessOfExpiringAppIds.contains(appId)

    fun isUMPAllowAdNetwork(adNetwork: AdNetwork): Boolean = !umpDeniedAdNetworks.contains(adNetwork)
}
