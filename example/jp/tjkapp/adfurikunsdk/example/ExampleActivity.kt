/*
 * Starts the SDK in test mode, builds a mediator for the app id from the launching intent
 * ("rtb-pangle" when the extra is absent), and plays the first ad the mediator reports prepared.
 * The listener and custom params are set before load() is called. Pause, resume and destroy are
 * passed on to the mediator. The finished flag turns true on any prepare or play failure, on a
 * close, or on a start whose key begins with "6", and it then stays true so a host can poll it.
 */
package jp.tjkapp.adfurikunsdk.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkError
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.BaseMediatorCommon

// An app's screen: starts the SDK, loads the ads of one app id, plays once prepared.
class ExampleActivity : Activity() {
    private lateinit var mediator: BaseMediatorCommon
    /**
     * Guards against a second play(), so each later onPrepareSuccess only logs.
     */
    private var played = false
    var finished = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        AdfurikunSdk.init(this, testMode = true)
        mediator = BaseMediatorCommon(intent.getStringExtra(EXTRA_APP_ID) ?: "rtb-pangle")
        mediator.listener = object : BaseMediatorCommon.Listener {
            override fun onPrepareSuccess(adNetworkKey: String) {
                log("prepared: $adNetworkKey")
                if (!played) {
                    played = true
                    mediator.play()
                }
            }

            override fun onPrepareFailure(error: AdNetworkError) = log("prepare failed: $error", true)
            override fun onStartPlaying(adNetworkKey: String) = log("started: $adNetworkKey", adNetworkKey.startsWith("6"))
            override fun onFinishedPlaying(adNetworkKey: String) = log("finished: $adNetworkKey")
            override fun onFailedPlaying(adNetworkKey: String, error: AdfurikunMovieError) = log("play failed: $adNetworkKey $error", true)
            override fun onAdClose(adNetworkKey: String) = log("closed: $adNetworkKey", true)
        }
        mediator.setCustomParams(mapOf("user_level" to "12", "campaign" to "winter"))
        mediator.load()
    }

    override fun onPause() {
        super.onPause()
        mediator.pause()
    }

    override fun onResume() {
        super.onResume()
        mediator.resume()
    }

    private fun log(message: String, last: Boolean = false) {
        println("[example] $message")
        // The OR keeps finished sticky, so a later ordinary message never clears a finished state
        // already set.
        finished = finished || last
    }

    override fun onDestroy() {
        mediator.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_APP_ID = "app_id"
    }
}
