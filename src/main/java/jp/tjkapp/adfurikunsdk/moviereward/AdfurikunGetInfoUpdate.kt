package jp.tjkapp.adfurikunsdk.moviereward

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Keeps a fresh delivery-settings cache for the next start: when the cached settings reach their
 * interval, fetches getinfo in the background and saves a readable answer.
 */
object AdfurikunGetInfoUpdate {
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "adfurikun_getinfo_update").apply { isDaemon = true }
    }
    private val scheduled = HashMap<String, ScheduledFuture<*>>()

    @Synchronized
    fun update(appId: String, userAgent: String, intervalMs: Long) {
        if (scheduled[appId]?.isDone == false) return
        val delay = maxOf(0L, FileUtil.getGetInfoUpdateTime(appId) + intervalMs - System.currentTimeMillis())
        scheduled[appId] = scheduler.schedule({ refresh(appId, userAgent) }, delay, TimeUnit.MILLISECONDS)
    }

    private fun refresh(appId: String, userAgent: String) {
        val result = ApiAccessUtil.getInfo(appId, userAgent)
        if (result.returnCode == HttpStatusCode.OK.value && AdInfo.convertAdInfo(appId, result.message, false) != null) {
            FileUtil.saveStringFile(FileUtil.getGetInfoFilePath(appId), result.message)
            FileUtil.saveGetInfoUpdateTime(appId, System.currentTimeMillis())
        }
    }
}
