package jp.tjkapp.adfurikunsdk.moviereward

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediatorTest : BackendTest() {
    @Test
    fun unknownAppIdFailsAndKnownOneIsPrepared() {
        load("no-such-app")
        await { events.isNotEmpty() }
        assertEquals(listOf("prepareFailed  404"), events)

        events.clear()
        load("banner")
        await { events.isNotEmpty() }
        assertEquals(listOf("prepared 6019"), events)
    }
}
