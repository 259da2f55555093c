/*
 * Maps three HTTP status names to their numeric codes in value.
 */
package jp.tjkapp.adfurikunsdk.moviereward

enum class HttpStatusCode(val value: Int) {
    OK(200),
    BAD_REQUEST(400),
    SC_REQUEST_TIMEOUT(408)
}
