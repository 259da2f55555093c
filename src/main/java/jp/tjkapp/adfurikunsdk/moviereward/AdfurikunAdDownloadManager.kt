/*
 * Fetches ad files over HTTP into a folder below the SDK cache, one at a time on a single-thread
 * executor. Each Response goes to the listener on the main thread when a handler exists, otherwise
 * on the executor thread. init must run first; without an executor a URL is queued in
 * prepareAdList but never fetched. Files are named by the URL's SHA-256 or its last path segment.
 * They are written to a .tmp file, renamed into place, and the folder is trimmed to the
 * maxCacheCount newest files after each success.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Downloads ad files into the SDK's cache folder (dirName below it), one at a time in the
 * background, and keeps finished files for reuse. Each result reaches the listener on the main
 * thread when the SDK has one.
 */
class AdfurikunAdDownloadManager(private val dirName: String, private val useSha256Name: Boolean) {

    interface Listener {
        fun onDownloadFinish(response: Response)
    }

    class Response(
        val contentsUrl: String,
        val contentFilePath: File?,
        val isCached: Boolean,
        val isSuccess: Boolean,
        val contentsSize: Long = 0,
        val elapsedTime: Long = 0, // ms
        val downloadSpeed: Long = 0, // byte/s
        val errorMessage: String = "",
        val downloadedContentsSize: Long = 0
    )

    // ダウンロード待ちの URL
    val prepareAdList: MutableList<String>? = Collections.synchronizedList(mutableListOf())

    private var listener: Listener? = null
    /**
     * A floor in MB; 0 turns off the free-space check, just as a maxCacheCount of 0 or less keeps
     * every file.
     */
    private var enoughFreeSpaceMb = 0
    private var maxCacheCount = 0
    private var executor: ExecutorService? = null

    fun init(listener: Listener?, enoughFreeSpace: Int?, maxCacheCount: Int?) {
        this.listener = listener
        this.enoughFreeSpaceMb = enoughFreeSpace ?: 0
        this.maxCacheCount = maxCacheCount ?: 0
        executor = Executors.newSingleThreadExecutor()
    }

    private fun cacheDir(): File? = FileUtil.getCacheDir()?.let { File(it, dirName) }

    private fun cacheFile(url: String): File? {
        val name = if (useSha256Name) GlossomAdsUtils.convertToSHA256(url) else url.substringAfterLast('/')
        return cacheDir()?.let { File(it, name) }
    }

    // ダウンロード済みのファイル。なければ null
    fun setupValidAdCacheDownloadedFile(url: String): File? {
        val file = cacheFile(url) ?: return null
        // Touching the modification time marks the file as recently used, so removeOldFiles keeps
        // it over older ones. An empty file counts as missing.
        return if (file.isFile && file.length() > 0) file.also { it.setLastModified(System.currentTimeMillis()) } else null
    }

    fun startDownload(url: String) {
        prepareAdList?.add(url)
        executor?.execute {
            val response = download(url)
            // The URL is removed before the listener runs, whether the download succeeded or not.
            prepareAdList?.remove(url)
            val handler = AdfurikunSdk.getMainThreadHandler()
            if (handler != null) handler.post { listener?.onDownloadFinish(response) } else listener?.onDownloadFinish(response)
        }
    }

    private fun download(url: String): Response {
        val file = cacheFile(url) ?: return Response(url, null, false, false, errorMessage = "no cache folder")
        val dir = file.parentFile!!
        dir.mkdirs()
        // Example: a 100 MB floor needs at least 104857600 usable bytes. The math is done in Long
        // so large floors do not overflow Int.
        if (enoughFreeSpaceMb > 0 && dir.usableSpace < enoughFreeSpaceMb * 1024L * 1024L) {
            return Response(url, null, false, false, errorMessage = "not enough free space")
        }
        val start = System.currentTimeMillis()
        // The file gets its final name only after a complete copy, and removeOldFiles ignores .tmp
        // files.
        val temp = File(dir, file.name + ".tmp")
        var contentsSize = 0L
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            try {
                if (connection.responseCode != 200) {
                    // Any status other than 200 fails without writing, and the finally block still
                    // disconnects.
                    return Response(url, null, false, false, errorMessage = "http status ${connection.responseCode}")
                }
                contentsSize = connection.contentLengthLong
                connection.inputStream.use { input -> temp.outputStream().use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
            if (!temp.renameTo(file)) throw IllegalStateException("rename failed: $file")
            removeOldFiles()
            val elapsed = System.currentTimeMillis() - start
            val size = file.length()
            // Speed is in bytes per second: 2,000,000 bytes in 500 ms gives 4,000,000. Under 1 ms
            // the size itself is used, which avoids dividing by zero.
            Response(url, file, false, true, size, elapsed, if (elapsed > 0) size * 1000 / elapsed else size, "", size)
        } catch (e: Exception) {
            // The partial length is read before the temp file is deleted, so the failure reports
            // how many bytes arrived.
            val downloaded = temp.length()
            temp.delete()
            Response(url, null, false, false, contentsSize, System.currentTimeMillis() - start, 0, e.toString(), downloaded)
        }
    }

    // キャッシュ数の上限を超えたら古いものから消す
    private fun removeOldFiles() {
        if (maxCacheCount <= 0) return
        val files = cacheDir()?.listFiles { f -> f.isFile && !f.name.endsWith(".tmp") } ?: return
        // Example: with a limit of 3 and five files, the two least recently modified files are
        // deleted.
        files.sortedByDescending { it.lastModified() }.drop(maxCacheCount).forEach { it.delete() }
    }

    fun destroy() {
        // Queued downloads are dropped and the running one is interrupted. Clearing listener means
        // a callback still posted later reaches no one, since it reads listener when it runs.
        executor?.shutdownNow()
        executor = null
        listener = null
        prepareAdList?.clear()
    }

    companion object {
        fun convertContentsCacheFileJsonObject(file: File?): JSONObject? {
            if (file == null || !file.isFile) return null
            // Describes a cached file as name:size, so a 2048-byte a.mp4 gives a.mp4:2048. Returns
            // null for a missing file or a folder.
            return JSONObject().put("key", "cache_file").put("value", "${file.name}:${file.length()}")
        }
    }
}
