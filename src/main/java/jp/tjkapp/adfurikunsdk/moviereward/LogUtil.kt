/*
 * Thin wrappers over android.util.Log; severe always logs at error level under the fixed adfurikun
 * tag with a [SEVERE] prefix, whatever tag other calls use.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Log

object LogUtil {
    private const val SEVERE_TAG = "adfurikun"

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun v(tag: String, message: String) {
        Log.v(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun e(tag: String, throwable: Throwable) {
        Log.e(tag, throwable.toString(), throwable)
    }

    // 設定ミスなど、開発者に必ず見せたいエラー
    fun severe(message: String) {
        Log.e(SEVERE_TAG, "[SEVERE] $message")
    }
}
