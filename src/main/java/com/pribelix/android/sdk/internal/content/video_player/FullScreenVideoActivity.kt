/*
 * Plays a video URL from the intent in full screen, using either a Media3 player or a legacy
 * ExoPlayer 2 player. The choice is made once in onCreate, by whether the Media3 layout inflates.
 * Each kind has its own view, listener and initialize/release pair, and useOldPlayer decides which
 * pair the lifecycle callbacks call. Players are built in onStart on API M and below, or in
 * onResume otherwise, and released in onPause. Position, item index and play-when-ready are saved
 * so the next player resumes where the last stopped, and the listeners report "video_clip" events
 * and drive the loading indicator.
 */
package com.pribelix.android.sdk.internal.content.video_player

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.util.Util
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import sdk.core.PribeLixManager
import logging.LogTags
import logging.Logger
import resources.LayoutIds
import resources.ViewIds

class FullScreenVideoActivity : Activity() {
    var playerView: PlayerView? = null
        private set
    var media3PlayerView: androidx.media3.ui.PlayerView? = null
        private set
    private var closeButton: ImageView? = null
    var loadingIndicator: ProgressBar? = null
        private set
    private var exoPlayer: ExoPlayer? = null
    private var player: androidx.media3.exoplayer.ExoPlayer? = null
    private var videoUrl: String? = ""
    var streamId: String? = ""
        private set
    var trackingParam: String? = ""
        private set
    /**
     * Built during construction, before onCreate. The listeners read streamId and trackingParam
     * only when a callback fires, so they send the values set in onCreate.
     */
    private val exoListener: Player.Listener = createExoListener()
    private val media3Listener: androidx.media3.common.Player.Listener = createMedia3Listener()
    /**
     * playbackPosition, mediaItemIndex and playWhenReady are written by the release methods and
     * read back by the initialize methods.
     */
    private var playbackPosition: Long = 0
    private var mediaItemIndex = 0
    private var playWhenReady = true
    private var useOldPlayer = false
    /**
     * Installed in onCreate as the process-wide default CookieHandler, which HttpURLConnection
     * requests then use for cookies.
     */
    private val cookieManager = CookieManager()

    init {
        // The policy is applied to a separate instance; cookieManager keeps its default policy
        CookieManager().setCookiePolicy(CookiePolicy.ACCEPT_ALL)
    }

    @SuppressLint("InlinedApi")
    private fun hideSystemUi() {
        // Lets the content draw behind the system bars before they are hidden.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        try {
            // On the legacy path media3PlayerView is null, so the !! throws. The catch then
            // applies the same settings through playerView. With this behaviour, a swipe brings
            // the bars back for a moment.
            WindowInsetsControllerCompat(window, media3PlayerView!!).let { controller ->
                controller.hide(WindowInsetsCompat.Type.systemBars())
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } catch (e: Exception) {
            WindowInsetsControllerCompat(window, playerView!!).let { controller ->
                controller.hide(WindowInsetsCompat.Type.systemBars())
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    private fun initializeMedia3Player() {
        val trackSelector = androidx.media3.exoplayer.trackselection.DefaultTrackSelector(this)
        // Caps video track selection at standard definition.
        trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSizeSd())

        Log.e(LogTags.tag(),"initializePlayer: $videoUrl")

        val media3Player = androidx.media3.exoplayer.ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .build()

        media3PlayerView?.player = media3Player

        val mediaItem = androidx.media3.common.MediaItem.fromUri(videoUrl!!)
        media3Player.setMediaItem(mediaItem)
        media3Player.playWhenReady = playWhenReady
        // Restores the state saved by releaseMedia3Player; a first start uses item 0 at 0 ms with
        // playWhenReady true. For example, a player released at 42,000 ms resumes here with
        // seekTo(0, 42000).
        media3Player.seekTo(mediaItemIndex, playbackPosition)
        media3Player.addListener(media3Listener)
        // The listener is added before prepare, so it receives the first state and loading
        // changes.
        media3Player.prepare()
        player = media3Player
    }

    private fun initializeExoPlayer() {
        // ExoPlayer implements Player interface
        val trackSelector = DefaultTrackSelector(this)
        trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSizeSd())

        Log.e(LogTags.tag(),"initializePlayer: $videoUrl")

        val newPlayer = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector).build()

        playerView?.player = newPlayer
        val mediaItem = MediaItem.fromUri(videoUrl!!)
        newPlayer.setMediaItem(mediaItem)
        newPlayer.playWhenReady = playWhenReady
        // Same resume step as the Media3 path, fed by releaseExoPlayer.
        newPlayer.seekTo(mediaItemIndex, playbackPosition)
        newPlayer.addListener(exoListener)
        newPlayer.prepare()
        exoPlayer = newPlayer
    }

    private fun createMedia3Listener(): androidx.media3.common.Player.Listener {
        return object : androidx.media3.common.Player.Listener {
            override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                Log.e(LogTags.tag(),"onPlayerError: ${error.errorCodeName}")

                // The detail is built from streamId, so a stream id "s1" gives "ol_stream_id s1
                // ol_stream_v : 0". Here 0 marks an error and 1 marks the ready state, and a null
                // id prints as "null".
                PribeLixManager.getInstance().trackEvent("video_clip", "ol_stream_id " + streamId + " ol_stream_v : 0", trackingParam);
            }

            override fun onPlaybackStateChanged(state: Int) {
                val stateString: String = when (state) {
                    ExoPlayer.STATE_IDLE -> {
                        "ExoPlayer.STATE_IDLE      -"
                    }
                    ExoPlayer.STATE_BUFFERING -> {
                        "ExoPlayer.STATE_BUFFERING -"
                    }
                    ExoPlayer.STATE_READY -> {
                        // Sent on every change into the ready state, so a stream that rebuffers
                        // and recovers reports more than one ready event.
                        PribeLixManager.getInstance().trackEvent("video_clip", "ol_stream_id " + streamId + " ol_stream_v : 1", trackingParam);
                        media3PlayerView?.hideController()
                        "ExoPlayer.STATE_READY     -"
                    }
                    ExoPlayer.STATE_ENDED -> {
                        "ExoPlayer.STATE_ENDED     -"
                    }
                    else -> {
                        "UNKNOWN_STATE             -"
                    }
                }
                Log.e(LogTags.tag(),"changed state to $stateString")
            }

            override fun onIsLoadingChanged(isLoading: Boolean) {
                super.onIsLoadingChanged(isLoading)
                Log.e(LogTags.tag(),"onIsLoadingChanged: $isLoading")
                // The indicator follows the player's loading flag: it is shown while media is
                // fetched and removed from layout otherwise.
                if (isLoading) {
                    loadingIndicator?.visibility = View.VISIBLE
                } else {
                    loadingIndicator?.visibility = View.GONE
                }
            }
        }
    }

    private fun createExoListener(): Player.Listener {
        return object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.e(LogTags.tag(),"onPlayerError: ${error.errorCodeName}")

                PribeLixManager.getInstance().trackEvent("video_clip", "ol_stream_id " + streamId + " ol_stream_v : 0", trackingParam);
            }

            override fun onPlaybackStateChanged(state: Int) {
                val stateString: String = when (state) {
                    ExoPlayer.STATE_IDLE -> {
                        "ExoPlayer.STATE_IDLE      -"
                    }
                    ExoPlayer.STATE_BUFFERING -> {
                        "ExoPlayer.STATE_BUFFERING -"
                    }
                    ExoPlayer.STATE_READY -> {
                        PribeLixManager.getInstance().trackEvent("video_clip", "ol_stream_id " + streamId + " ol_stream_v : 1", trackingParam);
                        playerView?.hideController()
                        "ExoPlayer.STATE_READY     -"
                    }
                    ExoPlayer.STATE_ENDED -> {
                        "ExoPlayer.STATE_ENDED     -"
                    }
                    else -> {
                        "UNKNOWN_STATE             -"
                    }
                }
                Log.e(LogTags.tag(),"changed state to $stateString")
            }

            override fun onIsLoadingChanged(isLoading: Boolean) {
                super.onIsLoadingChanged(isLoading)
                Log.e(LogTags.tag(),"onIsLoadingChanged: $isLoading")
                if (isLoading) {
                    loadingIndicator?.visibility = View.VISIBLE
                } else {
                    loadingIndicator?.visibility = View.GONE
                }
            }
        }
    }

    private fun releaseMedia3Player() {
        player?.let { exoPlayer ->
            playbackPosition = exoPlayer.currentPosition
            mediaItemIndex = exoPlayer.currentMediaItemIndex
            playWhenReady = exoPlayer.playWhenReady
            exoPlayer.release()
        }
        // Clearing the field lets onResume see that no player exists and build a new one. A second
        // release call then does nothing.
        player = null
    }

    private fun releaseExoPlayer() {
        exoPlayer?.let { exoPlayer ->
            playbackPosition = exoPlayer.currentPosition
            mediaItemIndex = exoPlayer.currentMediaItemIndex
            playWhenReady = exoPlayer.playWhenReady
            exoPlayer.release()
        }
        exoPlayer = null
    }

    override fun onBackPressed() {

        super.onBackPressed()

        // Uses the same API split as onStart and onStop. On M and below no release happens here,
        // and the player is left to onPause.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            if (useOldPlayer) releaseExoPlayer()
            else
                releaseMedia3Player()
        }
        finish()

    }

    //region activity lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        useOldPlayer = try {
            // If inflating the Media3 layout throws, the legacy layout is used and useOldPlayer
            // becomes true. This choice holds for the activity's whole lifetime.
            setContentView(LayoutIds.media3PlayerLayout)
            media3PlayerView = findViewById(ViewIds.media3PlayerView)
            Logger.errorWithTag("VIDEO PLAYER", "Using new player")
            false
        } catch (e: Exception) {
            setContentView(LayoutIds.legacyPlayerLayout)
            playerView = findViewById(ViewIds.playerView)
            Logger.errorWithTag("VIDEO PLAYER", "Using old player")
            true
        }
        // Both layouts are expected to carry these IDs.
        closeButton = findViewById(ViewIds.closeButton)
        loadingIndicator = findViewById(ViewIds.loadingIndicator)

        // CookieManager does not override equals, so this is an identity check. A new activity
        // instance replaces the default set by an earlier one.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }

        // Without "url" the activity finishes. Missing "ol_stream_id" or "p" extras leave null
        // values.
        if (intent.hasExtra("url")) {
            videoUrl = intent.getStringExtra("url")
            streamId = intent.getStringExtra("ol_stream_id")
            trackingParam = intent.getStringExtra("p")
        } else {
            finish()
        }

        closeButton?.setOnClickListener {
            finish()
        }
    }

    public override fun onStart() {
        super.onStart()
        // On API M and below the player is built here, and the null checks in onResume then skip a
        // second build.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            if (useOldPlayer)
                initializeExoPlayer()
            else
                initializeMedia3Player()
        }
    }

    public override fun onResume() {
        super.onResume()
        // Runs on every resume, so bars shown while paused are hidden again.
        hideSystemUi()
        if (useOldPlayer) {
            // Rebuilds after onPause released the player, and builds the first player on APIs
            // above M, where onStart does not.
            if (exoPlayer == null) {
                initializeExoPlayer()
            }
        } else {
            if (player == null) {
                initializeMedia3Player()
            }
        }
    }

    public override fun onPause() {
        super.onPause()
        // The player is released in onPause on every API level. The onStop call then finds the
        // field null.
        if (useOldPlayer)
            releaseExoPlayer()
        else
            releaseMedia3Player()
    }

    public override fun onStop() {
        super.onStop()
        // On APIs above M, onPause has already released the player, so this call finds the field
        // null.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            if (useOldPlayer)
                releaseExoPlayer()
            else
                releaseMedia3Player()
        }
    }
    //endregion
}
