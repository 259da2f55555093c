/*
 * Checks how RtbContent.getRtbContent turns RTB content JSON into objects: which inputs yield no
 * content, which media entry the video takes, and when the video and the end card count as valid
 * once downloaded files are attached to them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.io.File
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RtbContentTest {
    @Test
    fun unreadableContentIsNull() {
        // A null input, a blank string and a JSON array rather than an object all yield null.
        assertNull(RtbContent.getRtbContent(null))
        assertNull(RtbContent.getRtbContent(" "))
        assertNull(RtbContent.getRtbContent("[1, 2]"))
    }

    @Test
    fun progressiveMediaOfTheHighestQualityIsChosen() {
        val content = RtbContent.getRtbContent(
            """{"video": {"media": [{"url": "low", "quality": "low"}, {"url": "stream", "delivery": "streaming", "quality": "high"},
                {"url": "mid", "quality": "mid"}]}, "ad_values": {"adm": "m"}}"""
        )!!
        // The "streaming" entry is passed over despite its "high" quality, so "mid" beats "low"
        // among the remaining entries.
        assertEquals("mid", content.video!!.media!!.url)
        assertTrue(content.hasMediaResources)
        assertEquals(mapOf("adm" to "m"), content.adValues)
        // Content without a video object reports no media resources.
        assertFalse(RtbContent.getRtbContent("""{"ad_values": {"adm": "m"}}""")!!.hasMediaResources)
    }

    @Test
    fun filesAreAppliedOnlyToTheirOwnUrlAndMakeTheContentValid() {
        val file = File.createTempFile("rtb", ".bin").apply { writeText("x") }
        val content = RtbContent.getRtbContent(
            """{"video": {"media": [{"url": "v"}]}, "endcard": {"resource_type": "StaticResource", "resource": "e"},
                "optout": {"url": "o", "img_url": "i"}}"""
        )!!
        val video = content.video!!
        val endCard = content.endCard!!
        // Each file is attached under the other resource's url, so neither one becomes valid.
        video.setDlVideoPath(file, "e")
        endCard.setDlImagePath(file, "v")
        assertFalse(video.isValid())
        assertFalse(endCard.isValid())
        video.setDlVideoPath(file, "v")
        endCard.setDlImagePath(file, "e")
        assertTrue(video.isValid())
        assertTrue(endCard.isValid())
        // Clearing the video path makes the video invalid again.
        video.setDlVideoPath(null)
        assertFalse(video.isValid())

        // IFrame and HTML end cards need no file, only their resource
        assertTrue(RtbContent.getRtbContent("""{"endcard": {"resource_type": "HTMLResource", "resource": "<p>"}}""")!!.endCard!!.isValid())
        // An IFrame end card without a resource stays invalid.
        assertFalse(RtbContent.getRtbContent("""{"endcard": {"resource_type": "IFrameResource"}}""")!!.endCard!!.isValid())
    }
}
