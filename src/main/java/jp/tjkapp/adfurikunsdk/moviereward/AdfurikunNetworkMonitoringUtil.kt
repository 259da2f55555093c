/*
 * Registers one default-network callback per app id, which posts network_available and
 * network_lost application logs. It runs only when the settings enable it with 1, the SDK version
 * is at least the minimum, and a random draw falls within the sampling rate.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlin.random.Random

/**
 * Reports the device's network coming and going as application logs, once per app id, when the
 * delivery settings enable it for this SDK version and the app falls in the sampling rate (%).
 */
object AdfurikunNetworkMonitoringUtil {
    private val started = HashSet<String>()

    @Synchronized
    fun start(
        context: Context?, appId: String, trackingId: String, sdkVersion: String,
        enable: Int, minimumVersion: String, samplingRate: Int
    ) {
        if (context == null || enable != 1 || started.contains(appId)) return
        if (minimumVersion.isNotBlank() && compareVersion(sdkVersion, minimumVersion) < 0) return
        // nextInt(100) gives 0 to 99, so a rate of 30 passes for draws 0 to 29, about 30% of
        // calls. A rate of 0 never passes and 100 or more always does.
        if (Random.nextInt(100) >= samplingRate) return
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return
        // The app id is recorded only after every check passes, so one turned away by sampling is
        // drawn again on its next call.
        started.add(appId)
        LogUtil.d("adfurikun", "network monitoring started: $appId ($trackingId)")
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                AdfurikunApplicationLogSender.sendApplicationLog("network_available", appId)
            }

            override fun onLost(network: Network) {
                AdfurikunApplicationLogSender.sendApplicationLog("network_lost", appId)
            }
        })
    }

    private fun compareVersion(version: String, other: String): Int {
        // Parts that are missing or not numbers count as 0. So "4.10" against "4.9" gives 1, and
        // "4.0" equals "4".
        val a = version.split('.').map { it.toIntOrNull() ?: 0 }
        val b = other.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff
        }
        return 0
    }
}
