/*
 * Creates banner ad workers by reflection from an ad network key string. createWorker sends keys
 * starting with "1", "8" or "9" straight to the BannerWorker_Banner class in this package. It
 * sends every other key through getEnableBannerWorkerName, which maps the key to a network name
 * and a class path and builds a BannerWorker_<name> class name. Each worker class is loaded by
 * that name and built through a constructor taking the key, and any failure yields null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

abstract class BannerWorker(
) : NativeAdWorker() {
    /**
     * Defaults do nothing, so subclasses override only the lifecycle hooks they need.
     */
    open fun pause() {}

    open fun resume() {}

    companion object {
        fun createWorker(adNetworkKey: String): NativeAdWorker? {
            try {
                val obj: Any?
                if (adNetworkKey.startsWith("1") || adNetworkKey.startsWith("8") ||
                    adNetworkKey.startsWith("9")) {
                    val workerName = BannerWorker::class.java.`package`?.name + ".BannerWorker_Banner"
                    LogUtil.d("adfurikun", "workerName[$workerName]")
                    // The worker class must expose a public constructor with a single String
                    // parameter, and it receives the key.
                    val cons = Class.forName(workerName).getConstructor(String::class.java)
                    obj = cons.newInstance(adNetworkKey)
                } else {
                    val workerName = getEnableBannerWorkerName(adNetworkKey)
                    // A blank name means the key is not in the table or isEnable rejected it.
                    if (workerName.isBlank()) {
                        LogUtil.e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
                        return null
                    }
                    LogUtil.d("adfurikun", "BannerWorker_ workerName[$workerName]")
                    val cons = Class.forName(workerName).getConstructor(String::class.java)
                    obj = cons.newInstance(adNetworkKey)
                }
                
                // The safe cast returns null rather than throwing when the loaded class is not a
                // NativeAdWorker.
                return obj as? NativeAdWorker
            } catch (e: Exception) {
                LogUtil.e("adfurikun", "createWorker failed. $adNetworkKey")
                return null
            }
        }

        /**
         * With isLibraryEnableCheck false, a known key gets its worker name whether or not
         * isEnable would pass.
         */
        fun getEnableBannerWorkerName(adNetworkKey: String, isLibraryEnableCheck: Boolean = true): String {
            val workerKeyAndClassPathPair =
                when (adNetworkKey) {
                    "6019", "6060", "6220" -> {
                        Pair("AdMob", "com.google.android.gms.ads.admanager.AdManagerAdView")
                    }
                    "6001", "6030", "6031", "6032", "6033", "6034", "6035", "6036", "6037", "6038" -> {
                        Pair("UnityAds", "com.unity3d.ads.UnityAds")
                    }
                    "6000", "6011", "6012", "6013", "6014", "6015",
                    "6210", "6211", "6212", "6213" -> {
                        Pair("AppLovin", "com.applovin.sdk.AppLovinSdk")
                    }
                    "6006", "6200", "6201", "6202", "6203", "6204", "6205", "6206", "6207", "6208" -> {
                        Pair("Vungle", "com.vungle.ads.VungleAds")
                    }
                    "6017", "6090", "6091", "6092", "6093", "6094", "6095", "6096", "6097", "6098" -> {
                        Pair("Pangle", "com.bytedance.sdk.openadsdk.api.init.PAGSdk")
                    }
                    "6110", "6111", "6112", "6113", "6114", "6115", "6116", "6117", "6118", "6119" -> {
                        Pair("IronSource", "com.ironsource.mediationsdk.IronSource")
                    }
                    "6120", "6121", "6122", "6123", "6124", "6125", "6126", "6127", "6128", "6129" -> {
                        Pair("Mintegral", "com.mbridge.msdk.mbbanner.view.MBBannerWebView")
                    }
                    "6140", "6141", "6142", "6143", "6144", "6145", "6146", "6147", "6148", "6149" -> {
                        Pair("Fyber", "com.fyber.inneractive.sdk.external.InneractiveAdManager")
                    }
                    "6190", "6191", "6192", "6193", "6194", "6195", "6196", "6197", "6198", "6199" -> {
                        Pair("InMobi", "com.inmobi.sdk.InMobiSdk")
                    }
                    else -> {
                        // Unknown keys get blank names, so the check below fails and "" is
                        // returned.
                        Pair("", "")
                    }
                }
            
            val workerKeyName: String = workerKeyAndClassPathPair.first
            val className: String = workerKeyAndClassPathPair.second
            // Example: "6019" maps to ("AdMob", AdManagerAdView), and if isEnable passes, the
            // result is the package name plus ".BannerWorker_AdMob".
            if ((!isLibraryEnableCheck || AdNetworkWorkerCommon.isEnable(adNetworkKey, className)) && workerKeyName.isNotBlank()) {
                return BannerWorker::class.java.`package`?.name + ".BannerWorker_" + workerKeyName
            }

            return ""
        }
    }
}
