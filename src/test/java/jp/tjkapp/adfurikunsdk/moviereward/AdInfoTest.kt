/*
 * Checks that AdInfo.convertAdInfo turns one delivery-settings JSON into the network list, the
 * weights, the init settings and the refresh config. It also checks that malformed init or refresh
 * sections leave the earlier parsed objects in place, and which raw inputs give null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdInfoTest {
    /**
     * The fixture carries weights 30 and 70, a repeated reason 2, and a 7501 entry with neither
     * type nor custom block, each feeding one assertion below.
     */
    private val settingsJson = """
        {"result": "ok",
         "settings": {"banner_kind": 1, "next_load_interval": 60,
           "adnetwork_info": [{"adnetwork_key": "7500", "weight": {"ja": 30}, "params": {"content_id": "c1"}},
                              {"adnetwork_key": "6019", "weight": {"ja": 70}, "params": {"ad_unit_id": "/1/b"}}]},
         "refresh_config": {"acceptable_reasons": [0, 2, 2], "update_delivery_settings": false, "refresh_due_at": 1},
         "init_settings": {"timeout": 1500, "adnetwork_params": [
           {"adnetwork_key": "7500", "gdpr_consent_required": true, "custom": {"appid": "a1", "ad_slot_id": "s1"}},
           {"adnetwork_key": "7501", "type": "banner"}]}}
    """.trimIndent()

    @Test
    fun deliverySettingsAreReadWithInitSettingsAndRefreshConfig() {
        val info = AdInfo.convertAdInfo("app1", settingsJson, false)!!
        assertEquals(60, info.nextLoadInterval)
        assertEquals(listOf("7500", "6019"), info.adInfoDetailArray.map { it.adNetworkKey })
        // The two weights, 30 and 70, add up to 100.
        assertEquals(100, info.weightTotal)
        assertEquals("c1", info.adInfoDetailArray[0].convertParamToBundle().getString("content_id"))

        val init = info.adInfoInitSettings!!
        assertEquals(1500, init.timeout)
        val pangle = init.adNetworkParams["7500"]!!
        // The JSON gives no type for 7500, yet the test expects "rtb".
        assertEquals("rtb", pangle.type)
        assertTrue(pangle.isGdprConsentRequired)
        assertEquals(mapOf("appid" to "a1", "ad_slot_id" to "s1"), pangle.customParams)
        // An entry without "custom" yields null customParams, not an empty map.
        assertNull(init.adNetworkParams["7501"]!!.customParams)

        val refresh = info.adInfoRefreshConfig!!
        // The list [0, 2, 2] collapses to the set {0, 2}.
        assertEquals(setOf(0, 2), refresh.acceptableReasons)
        assertEquals(false, refresh.updateDeliverySettings)
        // With refresh_due_at set to 1, the config is expected to need a refresh.
        assertTrue(refresh.isNeedRefresh())
    }

    @Test
    fun malformedSettingsLeaveTheEarlierOnesInPlace() {
        val info = AdInfo.convertAdInfo("app1", settingsJson, false)!!
        val init = info.adInfoInitSettings
        val refresh = info.adInfoRefreshConfig
        // A number where custom should be an object, and a string where the reasons should be an
        // array, make these parses fail.
        AdInfoInitSettings.getAdInfoInitSettings("app1", info, """{"adnetwork_params": [{"custom": 1}]}""")
        AdInfoRefreshConfig.getAdInfoRefreshConfig("app1", info, """{"acceptable_reasons": "x"}""")
        // Identity checks: a failed parse must not replace the objects, not even with equal
        // copies.
        assertTrue(init === info.adInfoInitSettings)
        assertTrue(refresh === info.adInfoRefreshConfig)

        // Non-JSON text and empty text give null, while a bare settings object is enough for a
        // non-null result.
        assertNull(AdInfo.convertAdInfo("app1", "not json", false))
        assertNull(AdInfo.convertAdInfo("app1", "", true))
        assertNotNull(AdInfo.convertAdInfo("app1", """{"settings": {}}""", true))
    }
}
