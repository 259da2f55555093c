package jp.tjkapp.adfurikunsdk.example

import adbackend.AdBackendStandIn
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.VideoView
import java.nio.file.Paths
import jp.tjkapp.adfurikunsdk.moviereward.ApiAccessUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Android host for the example (`mvn -B test -Pexample -Dexample.appId=APP_ID`): starts the
 * back-end stand-in, creates ExampleActivity, and launches the activities the SDK starts. In a
 * player screen it plays the video to its end (Robolectric has no media decoder) and, as the user,
 * taps Close.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val backend = AdBackendStandIn(0, Paths.get("stubs/backend")).start()
        ApiAccessUtil.apiBaseUrl = backend.baseUrl()
        val appId = System.getProperty("example.appId")?.ifBlank { null } ?: "rtb-pangle"
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_APP_ID, appId)
        val example = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        val end = System.currentTimeMillis() + 20000
        while (!example.finished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(example).nextStartedActivity?.let { started ->
                @Suppress("UNCHECKED_CAST")
                val screenClass = Class.forName(started.component!!.className) as Class<Activity>
                val screen = Robolectric.buildActivity(screenClass, started).setup().get()
                println("[host] started ${screenClass.simpleName}")
                val views = views(screen.window.decorView)
                views.filterIsInstance<VideoView>().firstOrNull()?.let { video ->
                    shadowOf(video).onPreparedListener?.onPrepared(null)
                    shadowOf(Looper.getMainLooper()).idle()
                    shadowOf(video).onCompletionListener?.onCompletion(null)
                    views(screen.window.decorView).filterIsInstance<Button>().firstOrNull { it.text == "Close" }?.performClick()
                }
            }
            Thread.sleep(20)
        }
        println(if (example.finished) "[host] example finished" else "[host] example timed out")
        Thread.sleep(500) // the SDK's last tracking and events are sent in the background
        backend.requests().filter { it.startsWith("POST /beacon/") }.forEach { println("[host] beacon: $it") }
        backend.stop()
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
