package com.tellanex.tvplayer

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.PlayerView
import org.json.JSONObject

// Native players behind the page's LumaMultiview grid: up to four ExoPlayers, each shown in a
// PlayerView placed beneath the WebView in the same FrameLayout. The page opens, positions
// (rect), mutes, pauses, resumes and stops them; player events go back to the page through
// LumaMultiview._native.
//
// The JavascriptInterface methods do not run on the UI thread, so they only validate their
// input and post the work to `main`. Each open() carries a session number, and listener
// events from a player whose session no longer owns its slot are ignored.
class MultiviewBridge(
  private val activity: Activity,
  private val web: WebView,
  // The FrameLayout holding `web`; players are added as children beneath it.
  private val root: FrameLayout,
) {
  /**
   * All slot state (slots, muted, views) is read and changed only inside tasks posted here, so it
   * stays on the main thread.
   */
  private val main = Handler(Looper.getMainLooper())

  // Report a slot event to the page.
  private fun emit(index: Int, session: Long, type: String) {
    val detail = JSONObject().put("slot", index).put("session", session).put("type", type)
    web.evaluateJavascript("window.LumaMultiview&&LumaMultiview._native($detail)", null)
  }

  // One slot = one player. `session` identifies the open() call that created it.
  private data class Slot(val player: ExoPlayer, val view: PlayerView, val session: Long)
  /**
   * Slot indexes are 0..3, which is why every entry point rejects any other index before posting.
   */
  private val slots = arrayOfNulls<Slot>(4)

  // Mute state per slot, applied to each player as it opens; slots start muted.
  private val muted = BooleanArray(4) { true }

  // Keep the screen on while any slot wants to play.
  private fun screen() {
    val playing = slots.any { it?.player?.playWhenReady == true }
    if (playing) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  @JavascriptInterface
  fun open(index: Int, url: String, agent: String, session: Long) {
    // Bad input is dropped silently: an index outside 0..3 or a URL that is not http(s) gets no
    // event back.
    if (index !in 0..3 || !(url.startsWith("https://") || url.startsWith("http://"))) return
    main.post {
      // The old player in this slot is released first. Its listener then sees a different session,
      // or an empty slot, and stays quiet.
      teardown(index)
      try {
        val http = DefaultHttpDataSource.Factory()
          .setUserAgent(agent.ifBlank { "LumaTV/Android" })
          .setAllowCrossProtocolRedirects(true)
          .setConnectTimeoutMs(15000)
          .setReadTimeoutMs(15000)
        // Transport streams: allow non-IDR keyframes and detect access units.
        val extractors = DefaultExtractorsFactory().setTsExtractorFlags(
          DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)
        val p = ExoPlayer.Builder(activity)
          .setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(5000, 15000, 1000, 2000).build())
          .setMediaSourceFactory(DefaultMediaSourceFactory(http, extractors))
          .build()
        // Cap each tile at 720p.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setMaxVideoSize(1280, 720).build()
        p.volume = if (muted[index]) 0f else 1f

        val view = PlayerView(activity)
        view.useController = false
        // Leave focus and keys to the WebView.
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        // The slot is set before the listener is added, so this player's first events already pass
        // the session check.
        slots[index] = Slot(p, view, session)
        // Inserting at the WebView's index puts the tile just below it in drawing order. The size
        // is 1x1 until rect() places it.
        root.addView(view, root.indexOfChild(web), FrameLayout.LayoutParams(1, 1))
        view.player = p

        p.addListener(object : Player.Listener {
          override fun onPlaybackStateChanged(state: Int) {
            // Ignore events from a player whose session no longer owns the slot.
            if (slots[index]?.session != session) return
            if (state == Player.STATE_BUFFERING) emit(index, session, "loading")
            // An ended stream is reported to the page as "error", the same as a playback failure.
            if (state == Player.STATE_ENDED) emit(index, session, "error")
          }
          // Only the switch to playing is reported; pausing or stalling sends nothing from here.
          override fun onIsPlayingChanged(isPlaying: Boolean) { if (slots[index]?.session == session && isPlaying) emit(index, session, "playing") }
          override fun onPlayerError(e: PlaybackException) {
            if (slots[index]?.session != session) return
            emit(index, session, "error")
          }
        })
        p.setMediaItem(MediaItem.fromUri(url))
        p.prepare()
        p.playWhenReady = true
        screen()
      } catch (e: Exception) {
        // The slot may already hold this player if the failure came after it was stored, so it is
        // cleared again.
        teardown(index)
        // Tell the page the slot failed.
        emit(index, session, "error")
        screen()
      }
    }
  }

  @JavascriptInterface
  fun rect(index: Int, x: Int, y: Int, w: Int, h: Int) {
    if (index !in 0..3) return
    main.post {
      val s = slots[index] ?: return@post
      // The page's coordinates are on a 1920x1080 canvas; scale them to the layout's size.
      val sx = root.width / 1920f
      val sy = root.height / 1080f
      // Width and height never drop below 1 px, even when w or h is 0.
      val lp = FrameLayout.LayoutParams((w * sx).toInt().coerceAtLeast(1), (h * sy).toInt().coerceAtLeast(1))
      lp.leftMargin = (x * sx).toInt()
      lp.topMargin = (y * sy).toInt()
      s.view.layoutParams = lp
    }
  }

  @JavascriptInterface
  fun mute(index: Int, value: Boolean) {
    if (index !in 0..3) return
    main.post {
      // The value is kept even with no player in the slot, so a later open() starts with it.
      muted[index] = value
      slots[index]?.let { it.player.volume = if (value) 0f else 1f }
    }
  }

  @JavascriptInterface
  fun pause(index: Int) { if (index in 0..3) main.post { slots[index]?.player?.pause(); screen() } }

  @JavascriptInterface
  fun resume(index: Int) { if (index in 0..3) main.post { slots[index]?.player?.play(); screen() } }

  // Unconditional: stop means this slot is finished, whatever session is running in it.
  @JavascriptInterface
  fun stop(index: Int) { if (index in 0..3) main.post { teardown(index); screen() } }

  // Release the slot's player and remove its view.
  private fun teardown(index: Int) {
    val s = slots[index] ?: return
    slots[index] = null
    // The view is detached before the player is released, so it never holds a released player.
    s.view.player = null
    s.player.release()
    root.removeView(s.view)
  }

  // Drops pending work and frees every slot.
  fun release() {
    // Queued open/rect/mute tasks are discarded so none can recreate a slot after release.
    main.removeCallbacksAndMessages(null)
    for (i in 0..3) teardown(i)
    screen()
  }
}
