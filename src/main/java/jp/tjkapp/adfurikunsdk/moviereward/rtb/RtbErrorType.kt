/*
 * Enumerates the RTB ad failures, each with a numeric code from 7001 to 7010 and a fixed English
 * message; the codes are distinct and rise by one per entry.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

enum class RtbErrorType(val code: Int, val message: String) {
    INVALID_CONTENT_ID(7001, "content_id is empty"),
    ALREADY_PLAYED_CONTENT_ID(7002, "content_id has already been played"),
    DISTRIBUTION_INFORMATION_ACQUISITION_FAILURE(7003, "failed to get the distribution information"),
    DISTRIBUTION_INFORMATION_ACQUISITION_TIMEOUT(7004, "timed out getting the distribution information"),
    DISTRIBUTION_INFORMATION_PARSE_FAILURE(7005, "failed to parse the distribution information"),
    VIDEO_ACQUISITION_FAILURE(7006, "failed to get the video"),
    END_CARD_ACQUISITION_FAILURE(7007, "failed to get the end card"),
    CONTENT_EXPIRED(7008, "the content has expired"),
    ALREADY_LOADED(7009, "the ad has already been loaded"),
    /**
     * RtbAdNetworkTest expects code 7010 in the prepare failure when the win API fails.
     */
    WIN_API_FAILURE(7010, "the win API failed")
}
