/*
 * Checks that a mediator reports 404 for an unknown app id and prepares a known one. It also
 * checks that the RTB cache expiry callback fires only once its time is reached, never for zero,
 * and not after clearRTBCache.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediatorTest : BackendTest() {
    @Test
    fun unknownAppIdFailsAndKnownOneIsPrepared() {
        load("no-such-app")
        await { events.isNotEmpty() }
        // The failure carries an empty key, so two spaces come before 404.
        assertEquals(listOf("prepareFailed  404"), events)

        events.clear()
        load("banner")
        await { events.isNotEmpty() }
        assertEquals(listOf("prepared 6019"), events)
    }

    @Test
    fun rtbCacheExpiresOnlyWhenItsTimePasses() {
        val mediator = BaseMediatorCommon("rtb-own")
        val looper = shadowOf(Looper.getMainLooper())
        // Expiry is given in epoch seconds; with now + 10, 8 s of looper time is too early and 11
        // s is past it.
        val now = (System.currentTimeMillis() / 1000).toInt()
        var expired = 0
        mediator.updateRTBCache("hint", "7000", 1L, now + 10) { expired++ }
        looper.idleFor(Duration.ofSeconds(8))
        assertEquals(0, expired)
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(1, expired)

        // zero never expires, and a cleared cache does not expire
        mediator.updateRTBCache("hint", "7000", 1L, 0) { expired++ }
        looper.idleFor(Duration.ofDays(1))
        mediator.updateRTBCache("hint", "7000", 1L, now + 5) { expired++ }
        mediator.clearRTBCache()
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(1, expired)
        // After clearing, there is no cache left to read.
        assertNull(mediator.getRTBCache())
    }
}
