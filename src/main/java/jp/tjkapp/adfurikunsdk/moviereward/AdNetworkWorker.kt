/*
 * Holds the state every ad-network worker shares: the mediator, its settings entry, its option
 * Bundle, and the loading and playing flags. setUp must run first. Until then the app id, custom
 * host and user id read as empty, and every notify goes nowhere. Load outcomes clear mIsLoading
 * and reach the mediator through notifyPrepareSuccess or notifyLoadFail. Playback events go
 * through the start, finish, fail and close notifiers, and a play failure also clears mIsPlaying.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

/**
 * Base of every worker. The mediator hands it its detail, options and itself through setUp; each
 * notify reaches the mediator, which tells the app.
 */
abstract class AdNetworkWorker {
    abstract val adNetworkKey: String
    abstract val adNetworkName: String

    var mediator: BaseMediatorCommon? = null
    var mAdInfoDetail: AdInfoDetail? = null
    /**
     * Set only by setUp, and read from outside through getOptions.
     */
    private var options: Bundle? = null

    var mUserAdId: String = ""
    var mIsTestMode = false
    var mIsSdkInitialized = false
    var mSdkVersion: String = ""
    var mIsPlaying = false
    var mIsLoading = false
    var playingContentId: String? = null

    // ユーザーが設定したカスタムパラメータ (GetInfo で件数と長さを制限済み)
    val customParams: Map<String, String>?
        get() = mediator?.mGetInfo?.trackingIdInfo

    // RTB コンテンツの取得先ホスト。オプションになければ空
    val customHost: String
        get() = options?.getString("custom_host") ?: ""

    abstract fun isProvideTestMode(): Boolean
    abstract fun isSdkInitialized(): Boolean
    abstract fun isCheckParams(options: Bundle?): Boolean
    abstract fun isPrepared(): Boolean

    fun setUp(mediator: BaseMediatorCommon, detail: AdInfoDetail, options: Bundle) {
        this.mediator = mediator
        this.mAdInfoDetail = detail
        this.options = options
    }

    fun getOptions(): Bundle? = options

    fun getLogTag(): String = "$adNetworkName($adNetworkKey)"

    fun getAppId(): String = mediator?.appId ?: ""

    fun getAlternateAppId(): String = options?.getString("alternate_app_id") ?: ""

    fun getUserAgent(): String = mediator?.mGetInfo?.mUserAgent ?: AdfurikunSdk.userAgent

    open fun initWorker() {
        // Test mode needs the worker to support it and the SDK test mode not to be force-stopped
        // by the server.
        mIsTestMode = isProvideTestMode() && AdfurikunSdk.isAdNetworkTestMode()
        mUserAdId = options?.getString("user_ad_id") ?: ""
    }

    open fun preload() {
        // A worker that already holds a prepared ad leaves mIsLoading as it is.
        if (!isPrepared()) mIsLoading = true
    }

    open fun play() {
        LogUtil.d("adfurikun", "${getLogTag()}: play")
    }

    open fun destroy() {
        mIsLoading = false
        mIsPlaying = false
    }

    fun notifyPrepareSuccess() {
        mIsLoading = false
        LogUtil.d("adfurikun", "${getLogTag()}: prepared")
        mediator?.notifyPrepareSuccess(this)
    }

    // isCache: 読み込み済みの広告を使った場合
    fun notifyLoadSuccess(isCache: Boolean) {
        LogUtil.d("adfurikun", "${getLogTag()}: load success (cache: $isCache)")
        // Cached and fresh loads end the same way; isCache only changes the log line.
        notifyPrepareSuccess()
    }

    open fun notifyLoadFail(adNetworkError: AdNetworkError) {
        mIsLoading = false
        mediator?.notifyPrepareFailure(adNetworkError)
    }

    fun notifyInitFailure(message: String) {
        logError(message)
        // An init failure is reported as a load failure with no code, so the mediator sees one
        // kind of prepare error.
        notifyLoadFail(AdNetworkError(adNetworkKey, null, message))
    }

    fun notifyPlayFail(errorCode: Int, errorMessage: String, httpStatus: Int, errorType: AdfurikunMovieError.MovieErrorType) {
        mIsPlaying = false
        logError("play failed. code: $errorCode, message: $errorMessage, http status: $httpStatus")
        // httpStatus only reaches the log. The mediator gets the error type, code and message.
        mediator?.notifyPlayFail(this, AdfurikunMovieError(errorType, errorCode, errorMessage))
    }

    fun notifyStartPlaying() {
        mediator?.notifyStartPlaying(this)
    }

    fun notifyFinishPlaying() {
        mediator?.notifyFinishPlaying(this)
    }

    fun notifyAdClose() {
        mediator?.notifyAdClose(this)
    }

    // 閉じた後の後始末
    fun onAdClosed() {
        mIsPlaying = false
        playingContentId = null
    }

    // ロード失敗を記録する (通知は notifyLoadFail で行う)
    fun failedPrepare(adNetworkKey: String, errorCode: Int, errorMessage: String?, isNoFill: Boolean) {
        // This only logs. It neither clears mIsLoading nor tells the mediator, so a caller still
        // has to call notifyLoadFail.
        logError("prepare failed. key: $adNetworkKey, code: $errorCode, message: $errorMessage, no fill: $isNoFill")
    }

    fun reportError(adNetworkError: AdNetworkError) {
        logError("error code: ${adNetworkError.errorCode}, message: ${adNetworkError.errorMessage}")
        notifyLoadFail(adNetworkError)
    }

    fun logError(message: String) {
        LogUtil.e("adfurikun", "${getLogTag()}: $message")
        // Each error goes to the log and to the debug log under the app id, which is empty before
        // setUp.
        AdfurikunDebugLogEventManager.addDebugLogEvent(getAppId(), "${getLogTag()}: $message")
    }
}
