/*
 * Connects a WebView page to one lazily built ExoPlayer and to a few device services: update
 * download, trailers, logos and Watch Next. JavaScript calls arrive off the main thread, and most
 * of them post their work onto the main looper, where the player is built, configured and driven.
 * Player listener callbacks refresh a set of volatile snapshot fields. The synchronous getters
 * return those fields directly, and emit pushes each change back to the page tagged with the
 * session number given to open. Decoder and buffer preferences are fixed when the player is built,
 * so changing them forces a rebuild. After release, the released flag silences every further
 * script call.
 */
package com.tellanex.tvplayer

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JavaScript interface between the web UI and the native ExoPlayer, plus a few
 * platform services (device info, logos, trailers, Watch Next, updates).
 */
class LumaBridge(
    private val activity: Activity,
    private val web: WebView,
    private val view: PlayerView,
    private val logos: LogoCache,
    /** Opens the full-screen trailer player, then calls back once it has closed. */
    private val showTrailer: (key: String, onClosed: () -> Unit) -> Unit,
) {
    /**
     * Player work is posted here, so the player is built on the main thread and all later calls to
     * it come from that same thread, as ExoPlayer requires.
     */
    private val main = Handler(Looper.getMainLooper())
    private val watchNext = WatchNext(activity)
    /**
     * This one factory instance is handed to the media source factory in ensurePlayer, and its
     * user agent is reset there before every open.
     */
    private val http = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(15_000)

    /**
     * Null until the first open, and null again after configure rebuilds the player or release
     * runs.
     */
    private var player: ExoPlayer? = null
    // Maps the flat track indices reported to JS back to their group and
    // index within that group.
    private var trackRefs: List<Pair<Tracks.Group, Int>> = emptyList()
    /**
     * Kept so that start can reopen the same item after a rebuild, and so that error diagnosis
     * refetches the same URL with the same agent.
     */
    private var openedUrl = ""
    private var openedAgent = ""
    /**
     * Reset by start, so "ready" is emitted once per item even though STATE_READY recurs after
     * every buffering phase.
     */
    private var ready = false
    /**
     * The volatile fields are written on the main thread and read directly by the getters on the
     * JavaScript thread.
     */
    @Volatile private var currentTime = 0L
    @Volatile private var videoHeight = 0
    @Volatile private var duration = -1L
    /**
     * Takes the values idle, loading, buffering, playing, paused, ended or error.
     */
    @Volatile private var state = "idle"
    @Volatile private var muted = false
    /**
     * Set by open and echoed in every event. The error and trailer paths compare against it to
     * ignore results that belong to an earlier item.
     */
    @Volatile private var session = 0L
    @Volatile private var tracksJson = "[]"
    @Volatile private var released = false
    /**
     * Empty until configure supplies a valid object, so optString yields "" and optInt yields 0,
     * which selects every default below.
     */
    private var prefs = JSONObject()

    /**
     * Changes window flags, so every caller runs on the main thread: listener callbacks, posted
     * runnables and openInstaller.
     */
    private fun keepScreenOn(on: Boolean) {
        if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // Reports the playback position once a second while playing.
    private val ticker = object : Runnable {
        override fun run() {
            // Stops rescheduling itself once the player is gone. Otherwise it refreshes
            // currentTime and re-posts itself every 1000 ms until onIsPlayingChanged removes it.
            val p = player ?: return
            currentTime = p.currentPosition
            emit("time")
            main.postDelayed(this, 1000)
        }
    }

    /**
     * Every event carries the full snapshot, for example
     * {"type":"time","currentTime":5000,"duration":-1,...}. The JSONObject's text is inserted as a
     * JavaScript object literal.
     */
    private fun emit(type: String, message: String = "") {
        val e = JSONObject()
            .put("type", type)
            .put("currentTime", currentTime)
            .put("duration", duration)
            .put("videoHeight", videoHeight)
            .put("message", message)
            .put("session", session)
        // The window.LumaPlayer guard makes the call a no-op if the page has not defined the
        // receiver yet.
        callJs("window.LumaPlayer&&LumaPlayer._native($e)")
    }

    /**
     * Callable from any thread. The released flag is checked both before posting and again on the
     * main thread, because release may run in between.
     */
    fun callJs(script: String) {
        if (released) return
        main.post { if (!released) web.evaluateJavascript(script, null) }
    }

    private fun ensurePlayer(userAgent: String): ExoPlayer {
        // Set before the early return, so a reused player sends the newly opened item's agent; a
        // blank agent falls back to the fixed default.
        http.setUserAgent(userAgent.ifBlank { "LumaTV/Android" })
        player?.let { return it }
        // Built only once. renderers and loadControl read prefs at this moment, which is why
        // configure rebuilds the player when those preferences change.
        val p = ExoPlayer.Builder(activity, renderers())
            // MPEG-TS: accept non-IDR keyframes and detect access units.
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    http,
                    DefaultExtractorsFactory().setTsExtractorFlags(
                        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                            DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS,
                    ),
                ),
            )
            .setLoadControl(loadControl())
            .build()
        // Applies a mute choice that setMuted may have recorded before any player existed.
        p.volume = if (muted) 0f else 1f
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        // Live streams and unknown durations are reported as -1.
                        duration = if (p.isCurrentMediaItemLive) -1
                        else p.duration.takeIf { it != C.TIME_UNSET } ?: -1
                        if (!ready) {
                            ready = true
                            emit("ready")
                        }
                        // A seek while paused ends here with no change of isPlaying.
                        if (state == "buffering" && !p.isPlaying) {
                            state = "paused"
                            emit("paused")
                        }
                    }
                    Player.STATE_BUFFERING -> {
                        state = "buffering"
                        emit("buffering")
                    }
                    Player.STATE_ENDED -> {
                        state = "ended"
                        keepScreenOn(false)
                        emit("ended")
                    }
                }
            }

            // Removing the ticker before posting it keeps exactly one ticker loop running. Posting
            // immediately gives the page a time event at once.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    state = "playing"
                    keepScreenOn(true)
                    emit("playing")
                    main.removeCallbacks(ticker)
                    main.post(ticker)
                } else {
                    main.removeCallbacks(ticker)
                    // Only a change from playing is reported as paused; buffering, ended and error
                    // keep the events they already sent.
                    if (state == "playing") {
                        state = "paused"
                        emit("paused")
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                state = "error"
                keepScreenOn(false)
                main.removeCallbacks(ticker)
                // Parsing failures: the server may have answered with a markup
                // page instead of media. Fetch it off the main thread and report
                // its refusal code when one is found.
                if (error.errorCode in PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED..
                    PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
                ) {
                    // The session, URL and agent are captured now, so a later open can neither
                    // change what is fetched nor receive this stale error.
                    val watched = session
                    val url = openedUrl
                    val agent = openedAgent
                    Thread {
                        // refusalCode returns null on any failure or when no code is found; the
                        // Media3 error code name is reported then.
                        val code = refusalCode(url, agent) ?: error.errorCodeName
                        main.post {
                            // Drops the result if open has started another session while the fetch
                            // ran.
                            if (session == watched) emit("error", code)
                        }
                    }.start()
                    // Returns early so the background thread sends the only error event for this
                    // failure.
                    return
                }
                emit("error", error.errorCodeName)
            }

            override fun onVideoSizeChanged(size: VideoSize) {
                // Kept only to be included in the next event.
                videoHeight = size.height
            }

            // Runs on every track change, so getTracks and selectTrack always reflect the current
            // groups and selection.
            override fun onTracksChanged(tracks: Tracks) = readTracks(tracks)
        })
        // applyPreferences runs after player is stored and attached, so the new instance gets the
        // current track, tunneling, frame-rate and subtitle settings.
        view.player = p
        player = p
        applyPreferences(p)
        return p
    }

    /** Renderers with decoder fallback and the user's decoder preference for video. */
    private fun renderers(): DefaultRenderersFactory {
        // Read once at build time; the selector lambda keeps this value for the life of the
        // player.
        val decoder = prefs.optString("decoder")
        return DefaultRenderersFactory(activity)
            .setEnableDecoderFallback(true)
            .setMediaCodecSelector { mimeType, secure, tunneling ->
                val decoders = MediaCodecUtil.getDecoderInfos(mimeType, secure, tunneling)
                // Put the requested decoder class first; the others stay as fallbacks.
                when {
                    // sortedBy on a Boolean puts false before true and keeps the original order
                    // within each class. For example, [hwA, swB, hwC] becomes [swB, hwA, hwC].
                    mimeType.startsWith("video/") && decoder == "software" ->
                        decoders.sortedBy { !it.softwareOnly }
                    mimeType.startsWith("video/") && decoder == "hardware" ->
                        decoders.sortedBy { !it.hardwareAccelerated }
                    else -> decoders
                }
            }
    }

    private fun loadControl(): DefaultLoadControl {
        val builder = DefaultLoadControl.Builder()
        // The arguments are min buffer, max buffer, buffer before playback, and buffer after a
        // rebuffer. With "low", playback starts after 1 s and restarts after 2 s, holding 5 to 15
        // s of media.
        when (prefs.optString("buffer")) {
            "stable" -> builder.setBufferDurationsMs(30_000, 60_000, 5_000, 10_000)
            "low" -> builder.setBufferDurationsMs(5_000, 15_000, 1_000, 2_000)
            "max" -> builder.setBufferDurationsMs(60_000, 120_000, 8_000, 15_000)
            else -> Unit  // Media3 defaults
        }
        return builder.build()
    }

    private fun applyPreferences(p: ExoPlayer) {
        // Treated as a height. For example, 720 caps video at 1280×720 because 720*16/9 is 1280 in
        // integer math. 0 or a missing value removes the limit.
        val maxHeight = prefs.optInt("maxQuality")
        val params = p.trackSelectionParameters.buildUpon()
        if (maxHeight > 0) params.setMaxVideoSize(maxHeight * 16 / 9, maxHeight)
        else params.clearVideoSizeConstraints()
        // "stereo" caps audio at 2 channels; any other value allows any count.
        params.setMaxAudioChannelCount(
            if (prefs.optString("audioChannels") == "stereo") 2 else Int.MAX_VALUE,
        )
        // An empty preference becomes null, meaning no preferred language.
        params.setPreferredAudioLanguage(prefs.optString("audioLanguage").ifEmpty { null })
        params.setPreferredTextLanguage(prefs.optString("subtitleLanguage").ifEmpty { null })
        // Tunneling is a DefaultTrackSelector setting, so it is applied next through the selector,
        // starting from the parameters it currently holds.
        p.trackSelectionParameters = params.build()
        (p.trackSelector as? DefaultTrackSelector)?.let {
            it.setParameters(
                it.buildUponParameters().setTunnelingEnabled(prefs.optString("tunneling") == "on"),
            )
        }
        // Frame-rate switching defaults to seamless-only switches unless it is turned off
        // explicitly.
        p.setVideoChangeFrameRateStrategy(
            if (prefs.optString("frameRate") == "off") C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
            else C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS,
        )
        // The size is a fraction of the subtitle view's height; unknown values use the middle
        // size.
        view.subtitleView?.setFractionalTextSize(when (prefs.optString("subtitleSize")) {
            "small" -> 0.04f
            "large" -> 0.07f
            else -> 0.0533f
        })
    }

    /**
     * The pending link, or "" when none is waiting. It is guarded by the instance monitor that
     * offerLink and takeLink share.
     */
    private var link = ""

    /** Stores a Watch Next link delivered by a launch until the web UI takes it. */
    @Synchronized
    fun offerLink(json: String) {
        link = json
    }

    /** Take the pending Watch Next link exactly once. */
    @JavascriptInterface
    @Synchronized
    fun takeLink(): String {
        // A second call returns "" until offerLink stores a new link.
        val taken = link
        link = ""
        return taken
    }

    /** Device facts that are not exposed by the WebView or browser APIs. */
    @JavascriptInterface
    fun deviceInfo(): String {
        // Runs directly on the JavaScript thread and only reads values, so nothing is posted.
        val metrics = activity.resources.displayMetrics
        val manager = activity.getSystemService(ActivityManager::class.java)
        // If the ActivityManager is unavailable, MemoryInfo stays zeroed and totalMemoryMB reports
        // 0. For example, 2147483648 bytes divided by 1048576 gives 2048.
        val memory = ActivityManager.MemoryInfo().also { manager?.getMemoryInfo(it) }
        return JSONObject()
            .put("model", Build.MODEL ?: "")
            .put("manufacturer", Build.MANUFACTURER ?: "")
            .put("androidVersion", Build.VERSION.RELEASE ?: "")
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("store", "sideload")
            .put(
                "deviceId",
                Settings.Secure.getString(
                    activity.contentResolver,
                    Settings.Secure.ANDROID_ID,
                ) ?: "",
            )
            .put("screenWidth", metrics.widthPixels)
            .put("screenHeight", metrics.heightPixels)
            .put("totalMemoryMB", memory.totalMem / 1_048_576L)
            .put("lowRamDevice", manager?.isLowRamDevice ?: false)
            .toString()
    }

    /** Close the whole Android task. */
    @JavascriptInterface
    fun exit() {
        // Posted so the Activity is finished on the main thread.
        main.post { activity.finishAndRemoveTask() }
    }

    /** The cached path of a previously downloaded logo; a pure cache read. */
    @JavascriptInterface
    fun logoPath(url: String): String = logos.pathFor(url)

    /**
     * Queue one logo request. The caller's id is passed back with the path so
     * the web UI can match each result to its request.
     */
    @JavascriptInterface
    fun loadLogo(url: String, id: Long) {
        // Ids below 1 are ignored. The result is delivered through callJs, which checks released
        // and posts to the main thread.
        if (released || id < 1) return
        logos.request(url) { path ->
            val image = JSONObject().put("id", id).put("path", path)
            callJs("window.LumaPlatform&&LumaPlatform._image($image)")
        }
    }

    /** Validate a YouTube video id and open its trailer. */
    @JavascriptInterface
    fun openTrailer(key: String): Boolean {
        // matches requires the whole string to fit the pattern. false tells the page that no
        // trailer will open.
        if (released || !key.matches(TRAILER_ID)) return false
        main.post {
            // Never launch the trailer from a finishing Activity.
            if (released || activity.isFinishing) return@post
            // Pause the movie underneath while the trailer plays.
            val p = player
            // Based on playWhenReady rather than isPlaying, so an item that is buffering when the
            // trailer starts still resumes afterwards.
            val resume = p?.playWhenReady == true
            val watched = session
            p?.pause()
            keepScreenOn(false)
            showTrailer(key) {
                // Resume only if it was playing, the session is unchanged and
                // the player still has media.
                val current = player
                if (!released && resume && session == watched && current?.mediaItemCount != 0) current?.play()
            }
        }
        return true
    }

    /** Passes watch progress to Watch Next. */
    @JavascriptInterface
    fun watched(json: String) {
        // Forwards the page's JSON as received.
        watchNext.record(json)
    }

    @JavascriptInterface
    fun clearWatched() {
        watchNext.clear()
    }

    @JavascriptInterface
    fun open(url: String, userAgent: String, session: Long) {
        // All three fields change on the main thread before start, so every event from the new
        // item carries the new session.
        main.post {
            this.session = session
            openedUrl = url
            openedAgent = userAgent
            start()
        }
    }

    /**
     * Requires openedUrl and openedAgent to be set. The snapshot is cleared before the new item
     * loads, so the getters never report values left over from the previous item.
     */
    private fun start() {
        val p = ensurePlayer(openedAgent)
        ready = false
        currentTime = 0L
        duration = -1L
        videoHeight = 0
        trackRefs = emptyList()
        tracksJson = "[]"
        state = "loading"
        view.visibility = View.VISIBLE
        // Drop overrides and re-enable audio and text left over from the
        // previous item.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .clearOverrides()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .build()
        // Reset speed for every new item.
        p.setPlaybackSpeed(1f)
        // setMediaItem replaces whatever was loaded. prepare begins loading, and playWhenReady
        // starts playback as soon as enough is buffered.
        p.setMediaItem(MediaItem.fromUri(openedUrl))
        p.prepare()
        p.playWhenReady = true
    }

    @JavascriptInterface
    fun configure(json: String) {
        main.post {
            // Malformed JSON is ignored and the previous preferences stay in force.
            val next = try {
                JSONObject(json)
            } catch (_: JSONException) {
                return@post
            }
            // Compared before prefs is replaced, since only these two settings need a new player.
            val decoderChanged = next.optString("decoder") != prefs.optString("decoder")
            val bufferChanged = next.optString("buffer") != prefs.optString("buffer")
            prefs = next
            // With no player yet, the stored prefs simply take effect when ensurePlayer builds
            // one.
            val p = player ?: return@post
            if (!decoderChanged && !bufferChanged) {
                applyPreferences(p)
            } else {
                // Renderers and load control are fixed at build time: rebuild
                // the player and restore position, speed and pause.
                val hadMedia = p.currentMediaItem != null
                val playWhenReady = p.playWhenReady
                // A position is kept only for finite durations. A live stream (-1) restarts at its
                // default position. currentTime can be up to one tick behind the actual position.
                val position = if (duration > 0) currentTime else -1L
                val speed = p.playbackParameters.speed
                // Clearing player makes the ensurePlayer call inside start build a fresh instance
                // from the new prefs.
                p.release()
                player = null
                // With nothing loaded, the new player is built on the next open.
                if (!hadMedia) return@post
                // The session is left unchanged, so events from the rebuilt player still match the
                // page's current item.
                start()
                // Applied after start, which had set speed 1 and playWhenReady true, so the saved
                // values win.
                if (position > 0) player?.seekTo(position)
                player?.setPlaybackSpeed(speed)
                player?.playWhenReady = playWhenReady
            }
        }
    }

    @JavascriptInterface
    fun setSpeed(speed: Float) {
        main.post {
            // Out-of-range speeds are clamped, for example 3.0 to 2.0 and 0.25 to 0.5.
            player?.setPlaybackSpeed(speed.coerceIn(0.5f, 2f))
        }
    }

    @JavascriptInterface
    fun play() {
        // The screen flag and state are updated by onIsPlayingChanged once playback actually
        // starts.
        main.post { player?.play() }
    }

    @JavascriptInterface
    fun pause() {
        main.post {
            player?.pause()
            // Clears the flag at once instead of waiting for the listener.
            keepScreenOn(false)
        }
    }

    @JavascriptInterface
    fun stop() {
        // Keeps the player for reuse by the next open, but unloads media, hides the view and
        // resets the snapshot. No event is emitted.
        main.post {
            main.removeCallbacks(ticker)
            player?.stop()
            player?.clearMediaItems()
            view.visibility = View.GONE
            state = "idle"
            currentTime = 0L
            duration = -1L
            videoHeight = 0
            tracksJson = "[]"
            trackRefs = emptyList()
            keepScreenOn(false)
        }
    }

    @JavascriptInterface
    fun seekTo(ms: Long) {
        main.post {
            player?.seekTo(ms)
            // Updated at once so getCurrentTime returns the target before the next tick.
            currentTime = ms
        }
    }

    /**
     * These getters return the last snapshot without posting, so they answer synchronously on the
     * JavaScript thread.
     */
    @JavascriptInterface
    fun getCurrentTime(): Long = currentTime

    @JavascriptInterface
    fun getDuration(): Long = duration

    @JavascriptInterface
    fun getState(): String = state

    @JavascriptInterface
    fun getTracks(): String = tracksJson

    @JavascriptInterface
    fun isMuted(): Boolean = muted

    @JavascriptInterface
    fun setMuted(value: Boolean) {
        // Stored immediately so isMuted reflects it before the post runs. ensurePlayer also
        // applies it to a player built later.
        muted = value
        main.post { player?.volume = if (value) 0f else 1f }
    }

    @JavascriptInterface
    fun setDisplayRect(x: Int, y: Int, w: Int, h: Int) {
        main.post {
            // The web rect is given on a 1920×1080 canvas; scale it to the
            // size of the player's parent.
            val parent = view.parent as? View ?: return@post
            // Skip until the parent has been laid out.
            if (parent.width == 0 || parent.height == 0) return@post
            // For example, with a 1280×720 parent the scale is 0.667, so the web rect
            // 960,540,960,540 becomes a 640×360 view at margins 640,360.
            val sx = parent.width / 1920f
            val sy = parent.height / 1080f
            // Sizes are kept at least 1 because 0 would give an empty view, and negative values
            // would collide with MATCH_PARENT and WRAP_CONTENT.
            view.layoutParams = FrameLayout.LayoutParams(
                (w * sx).toInt().coerceAtLeast(1),
                (h * sy).toInt().coerceAtLeast(1),
            ).also {
                it.leftMargin = (x * sx).toInt()
                it.topMargin = (y * sy).toInt()
            }
        }
    }

    @JavascriptInterface
    fun setDisplayMode(mode: String) {
        main.post {
            // "stretch" ignores the aspect ratio, "fill" zooms and crops, and anything else fits
            // the video inside the view.
            view.resizeMode = when (mode) {
                "stretch" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                "fill" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        }
    }

    @JavascriptInterface
    fun selectTrack(type: String, index: Int) {
        main.post {
            val p = player ?: return@post
            // Any type other than "AUDIO" is treated as text.
            val trackType = if (type == "AUDIO") C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
            val params = p.trackSelectionParameters.buildUpon()
            if (index < 0) {
                // A negative index means off: disable the track type.
                params.setTrackTypeDisabled(trackType, true)
            } else {
                // The index is the flat position from getTracks; an index out of range is ignored.
                val ref = trackRefs.getOrNull(index) ?: return@post
                // Re-enable in the same mutation: an override assigned to a group
                // whose type is disabled is written but not played.
                params.setTrackTypeDisabled(trackType, false)
                    .setOverrideForType(TrackSelectionOverride(ref.first.mediaTrackGroup, ref.second))
            }
            p.trackSelectionParameters = params.build()
        }
    }

    /**
     * Flattens the audio and text tracks of all groups into one list, in group order. For example,
     * two audio tracks and one subtitle become indices 0, 1 and 2, and selectTrack("TEXT", 2)
     * resolves to refs[2].
     */
    private fun readTracks(tracks: Tracks) {
        val refs = ArrayList<Pair<Tracks.Group, Int>>()
        val out = JSONArray()
        for (group in tracks.groups) {
            val typeName = when (group.type) {
                C.TRACK_TYPE_AUDIO -> "AUDIO"
                C.TRACK_TYPE_TEXT -> "TEXT"
                else -> continue  // video is rendered, not switched
            }
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                out.put(JSONObject()
                    .put("type", typeName)
                    .put("index", refs.size)
                    .put("label", format.label ?: format.language.orEmpty())
                    .put("active", group.isTrackSelected(i)))
                refs.add(group to i)
            }
        }
        // Both are replaced together on the main thread, so a flat index read from tracksJson maps
        // to the same entry in trackRefs.
        trackRefs = refs
        tracksJson = out.toString()
    }

    companion object {
        // The refusal code as it appears in the text of a markup error page.
        private val REFUSAL_CODE = Regex("""\(when/VM\d{3}\)""")
        /**
         * Tags are replaced with spaces so the code is searched in the page text rather than
         * inside markup.
         */
        private val MARKUP = Regex("""<[^>]*>""")
        // YouTube video ids: exactly 11 characters of the URL-safe alphabet.
        private val TRAILER_ID = Regex("""[A-Za-z0-9_-]{11}""")
    }

    /**
     * Fetches a bounded prefix of the response and returns the refusal code
     * found in a markup body, or null. Performs network I/O, so it must run off
     * the main thread.
     */
    private fun refusalCode(url: String, agent: String): String? = try {
        // Short 4 s timeouts bound the diagnosis. Any exception, including a bad URL, ends in the
        // outer catch and returns null.
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = 4_000
        con.readTimeout = 4_000
        con.setRequestProperty("User-Agent", agent.ifBlank { "LumaTV/Android" })
        try {
            // Read at most an 8 KiB prefix: refusal pages are short markup,
            // while media is binary and not worth downloading here.
            val buffer = ByteArray(8192)
            var total = 0
            // Responses of 400 or above are read from errorStream, which may be null. In that case
            // total stays 0 and the result is null.
            val stream = if (con.responseCode >= 400) con.errorStream else con.inputStream
            stream?.use {
                // A single read may return fewer bytes, so reading loops until the buffer is full
                // or the stream ends.
                while (total < buffer.size) {
                    val n = it.read(buffer, total, buffer.size - total)
                    if (n < 0) break
                    total += n
                }
            }
            // ISO-8859-1 maps every byte to one character, so decoding never fails on binary data.
            // Only bodies starting with "<" after whitespace are searched.
            String(buffer, 0, total, Charsets.ISO_8859_1)
                .takeIf { it.trimStart().startsWith("<") }
                ?.let { REFUSAL_CODE.find(MARKUP.replace(it, " "))?.value }
        } finally {
            con.disconnect()
        }
    } catch (_: Exception) {
        null
    }

    /** Downloads an APK and opens the installer if it is a newer build of this app. */
    @JavascriptInterface
    fun installUpdate(url: String) = Thread {
        // Runs on a new thread, so the JavaScript call returns at once and results arrive as
        // update events.
        try {
            // Before N the installer receives a plain file URI (see openInstaller), so the
            // external cache is used there when it exists.
            val directory = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) activity.cacheDir
            else activity.externalCacheDir ?: activity.cacheDir
            val updates = File(directory, "updates").apply { mkdirs() }
            // A fixed name, so each download overwrites the previous one.
            val apk = File(updates, "update.apk")
            download(url, apk)

            val packageManager = activity.packageManager
            // Returns null for a file that is not a readable APK. Installation goes ahead only for
            // this same package with a strictly higher version; anything else is deleted and
            // reported as failed.
            val candidate = packageManager.getPackageArchiveInfo(apk.path, 0)
            if (candidate != null && candidate.packageName == activity.packageName &&
                versionOf(candidate) > versionOf(packageManager.getPackageInfo(activity.packageName, 0))
            ) {
                // Posted so the installer Activity is started from the main thread.
                main.post { openInstaller(apk) }
                return@Thread
            }
            apk.delete()
            updateEvent("failed", 0)
        } catch (_: Exception) {
            updateEvent("failed", 0)
        }
    }.start()

    private fun download(url: String, destination: File) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        try {
            // Any non-2xx status throws; installUpdate catches it and reports "failed".
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            // contentLength is -1 when unknown. Percent then stays 0, so only a single 0% event is
            // sent.
            val total = connection.contentLength.toLong()
            var downloaded = 0L
            // Starts at -5 so the first chunk is reported even at 0%. With 1000000 bytes total, a
            // chunk reaching 60000 reports 6, and the next report needs at least 11.
            var reported = -5
            connection.inputStream.use { input -> destination.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    downloaded += read
                    val percent = if (total > 0) (downloaded * 100 / total).toInt() else 0
                    // Report progress in steps of at least 5%.
                    if (percent >= reported + 5) {
                        reported = percent
                        updateEvent("downloading", percent)
                    }
                }
            } }
        } finally {
            connection.disconnect()
        }
    }

    private fun openInstaller(apk: File) {
        try {
            // Android 8+ needs the per-app unknown-sources permission; send the
            // user to grant it first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !activity.packageManager.canRequestPackageInstalls()) {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )
                // Returns without launching the installer; the downloaded file stays in place.
                updateEvent("permission", 0)
                return
            }
            // getUriForFile throws when no FileProvider with this authority covers the file, and
            // the catch turns that into "failed".
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.updates",
                    apk,
                )
            else Uri.fromFile(apk)
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
            // Reported once the installer has been launched, not when installation completes.
            updateEvent("installing", 100)
        } catch (_: Exception) {
            updateEvent("failed", 0)
        }
    }

    /**
     * On P and later the long version code is used, because the int versionCode is deprecated
     * there.
     */
    private fun versionOf(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()

    private fun updateEvent(state: String, percent: Int) {
        // May be called from the download thread; callJs hands the script to the main thread.
        val event = JSONObject().put("state", state).put("percent", percent)
        callJs("window.LumaPlatform&&LumaPlatform._update($event)")
    }

    /** Stops playback and drops pending callbacks; the bridge is unusable afterwards. */
    fun release() {
        // The flag is set first so that runnables already running and later callJs calls stop.
        // removeCallbacksAndMessages(null) then drops every pending post, including the ticker.
        released = true
        main.removeCallbacksAndMessages(null)
        watchNext.close()
        player?.release()
        player = null
        view.player = null
    }
}
