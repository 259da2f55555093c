/*
 * Gathers fixed string and integer values in a companion object, so other code reads them as
 * RtbConstants.NAME without making an instance.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

class RtbConstants {
    companion object {
        /**
         * The API_KEY_ group runs down to API_KEY_QUALITY, and each of its values is in lowercase.
         */
        const val API_KEY_API = "api"
        const val API_KEY_BEACON = "beacon"
        const val API_KEY_DELIVERY = "delivery"
        const val API_KEY_IMPRESSION = "impression"
        const val API_KEY_VIDEO = "video"
        const val API_KEY_EXT = "ext"
        const val API_KEY_TRACKING = "tracking"
        const val API_KEY_MEDIA = "media"
        const val API_KEY_AD_VALUES = "ad_values"
        const val API_KEY_END_CARD = "endcard"
        const val API_KEY_API_WIN = "win"
        /**
         * Same value as API_KEY_IMPRESSION, so a string compared against both cannot show which
         * one was meant.
         */
        const val API_KEY_BEACON_IMPRESSION = "impression"
        const val API_KEY_BEACON_EXPIRED = "expired"
        const val API_KEY_LOADED = "loaded"
        const val API_KEY_EXPIRED_AT = "expired_at"
        const val API_KEY_SKIP = "skip"
        const val API_KEY_PROGRESS = "progress"
        const val API_KEY_CLOSE = "close"
        const val API_KEY_COMPLETE = "complete"
        const val API_KEY_PLAYED_POINTS = "played_points"
        const val API_KEY_M_TYPE = "mtype"
        const val API_KEY_MIME_TYPE = "mimetype"
        const val API_KEY_OPT_OUT = "optout"
        const val API_KEY_URL = "url"
        const val API_KEY_PAUSE = "pause"
        const val API_KEY_RESUME = "resume"
        const val API_KEY_UN_MUTE = "unmute"
        const val API_KEY_CLICK = "click"
        const val API_KEY_CLICK_THROUGH = "click_through"
        const val API_KEY_MUTE = "mute"
        const val API_KEY_SKIP_OFFSET = "skipoffset"
        const val API_KEY_DURATION = "duration"
        const val API_KEY_RESOURCE = "resource"
        const val API_KEY_RESOURCE_TYPE = "resource_type"
        const val API_KEY_IMG_URL = "img_url"
        const val API_KEY_WIDTH = "width"
        const val API_KEY_HEIGHT = "height"
        const val API_KEY_QUALITY = "quality"
        /**
         * Unlike the keys above, the RESOURCE_TYPE_ values are in mixed case.
         */
        const val RESOURCE_TYPE_STATIC = "StaticResource"
        const val RESOURCE_TYPE_IFRAME = "IFrameResource"
        const val RESOURCE_TYPE_HTML = "HTMLResource"
        const val DELIVERY_TYPE_PROGRESSIVE = "progressive"
        const val MEDIA_QUALITY_HIGH = "high"
        const val MEDIA_QUALITY_MID = "mid"
        const val MEDIA_QUALITY_LOW = "low"
        /**
         * The only Int here; every other value is a String.
         */
        const val M_TYPE_VIDEO = 2
        /**
         * RTB_PLAYER_VERSION and DIGEST_VER hold the same text but are separate constants, so
         * changing one leaves the other as it is.
         */
        const val RTB_PLAYER_VERSION = "1.0.0"
        const val DIGEST_VER = "1.0.0"
    }
}
