/*
 * Keeps the SDK's saved state: per-app values in one private SharedPreferences file, keyed by
 * appId and sometimes by ad network key, plus settings JSON under files/adfurikun and downloaded
 * assets under cache/adfurikun. Every preference access goes through prefs(), which is null
 * without an app context; reads then return their defaults and writes are dropped.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.UUID

// SDK の保存領域: アプリの files / cache ディレクトリと SharedPreferences
object FileUtil {
    enum class AdnwState { INITIALIZING, NOTHING }

    private const val PREFS_NAME = "adfurikun_sdk"
    private const val DIR_NAME = "adfurikun"

    private fun prefs(): SharedPreferences? =
        AdfurikunSdk.getAppContext()?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun edit(block: SharedPreferences.Editor.() -> Unit) {
        // apply() writes to disk in the background; the tracking id below uses a synchronous
        // commit() instead.
        prefs()?.edit()?.apply(block)?.apply()
    }

    fun saveAdnwState(appId: String, adNetworkKey: String, state: AdnwState) =
        edit { putString("adnw_state_${appId}_$adNetworkKey", state.name) }

    fun isRTBAdPlayedContentId(appId: String, contentId: String): Boolean =
        prefs()?.getStringSet("rtb_played_$appId", null)?.contains(contentId) == true

    fun saveRTBAdPlayedContentId(appId: String, contentId: String) {
        // The set returned by getStringSet must not be modified, so a copy is changed and saved.
        val played = HashSet(prefs()?.getStringSet("rtb_played_$appId", null) ?: emptySet())
        played.add(contentId)
        edit { putStringSet("rtb_played_$appId", played) }
    }

    // 一度作ったら保存して使い続ける
    @Synchronized
    fun getAdfTrackingId(): String {
        // Being synchronized with a synchronous commit, concurrent first calls end up with one id;
        // without a context, a fresh id is returned on every call.
        prefs()?.getString("adf_tracking_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs()?.edit()?.putString("adf_tracking_id", id)?.commit()
        return id
    }

    fun isUseInfoApi(appId: String): Boolean = prefs()?.getBoolean("use_info_api_$appId", false) == true

    fun saveUseInfoApi(appId: String, useInfoApi: Boolean) = edit { putBoolean("use_info_api_$appId", useInfoApi) }

    // 旧バージョンの SDK が残した info API フラグ
    fun isPreviousVersionUseInfoApi(appId: String): Boolean =
        prefs()?.getBoolean("prev_use_info_api_$appId", false) == true

    fun removePreviousVersionUseInfoApi(appId: String) = edit { remove("prev_use_info_api_$appId") }

    // 秒
    fun saveInfoApiFallbackDuration(appId: String, durationSec: Int?) =
        edit { putInt("info_fallback_duration_$appId", durationSec ?: 0) }

    fun saveInfoApiFallbackTime(appId: String) {
        // The duration is stored in seconds, and the fallback time is saved as an
        // epoch-millisecond deadline: 300 s saved earlier gives now + 300,000 ms, and a null
        // duration, saved as 0, gives now.
        val durationMs = (prefs()?.getInt("info_fallback_duration_$appId", 0) ?: 0) * 1000L
        edit { putLong("info_fallback_time_$appId", System.currentTimeMillis() + durationMs) }
    }

    fun getInfoApiFallbackTime(appId: String): Long = prefs()?.getLong("info_fallback_time_$appId", 0L) ?: 0L

    fun getGetInfoFilePath(appId: String): String {
        // Without an app context the path falls under the JVM temp directory.
        val dir = AdfurikunSdk.getAppContext()?.filesDir ?: File(System.getProperty("java.io.tmpdir"))
        return File(File(dir, DIR_NAME), "getinfo_$appId.json").path
    }

    fun loadStringFile(path: String): String {
        val file = File(path)
        // A missing path or a directory yields an empty string.
        return if (file.isFile) file.readText() else ""
    }

    fun saveStringFile(path: String, content: String) {
        val file = File(path)
        // Parent directories are created first, so the first save for a new app id succeeds.
        file.parentFile?.mkdirs()
        file.writeText(content)
    }

    fun deleteFile(path: String) {
        File(path).delete()
    }

    fun getGetInfoUpdateTime(appId: String): Long = prefs()?.getLong("getinfo_update_time_$appId", 0L) ?: 0L

    fun saveGetInfoUpdateTime(appId: String, time: Long) = edit { putLong("getinfo_update_time_$appId", time) }

    // ダウンロード済みの広告素材を削除する
    fun getCacheDir(): File? = AdfurikunSdk.getAppContext()?.cacheDir?.let { File(it, DIR_NAME) }

    fun clearCacheData() {
        // Removes only the adfurikun subdirectory of the cache, with everything under it.
        getCacheDir()?.deleteRecursively()
    }

    fun saveAdfAutoLoadModeCache(appId: String) = edit { putBoolean("auto_load_mode_$appId", true) }

    fun removeAdfAutoLoadModeCache(appId: String) = edit { remove("auto_load_mode_$appId") }

    fun saveEventMaxFileSize(size: Int) = edit { putInt("event_max_file_size", size) }

    fun saveEventMaxQueueingSize(size: Int) = edit { putInt("event_max_queueing_size", size) }

    fun saveResendMinInterval(interval: Int) = edit { putInt("event_resend_min_interval", interval) }

    fun saveRetryCountForRemove(count: Int) = edit { putInt("event_retry_count_for_remove", count) }

    fun saveRemainQueuePercentage(percentage: Int) = edit { putInt("event_remain_queue_percentage", percentage) }
}
