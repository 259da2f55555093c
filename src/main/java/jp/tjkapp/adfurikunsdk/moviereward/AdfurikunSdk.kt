/*
 * Process-wide SDK state set by init: the application context, the current activity, a main-thread
 * Handler, app and device info, test mode, and the user agent from the http.agent property.
 * Getters return null or empty values until init has run. The advertising id and limit-tracking
 * flag arrive later from a background thread, so they are volatile. They read as empty and false
 * until that fetch succeeds, and stay so if it fails.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import java.util.Locale

object AdfurikunSdk {
    class AppInfo(val appVersionName: String?)
    class DeviceInfo(val country: String)

    // 広告タイプ
    const val AD_TYPE_REWARD = 1
    const val AD_TYPE_INTERSTITIAL = 2
    const val AD_TYPE_BANNER = 3

    private var appContext: Context? = null
    private var currentActivity: Activity? = null
    private var mainThreadHandler: Handler? = null
    private var appInfo: AppInfo? = null
    private var deviceInfo: DeviceInfo? = null
    private var isTestMode = false
    private var testModeForceStop = 0

    @Volatile private var advertisingId = ""
    @Volatile private var limitAdTracking = false

    var userAgent: String = ""
        private set

    /**
     * The app's start: keeps the context, the activity and a main thread handler for the workers,
     * and fetches the advertising info in the background.
     */
    fun init(activity: Activity, testMode: Boolean = false) {
        appContext = activity.applicationContext
        currentActivity = activity
        // The download manager posts its listener calls through this handler to reach the main
        // thread.
        mainThreadHandler = Handler(Looper.getMainLooper())
        isTestMode = testMode
        userAgent = System.getProperty("http.agent") ?: ""
        appInfo = AppInfo(
            try {
                // A missing package or any lookup error leaves the version name null instead of
                // failing init.
                activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
            } catch (e: Exception) {
                null
            }
        )
        deviceInfo = DeviceInfo(Locale.getDefault().country)
        fetchAdvertisingInfoAsync()
    }

    fun getAppContext(): Context? = appContext

    fun getCurrentActivity(): Activity? = currentActivity

    fun getMainThreadHandler(): Handler? = mainThreadHandler

    fun getAppInfo(): AppInfo? = appInfo

    fun getDeviceInfo(): DeviceInfo? = deviceInfo

    // サーバーの test_mode_force_stop が 0 以外ならテストモードを止める
    fun isAdNetworkTestMode(): Boolean = isTestMode && testModeForceStop == 0

    fun setTestModeForceStop(forceStop: Int) {
        testModeForceStop = forceStop
    }

    fun getLimitAdTracking(): Boolean = limitAdTracking

    // 広告トラッキングが制限されている間は空文字
    fun getAdvertisingIdByLimitAdTracking(): String = if (limitAdTracking) "" else advertisingId

    fun fetchAdvertisingInfoAsync() {
        // Does nothing before init, since there is no context to query.
        val context = appContext ?: return
        Thread {
            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                advertisingId = info.id ?: ""
                limitAdTracking = info.isLimitAdTrackingEnabled
            } catch (e: Exception) {
                LogUtil.e("adfurikun", e)
            }
        }.start()
    }

    fun getAdTypeName(kind: Int): String = when (kind) {
        AD_TYPE_REWARD -> "MovieReward"
        AD_TYPE_INTERSTITIAL -> "MovieInterstitial"
        AD_TYPE_BANNER -> "Banner"
        else -> "Unknown"
    }

    fun validateAppIdError(appId: String, adType: Int, kind: Int) {
        // Example: app id a used with adType 1 while its kind is 3 reads "appId:a is an ad of type
        // Banner, but it was used as MovieReward". Any other number shows as Unknown.
        val message = "appId:$appId is an ad of type ${getAdTypeName(kind)}, but it was used as ${getAdTypeName(adType)}"
        LogUtil.severe(message)
        AdfurikunEventTracker.sendSevereError(message = message, appId = appId)
    }
}
