/*
 * Returns the default locale's country code, which can be empty.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.util.Locale

object Util {
    fun getCurrentCountryCode(): String = Locale.getDefault().country
}
