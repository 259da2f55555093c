/*
 * Starts an HTTP request with load and reports the response through OnLoaderFinishListener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

interface GlossomAdsLoader {
    enum class HttpMethod { GET, POST }

    interface OnLoaderFinishListener {
        fun finishLoad(response: GlossomAdsResponse?)
    }

    fun load(): Boolean
}
