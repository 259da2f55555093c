/*
 * Tells whether an ad network's SDK class loads. Any Throwable from Class.forName gives false
 * after a debug log.
 */
package jp.tjkapp.adfurikunsdk.moviereward

object AdNetworkWorkerCommon {
    // SDK のクラスが読み込めるか (組み込まれているか) を調べる
    fun isEnable(adNetworkKey: String, className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: Throwable) {
            LogUtil.d("adfurikun", "$adNetworkKey: $className is not found")
            false
        }
    }
}
