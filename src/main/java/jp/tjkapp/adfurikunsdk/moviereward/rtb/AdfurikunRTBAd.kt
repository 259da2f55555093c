/*
 * Shows one RTB ad full screen. onCreate takes the worker from sAdNetworkWorker, builds the video,
 * mute, close and opt-out views, and sets the video path last. Once the video is prepared, a 250
 * ms ticker drives progress tracking, played-interval events and the close button, and completion
 * swaps the video for the end card. User actions and lifecycle changes go to the worker as
 * tracking or events; the started and completed flags keep start, finish and pause/resume handling
 * from repeating or running too early.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker_Rtb

/**
 * The RTB player screen: plays the worker's downloaded video, sends its tracking and events, then
 * shows the end card and a close button. Views are built in code.
 */
class AdfurikunRTBAd : Activity() {
    private var worker: AdNetworkWorker_Rtb? = null
    private lateinit var root: FrameLayout
    private lateinit var videoView: VideoView
    private lateinit var muteButton: Button
    private lateinit var closeButton: Button
    private var mediaPlayer: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private var started = false
    private var completed = false
    private var muted = false
    private val sentProgressPoints = HashSet<Int>()
    private var lastIntervalSec = 0
    private val ticker = object : Runnable {
        override fun run() {
            // The position is truncated to whole seconds, so several ticks can report the same
            // second.
            onTick(videoView.currentPosition / 1000)
            handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The static worker must be set before this activity starts; without it, or without a
        // downloaded video file, the screen reports a failure and closes.
        val rtbWorker = sAdNetworkWorker
        val video = rtbWorker?.rtbContent?.video
        val path = video?.dlVideoPath
        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        setContentView(root)
        if (rtbWorker == null || path == null) {
            rtbWorker?.failedPlaying("no video to play")
            finish()
            return
        }
        worker = rtbWorker
        videoView = VideoView(this)
        root.addView(videoView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
        // Volume and start are applied on every preparation, while the started flag limits
        // startPlaying and the ticker to the first one.
        videoView.setOnPreparedListener { player ->
            mediaPlayer = player
            applyVolume()
            videoView.start()
            if (!started) {
                started = true
                rtbWorker.startPlaying()
                handler.post(ticker)
            }
        }
        videoView.setOnCompletionListener { onVideoCompleted() }
        // Returning true marks the error as handled, so the completion listener and end card don't
        // follow a failure.
        videoView.setOnErrorListener { _, what, extra ->
            handler.removeCallbacks(ticker)
            rtbWorker.failedPlaying("video error what=$what extra=$extra")
            finish()
            true
        }
        videoView.setOnClickListener {
            rtbWorker.sendTracking(RtbTrackingEventType.CLICK_VIDEO)
            openUrl(video.clickThrough)
        }
        muteButton = button("Mute", Gravity.TOP or Gravity.START) {
            muted = !muted
            applyVolume()
            muteButton.text = if (muted) "Unmute" else "Mute"
            rtbWorker.sendTracking(if (muted) RtbTrackingEventType.MUTE else RtbTrackingEventType.UN_MUTE)
        }
        closeButton = button("Close", Gravity.TOP or Gravity.END) {
            // Closing before completion counts as a skip; the ticker stops before adClose, so no
            // more tracking follows.
            if (!completed) rtbWorker.sendTracking(RtbTrackingEventType.SKIP)
            handler.removeCallbacks(ticker)
            rtbWorker.adClose()
            finish()
        }
        // Hidden until the skip offset is reached or the video ends.
        closeButton.visibility = View.GONE
        rtbWorker.rtbContent?.optOut?.let { optOut ->
            val image = optOut.dlImagePath?.let { BitmapFactory.decodeFile(it.path) } ?: return@let
            root.addView(ImageView(this).apply {
                setImageBitmap(image)
                setOnClickListener { openUrl(optOut.url) }
            }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        }
        // Set after all listeners, so preparation and errors reach them.
        videoView.setVideoPath(path.path)
    }

    private fun button(label: String, gravity: Int, onClick: () -> Unit): Button {
        val button = Button(this).apply {
            text = label
            setOnClickListener { onClick() }
        }
        root.addView(button, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, gravity))
        return button
    }

    private fun applyVolume() {
        val volume = if (muted) 0f else 1f
        mediaPlayer?.setVolume(volume, volume)
    }

    // 再生位置ごとの処理: 進捗トラッキング、再生間隔イベント、スキップ可能になったら閉じるボタン
    private fun onTick(positionSec: Int) {
        val rtbWorker = worker ?: return
        rtbWorker.rtbContent?.video?.tracking?.progress
            ?.filter { it.playedPoint <= positionSec && sentProgressPoints.add(it.playedPoint) }
            ?.let { passed -> if (passed.isNotEmpty()) rtbWorker.sendTracking(passed.map { it.url }) }
        val interval = rtbWorker.getPlayedEventInterval()
        if (interval > 0 && positionSec >= lastIntervalSec + interval) {
            // Rounds down to a multiple of interval: with interval 5, ticks at 5 and 10 send 5 and
            // 10, and a jump from 9 to 12 sends 10, with nothing more sent until 15.
            lastIntervalSec = positionSec - positionSec % interval
            rtbWorker.sendPlayedIntervalEvent(lastIntervalSec)
        }
        val skipOffset = rtbWorker.rtbContent?.video?.skipOffset ?: -1
        // A skipOffset of -1, the default, never shows the button; 0 shows it on the first tick.
        if (skipOffset in 0..positionSec) showCloseButton()
    }

    private fun showCloseButton() {
        // The guard sends the close-button event once; bringToFront raises the button above views
        // added after it, such as the opt-out image.
        if (closeButton.visibility == View.VISIBLE) return
        closeButton.visibility = View.VISIBLE
        closeButton.bringToFront()
        worker?.sendDisplayedCloseButtonEvent()
    }

    private fun onVideoCompleted() {
        val rtbWorker = worker ?: return
        // Guards against a second completion callback, so finishPlaying runs once.
        if (completed) return
        completed = true
        handler.removeCallbacks(ticker)
        rtbWorker.finishPlaying()
        videoView.visibility = View.GONE
        muteButton.visibility = View.GONE
        showEndCard(rtbWorker)
        showCloseButton()
    }

    private fun showEndCard(rtbWorker: AdNetworkWorker_Rtb) {
        val endCard = rtbWorker.rtbContent?.endCard
        // A blank end-card click-through falls back to the video's.
        val clickThrough = endCard?.clickThrough?.ifBlank { null } ?: rtbWorker.rtbContent?.video?.clickThrough
        val view: View = when (endCard?.resourceType) {
            RtbConstants.RESOURCE_TYPE_STATIC -> endCard.dlImagePath?.let { BitmapFactory.decodeFile(it.path) }
                ?.let { bitmap -> ImageView(this).apply { setImageBitmap(bitmap) } }
            RtbConstants.RESOURCE_TYPE_IFRAME -> endCard.resource?.ifBlank { null }
                ?.let { url -> WebView(this).apply { loadUrl(url) } }
            RtbConstants.RESOURCE_TYPE_HTML -> endCard.resource?.ifBlank { null }
                ?.let { html -> WebView(this).apply { loadDataWithBaseURL(null, html, "text/html", "UTF-8", null) } }
            else -> null
        } ?: run {
            // An unknown type, an image that is missing or can't be decoded, or a blank resource
            // falls back to a plain Learn more panel, reported to the worker first.
            rtbWorker.sendShowDefaultEndCardInfo(endCard?.resourceType, endCard?.resource)
            TextView(this).apply {
                text = "Learn more"
                textSize = 24f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.rgb(25, 118, 210))
            }
        }
        view.setOnClickListener {
            rtbWorker.sendTracking(RtbTrackingEventType.CLICK_ENDCARD)
            openUrl(clickThrough)
        }
        // Index 0 puts the end card beneath the buttons and the opt-out image.
        root.addView(view, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun openUrl(url: String?) {
        if (url.isNullOrBlank()) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            worker?.logError("can't open $url: $e")
        }
    }

    override fun onPause() {
        super.onPause()
        val rtbWorker = worker ?: return
        // Nothing is reported before playback has started.
        if (!started) return
        rtbWorker.sendApplicationStateEvent(false)
        if (started && !completed) {
            videoView.pause()
            rtbWorker.sendTracking(RtbTrackingEventType.PAUSE)
        }
    }

    override fun onResume() {
        super.onResume()
        val rtbWorker = worker ?: return
        if (!started) return
        rtbWorker.sendApplicationStateEvent(true)
        // After completion the end card is showing, so the video is not restarted and only the app
        // state is reported.
        if (!completed) {
            videoView.start()
            rtbWorker.sendTracking(RtbTrackingEventType.RESUME)
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(ticker)
        // Cleared only while it is still this screen's worker, so a worker set for a newer launch
        // survives.
        if (sAdNetworkWorker === worker) sAdNetworkWorker = null
        super.onDestroy()
    }

    companion object {
        private const val TICK_MS = 250L

        // 再生するワーカー。startActivity の前に設定される
        @JvmStatic
        var sAdNetworkWorker: AdNetworkWorker_Rtb? = null
    }
}
