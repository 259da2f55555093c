package jp.tjkapp.adfurikunsdk.moviereward

import java.util.UUID

object InfoIdGenerator {
    // info API のリクエストごとに一意な ID
    fun generate(): String = UUID.randomUUID().toString()
}
