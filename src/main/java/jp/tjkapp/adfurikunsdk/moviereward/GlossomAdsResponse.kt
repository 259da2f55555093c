/*
 * Holds an HTTP result; isSuccess accepts any status code from 200 through 299.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class GlossomAdsResponse(
    val responseCode: Int,
    val data: String?,
    val errorMessage: String?,
    private val timeout: Boolean = false
) {
    fun isSuccess(): Boolean = responseCode in 200..299

    fun isTimeout(): Boolean = timeout
}
