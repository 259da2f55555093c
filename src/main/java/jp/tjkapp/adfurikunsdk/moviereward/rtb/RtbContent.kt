/*
 * Parses one RTB response into read-only fields at construction; the nested Video, EndCard and
 * OptOut also hold paths of downloaded files, set afterwards through their setters. Only
 * getRtbContent can build it, and any parse exception, including one from a non-object element in
 * the media or progress arrays, makes it return null for the whole response. Missing keys give
 * defaults, not errors: optString gives an empty string, optInt gives zero unless a default is
 * passed, and absent objects give null.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import java.io.File
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbConstants.Companion as K
import org.json.JSONArray
import org.json.JSONObject

/**
 * RTB content as the back end delivers it: the win API, beacons, the ad network's ad values, and
 * for the own player the video, the end card and the opt-out image with their tracking URLs.
 */
class RtbContent private constructor(json: JSONObject) {
    val expiredAt: Int = json.optInt(K.API_KEY_EXPIRED_AT)
    val apiWin: String? = json.optJSONObject(K.API_KEY_API)?.optString(K.API_KEY_API_WIN)
    val beaconImpression: String? = json.optJSONObject(K.API_KEY_BEACON)?.optString(K.API_KEY_BEACON_IMPRESSION)
    val beaconExpired: String? = json.optJSONObject(K.API_KEY_BEACON)?.optString(K.API_KEY_BEACON_EXPIRED)
    /**
     * Every key of the ad values object is kept with its value as a string; an absent object gives
     * an empty map.
     */
    val adValues: Map<String, String> = json.optJSONObject(K.API_KEY_AD_VALUES)?.let { values ->
        values.keys().asSequence().associateWith { values.optString(it) }
    } ?: emptyMap()
    val video: Video? = json.optJSONObject(K.API_KEY_VIDEO)?.let { Video(it) }
    val endCard: EndCard? = json.optJSONObject(K.API_KEY_END_CARD)?.let { EndCard(it) }
    val optOut: OptOut? = json.optJSONObject(K.API_KEY_OPT_OUT)?.let { OptOut(it) }

    /**
     * True when a media URL was selected and is not blank; unlike Video.isValid, it does not need
     * a download.
     */
    val hasMediaResources: Boolean
        get() = !video?.media?.url.isNullOrBlank()

    class Media(json: JSONObject) {
        val url: String? = json.optString(K.API_KEY_URL)
    }

    class Progress(val playedPoint: Int, val url: String)

    class VideoTracking(json: JSONObject) {
        /**
         * Each list is null when its key is absent and empty when the array is empty.
         */
        val loaded = urls(json, K.API_KEY_LOADED)
        val start = urls(json, "start")
        val complete = urls(json, K.API_KEY_COMPLETE)
        val pause = urls(json, K.API_KEY_PAUSE)
        val resume = urls(json, K.API_KEY_RESUME)
        val mute = urls(json, K.API_KEY_MUTE)
        val unMute = urls(json, K.API_KEY_UN_MUTE)
        val skip = urls(json, K.API_KEY_SKIP)
        val close = urls(json, K.API_KEY_CLOSE)
        val click = urls(json, K.API_KEY_CLICK)

        // played_points 秒を過ぎたら url を送る
        val progress: List<Progress> = json.optJSONArray(K.API_KEY_PROGRESS)?.let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }
                .map { Progress(it.optInt(K.API_KEY_PLAYED_POINTS), it.optString(K.API_KEY_URL)) }
        } ?: emptyList()
    }

    class Video(json: JSONObject) {
        /**
         * -1 when absent; the player shows the close button early only for an offset of 0 or more.
         */
        val skipOffset = json.optInt(K.API_KEY_SKIP_OFFSET, -1)
        val clickThrough: String? = json.optString(K.API_KEY_CLICK_THROUGH)
        val media: Media? = json.optJSONArray(K.API_KEY_MEDIA)?.let { selectMedia(it) }
        val tracking: VideoTracking? = json.optJSONObject(K.API_KEY_TRACKING)?.let { VideoTracking(it) }
        var dlVideoPath: File? = null
            private set

        /**
         * Needs both a selected media URL and a downloaded regular file.
         */
        fun isValid(): Boolean = !media?.url.isNullOrBlank() && dlVideoPath?.isFile == true

        // url を指定した場合は、その url が動画のものの時だけ設定する
        fun setDlVideoPath(file: File?, url: String? = null) {
            // With a URL, the file is taken only if the URL is this video's media; without one, it
            // is set unconditionally, null included.
            if (url == null || url == media?.url) dlVideoPath = file
        }
    }

    class EndCardTracking(json: JSONObject) {
        /**
         * Read from the impression key.
         */
        val creativeView = urls(json, K.API_KEY_IMPRESSION)
        val click = urls(json, K.API_KEY_CLICK)
    }

    class EndCard(json: JSONObject) {
        val resourceType: String? = json.optString(K.API_KEY_RESOURCE_TYPE)
        val resource: String? = json.optString(K.API_KEY_RESOURCE)
        val clickThrough: String? = json.optString(K.API_KEY_CLICK_THROUGH)
        val tracking: EndCardTracking? = json.optJSONObject(K.API_KEY_TRACKING)?.let { EndCardTracking(it) }
        var dlImagePath: File? = null
            private set

        // 静的画像はダウンロード済み、IFrame / HTML はリソースがあれば有効
        fun isValid(): Boolean = when (resourceType) {
            K.RESOURCE_TYPE_STATIC -> dlImagePath?.isFile == true
            K.RESOURCE_TYPE_IFRAME, K.RESOURCE_TYPE_HTML -> !resource.isNullOrBlank()
            else -> false
        }

        fun setDlImagePath(file: File?, url: String? = null) {
            // A URL matches only a static end card whose resource is that URL, so IFrame and HTML
            // cards never take an image this way.
            if (url == null || (resourceType == K.RESOURCE_TYPE_STATIC && url == resource)) dlImagePath = file
        }
    }

    class OptOut(json: JSONObject) {
        val url: String? = json.optString(K.API_KEY_URL)
        val imgUrl: String? = json.optString(K.API_KEY_IMG_URL)
        var dlImagePath: File? = null
            private set

        fun setDlImagePath(file: File?, url: String? = null) {
            // With a URL, only the opt-out image URL is accepted.
            if (url == null || url == imgUrl) dlImagePath = file
        }
    }

    companion object {
        fun getRtbContent(content: String?): RtbContent? {
            // Null or blank content returns null without parsing.
            if (content.isNullOrBlank()) return null
            return try {
                RtbContent(JSONObject(content))
            } catch (e: Exception) {
                null
            }
        }

        private fun urls(json: JSONObject, key: String): List<String>? = json.optJSONArray(key)?.let { array ->
            (0 until array.length()).map { array.getString(it) }
        }

        // progressive 配信のうち、画質の高いものを選ぶ
        private fun selectMedia(array: JSONArray): Media? {
            // A media entry without a delivery key counts as progressive.
            val medias = (0 until array.length()).map { array.getJSONObject(it) }
                .filter { it.optString(K.API_KEY_DELIVERY, K.DELIVERY_TYPE_PROGRESSIVE) == K.DELIVERY_TYPE_PROGRESSIVE }
            // Quality is tried high, then mid, then low, then the first progressive entry: for
            // streaming high, progressive low and progressive mid, mid is chosen, and no
            // progressive entry at all gives null.
            val best = listOf(K.MEDIA_QUALITY_HIGH, K.MEDIA_QUALITY_MID, K.MEDIA_QUALITY_LOW)
                .firstNotNullOfOrNull { quality -> medias.firstOrNull { it.optString(K.API_KEY_QUALITY) == quality } }
            return (best ?: medias.firstOrNull())?.let { Media(it) }
        }
    }
}
