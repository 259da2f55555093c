/*
 * Names the RTB tracking events: load, playback steps, mute changes, skip, close, clicks and
 * views.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

enum class RtbTrackingEventType {
    LOADED,
    START,
    COMPLETE,
    PAUSE,
    RESUME,
    MUTE,
    UN_MUTE,
    SKIP,
    CLOSE_LINEAR,
    CLICK_VIDEO,
    CREATIVE_VIEW,
    CLICK_ENDCARD
}
