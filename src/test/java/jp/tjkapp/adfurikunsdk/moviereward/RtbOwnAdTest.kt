/*
 * Drives RTB own ads end to end against the recording back end. A mediator load posts the content
 * request to /rtb/rtb-own/<content id>, downloads the media and reports a "prepared" event. play()
 * then starts the AdfurikunRTBAd activity, whose VideoView listeners the tests fire by hand.
 * Afterwards the tracking, beacon and content requests are counted by path. Preload failures are
 * driven through AdNetworkWorker_Rtb directly and are read as "prepareFailed" events carrying an
 * error code.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.VideoView
import java.time.Duration
import jp.tjkapp.adfurikunsdk.moviereward.rtb.AdfurikunRTBAd
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RtbOwnAdTest : BackendTest() {
    @Test
    fun loadsFromTheBackEndPlaysInThePlayerAndCloses() {
        val mediator = load("rtb-own")
        await { events.isNotEmpty() }
        assertEquals(listOf("prepared 7000"), events)
        // The first load downloads the video exactly once.
        assertEquals(1, requests("GET /media/video.mp4").size)

        // a second load requests the content again but takes the files from the cache
        events.clear()
        // Reloading the same mediator issues the content request again.
        mediator.load()
        await { events.isNotEmpty() }
        assertEquals(listOf("prepared 7000"), events)
        // Two content posts but one download per media file shows the second load reuses the
        // stored files.
        assertEquals(2, requests("POST /rtb/rtb-own/own1").size)
        assertEquals(1, requests("GET /media/video.mp4").size)
        assertEquals(1, requests("GET /media/endcard.png").size)

        events.clear()
        assertTrue(mediator.play())
        // Robolectric records the started intent without launching it, so the test builds the
        // player activity from that intent.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AdfurikunRTBAd::class.java.name, intent.component!!.className)
        val player = Robolectric.buildActivity(AdfurikunRTBAd::class.java, intent).setup().get()
        val video = views(player.window.decorView).filterIsInstance<VideoView>().single()
        // The VideoView does not play here, so the test fires its prepared and completion
        // callbacks itself.
        shadowOf(video).onPreparedListener.onPrepared(null)
        shadowOf(video).onCompletionListener.onCompletion(null)
        views(player.window.decorView).filterIsInstance<Button>().single { it.text == "Close" }.performClick()
        // Runs the work posted to the main looper so the started, finished and closed events reach
        // the listener.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("started 7000", "finished 7000", "closed 7000"), events)
        assertTrue(player.isFinishing)
        // Tracking requests arrive asynchronously, so the test waits for the last one before
        // counting the others.
        await { requests("GET /tracking/own1/close").isNotEmpty() }
        // One "loaded" hit per load, and this test loaded twice.
        assertEquals(2, requests("GET /tracking/own1/loaded").size)
        for (tracking in listOf("start", "complete", "endcard_view", "close")) {
            assertEquals(tracking, 1, requests("GET /tracking/own1/$tracking").size)
        }
        assertEquals(1, requests("POST /beacon/impression/own1").size)
    }

    @Test
    fun customParamsSetOnTheMediatorArriveInTheImpressionBeacon() {
        // The 60-character key is expected back cut to 50 characters, while "level" passes through
        // unchanged.
        val longKey = "k".repeat(60)
        val mediator = BaseMediatorCommon("rtb-own").also { it.listener = listener }
        mediator.setCustomParams(mapOf(longKey to "v1", "level" to "3"))
        mediator.load()
        await { events.isNotEmpty() }
        mediator.play()
        val player = Robolectric.buildActivity(AdfurikunRTBAd::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        shadowOf(views(player.window.decorView).filterIsInstance<VideoView>().single()).onPreparedListener.onPrepared(null)
        await { requests("POST /beacon/impression/own1").isNotEmpty() }
        // Recorded requests read "METHOD path body", so the JSON body starts after "own1 ".
        val body = JSONObject(requests("POST /beacon/impression/own1").single().substringAfter("own1 "))
        val params = body.getJSONArray("custom_params")
        val sent = (0 until params.length()).associate { params.getJSONObject(it).let { p -> p.getString("key") to p.getString("value") } }
        assertEquals(mapOf("k".repeat(50) to "v1", "level" to "3"), sent)
    }

    @Test
    fun skippingPlayerSendsProgressAndSkipThenCloses() {
        val mediator = load("rtb-own")
        await { events.isNotEmpty() }
        mediator.play()
        val player = Robolectric.buildActivity(AdfurikunRTBAd::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val video = views(player.window.decorView).filterIsInstance<VideoView>().single()
        shadowOf(video).onPreparedListener.onPrepared(null)
        val buttons = views(player.window.decorView).filterIsInstance<Button>()
        val close = buttons.single { it.text == "Close" }
        // The close button stays hidden until the skip offset has passed.
        assertEquals(View.GONE, close.visibility)
        // Muting relabels the button "Unmute" and is later expected as one "mute" tracking hit.
        buttons.single { it.text == "Mute" }.performClick()
        assertEquals("Unmute", buttons.single { it.text == "Unmute" }.text)

        // past the progress point (3 s) and the skip offset (5 s)
        video.seekTo(6000)
        // Advances the main looper clock by 300 ms so delayed main-thread work runs before the
        // close button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A skipped video produces no "finished" event.
        assertEquals(listOf("prepared 7000", "started 7000", "closed 7000"), events)
        await { requests("GET /tracking/own1/close").isNotEmpty() }
        for (tracking in listOf("mute", "progress3", "skip")) {
            assertEquals(tracking, 1, requests("GET /tracking/own1/$tracking").size)
        }
        // Skipping sends no "complete" tracking.
        assertTrue(requests("GET /tracking/own1/complete").isEmpty())
    }

    /**
     * Builds a fresh mediator and worker whose bundle carries the given string options, preloads
     * once, and returns after at least one new event. Callers then read the outcome as the last
     * event.
     */
    private fun preloadWorker(vararg options: Pair<String, String>) {
        val before = events.size
        val mediator = BaseMediatorCommon("rtb-own").also { it.listener = listener }
        val bundle = Bundle().apply { options.forEach { putString(it.first, it.second) } }
        AdNetworkWorker_Rtb("7000").apply {
            setUp(mediator, AdInfoDetail("7000", hashMapOf(), "", JSONObject()), bundle)
            initWorker()
            preload()
        }
        await { events.size > before }
    }

    @Test
    fun playedAndBlankContentIdsReportTheirErrors() {
        // Marks own1 as played for rtb-own. A preload naming own1 then fails with 7002, and one
        // with no content_id fails with 7001.
        FileUtil.saveRTBAdPlayedContentId("rtb-own", "own1")
        preloadWorker("content_id" to "own1")
        preloadWorker("played_event_interval" to "5")
        assertEquals(listOf("prepareFailed 7000 7002", "prepareFailed 7000 7001"), events)
        // Neither failure reaches the content request.
        assertTrue(requests("POST /rtb/").isEmpty())
    }

    @Test
    fun failedContentRequestIsRetriedOnceThenReported() {
        // The back end answers 404 for "missing", and the test expects exactly one retry before
        // 7003 is reported.
        preloadWorker("content_id" to "missing")
        assertEquals(listOf("prepareFailed 7000 7003"), events)
        assertEquals(2, requests("POST /rtb/rtb-own/missing").size)
    }

    @Test
    fun videoThatCannotBeDownloadedIsReported() {
        // Content passed inline skips the content request. Its only media url points to a file the
        // back end lacks, so the download fails with 7006.
        val content = """{"video": {"media": [{"url": "${backend.baseUrl()}/media/missing.mp4"}]}}"""
        preloadWorker("content_id" to "own9", "content" to content)
        assertEquals(listOf("prepareFailed 7000 7006"), events)
        assertTrue(requests("POST /rtb/").isEmpty())
    }

    @Test
    fun expiredContentIsRefusedOnPreload() {
        // Inline content with an expired_at of 1000 is refused as expired with 7008, before any
        // content request.
        preloadWorker("content_id" to "own1", "content" to """{"expired_at": 1000, "api": {"win": "x"}}""")
        assertEquals(listOf("prepareFailed 7000 7008"), events)
        assertTrue(requests("POST /rtb/").isEmpty())
    }
}
