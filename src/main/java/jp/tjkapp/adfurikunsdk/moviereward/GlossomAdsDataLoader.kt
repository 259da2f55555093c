package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler

/**
 * Loads url on a thread of its own, trying up to attempts times while no answer comes, and gives
 * the response to the listener on handler (on the loader's thread when there is no handler).
 * Timeouts are in milliseconds.
 */
class GlossomAdsDataLoader(
    private val handler: Handler?,
    private val listener: GlossomAdsLoader.OnLoaderFinishListener?,
    private val url: String,
    private val method: GlossomAdsLoader.HttpMethod,
    private val body: String?,
    private val readTimeout: Int,
    private val connectTimeout: Int,
    private val attempts: Int
) : GlossomAdsLoader {

    override fun load(): Boolean {
        if (!(url.startsWith("http://") || url.startsWith("https://"))) return false
        Thread {
            var response = request()
            var tried = 1
            while (response.responseCode < 0 && tried < attempts) {
                response = request()
                tried++
            }
            if (handler != null) handler.post { listener?.finishLoad(response) } else listener?.finishLoad(response)
        }.start()
        return true
    }

    private fun request(): GlossomAdsResponse {
        val postBody = if (method == GlossomAdsLoader.HttpMethod.POST) body ?: "" else null
        val result = ApiAccessUtil.request(url, method.name, postBody, AdfurikunSdk.userAgent, connectTimeout, readTimeout)
        return GlossomAdsResponse(result.returnCode, result.message, result.errorMessage.ifBlank { null }, result.isTimeout)
    }
}
