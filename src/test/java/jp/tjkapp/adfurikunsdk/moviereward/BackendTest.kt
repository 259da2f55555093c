/*
 * Subclasses load mediators with the shared recording listener, then poll with await, which idles
 * the main looper so posted callbacks run. requests() selects from what the back end received, and
 * views() walks the activity's view tree. The back end serves files under stubs/backend.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import adbackend.AdBackendStandIn
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.nio.file.Paths
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Starts the back-end stand-in on a free port and the SDK with an activity, for each test.
abstract class BackendTest {
    protected lateinit var backend: AdBackendStandIn
    protected lateinit var activity: Activity

    @Before
    fun startBackend() {
        backend = AdBackendStandIn(0, Paths.get("stubs/backend")).start()
        // Set before the SDK is initialised, so its requests reach this test's back end.
        ApiAccessUtil.apiBaseUrl = backend.baseUrl()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdfurikunSdk.init(activity)
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    // The app's listener, recording each callback as "name key".
    protected val events = mutableListOf<String>()
    protected val listener = object : BaseMediatorCommon.Listener {
        override fun onPrepareSuccess(adNetworkKey: String) { events.add("prepared $adNetworkKey") }
        // Records the error's key and code, so an empty key gives two spaces, as in "prepareFailed
        // 404".
        override fun onPrepareFailure(error: AdNetworkError) { events.add("prepareFailed ${error.adNetworkKey} ${error.errorCode}") }
        override fun onStartPlaying(adNetworkKey: String) { events.add("started $adNetworkKey") }
        override fun onFinishedPlaying(adNetworkKey: String) { events.add("finished $adNetworkKey") }
        override fun onFailedPlaying(adNetworkKey: String, error: AdfurikunMovieError) { events.add("playFailed $adNetworkKey") }
        override fun onAdClose(adNetworkKey: String) { events.add("closed $adNetworkKey") }
    }

    /**
     * The listener is set before load, so the callbacks from this load reach events.
     */
    protected fun load(appId: String): BaseMediatorCommon =
        BaseMediatorCommon(appId).also { it.listener = listener; it.load() }

    /**
     * Depth-first list of the view and all its descendants, with the root first.
     */
    protected fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Request strings start with method and path, for example "GET /getinfo/?app_id=banner", so a
     * prefix selects by both.
     */
    protected fun requests(prefix: String): List<String> = backend.requests().filter { it.startsWith(prefix) }

    // Runs the main looper until the condition holds.
    protected fun await(timeoutMs: Long = 10000, condition: () -> Boolean) {
        // Fails with "timed out" after timeoutMs (10 s by default); each pass runs the queued
        // main-looper tasks and sleeps 10 ms so background HTTP threads can answer.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
