/*
 * Holds an event error's type, numeric code and optional message.
 */
package jp.tjkapp.adfurikunsdk.moviereward

data class EventErrorInfo(
    val type: String,
    val code: Int,
    val message: String?
)
