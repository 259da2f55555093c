/*
 * A playback error with its type, code and message. toString prints them as TYPE(code): message.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class AdfurikunMovieError(
    val errorType: MovieErrorType,
    val errorCode: Int = 0,
    val errorMessage: String = ""
) {
    enum class MovieErrorType {
        INTERNAL_ERROR
    }

    override fun toString(): String = "$errorType($errorCode): $errorMessage"
}
