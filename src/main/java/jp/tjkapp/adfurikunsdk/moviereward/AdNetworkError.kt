package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Carries the key of the failing ad network with an optional code and message.
 */
data class AdNetworkError(
    val adNetworkKey: String,
    val errorCode: Int?,
    val errorMessage: String?
)
