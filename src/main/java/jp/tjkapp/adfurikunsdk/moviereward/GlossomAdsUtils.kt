/*
 * Hashes UTF-8 text with SHA-256 into 64 lowercase hex characters, two per byte.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.security.MessageDigest

object GlossomAdsUtils {
    fun convertToSHA256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
