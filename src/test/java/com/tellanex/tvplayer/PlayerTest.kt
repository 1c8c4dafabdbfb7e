/*
 * Drives playback the way the page does, through LumaBridge for the main player and
 * MultiviewBridge for tiles, with silent WAV media served locally. Calls return quickly and their
 * effects arrive later, so each check waits for an event at LumaPlayer._native or
 * LumaMultiview._native, or for a player state to change. Events carry a session number, and
 * player() filters on it so that events from another open are not counted.
 */
package com.tellanex.tvplayer

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The player jobs of LumaBridge and MultiviewBridge, called as the page calls them. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val server = Server()
    /**
     * Each test gets a new Host, because JUnit creates the class again for every test.
     */
    private val host = Host()
    private val bridge = host.bridge
    /**
     * Read anew each time, since a rebuild puts a different ExoPlayer into the surface.
     */
    private val exo get() = host.surface.player as ExoPlayer

    @After fun close() = server.close()

    /** Serves 30 s of WAV and opens it as the page does; returns its address. */
    private fun open(session: Long = 1): String {
        server.serve("/$session.wav", "audio/wav", wav(30))
        // The second argument of open is left empty in every test here.
        return server.url("/$session.wav").also { bridge.open(it, "", session) }
    }

    private fun play(session: Long = 1) = open(session).also {
        host.waitFor("playing") { host.player("playing", session).isNotEmpty() }
    }

    @Test fun playbackSendsSessionEventsAndStopResets() {
        open(7)
        // Running the main looper lets open put a player into the surface before repeatMode is set
        // on it.
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric's AudioTrack plays what it is given at once: loop the item so that a pause lands.
        exo.repeatMode = Player.REPEAT_MODE_ONE
        host.waitFor("playing") { host.player("playing", 7).isNotEmpty() }
        assertEquals(View.VISIBLE, host.surface.visibility)
        assertEquals("playing", bridge.getState())
        bridge.setMuted(true)
        host.waitFor("muted") { exo.volume == 0f }
        bridge.pause()
        host.waitFor("paused") { host.player("paused", 7).isNotEmpty() }
        assertEquals("paused", bridge.getState())
        exo.repeatMode = Player.REPEAT_MODE_OFF
        // With looping off, a seek to 29 s leaves one second of the 30 s file, so play then
        // reaches the end.
        bridge.seekTo(29_000)
        // A seek while paused buffers, then reports the pause again.
        host.waitFor("paused after seek") { host.player("paused", 7).size == 2 }
        assertEquals("paused", bridge.getState())
        bridge.play()
        host.waitFor("ended") { host.player("ended", 7).isNotEmpty() }
        for (type in listOf("buffering", "ready", "time")) assertTrue(type, host.player(type, 7).isNotEmpty())
        // 30 s of WAV gives a duration of 30000 ms.
        assertEquals(30_000L, host.player("ended", 7).single().getLong("duration"))
        assertEquals(30_000L, bridge.getDuration())
        assertTrue(bridge.getCurrentTime() >= 29_000)

        bridge.stop()
        // After stop the state is idle, the surface is hidden, the duration is -1 and the position
        // is 0.
        host.waitFor("stopped") { bridge.getState() == "idle" }
        assertEquals(View.GONE, host.surface.visibility)
        assertEquals(-1L, bridge.getDuration())
        assertEquals(0L, bridge.getCurrentTime())
    }

    @Test fun errorsCarryThePortalsRefusalCodeOrThePlayersErrorName() {
        server.serve("/refused", "text/html", "<html><body><p>Denied <b>(when/VM403)</b></p></body></html>".toByteArray())
        server.serve("/missing", "text/plain", "gone".toByteArray(), status = 404)
        bridge.open(server.url("/refused"), "", 1)
        host.waitFor("refusal") { host.player("error", 1).isNotEmpty() }
        // For a portal page served in place of media, the message is the text in parentheses,
        // (when/VM403), without the HTML around it.
        assertEquals("(when/VM403)", host.player("error", 1).single().getString("message"))
        bridge.open(server.url("/missing"), "", 2)
        host.waitFor("404") { host.player("error", 2).isNotEmpty() }
        // Other failures report the name of the player's error code, here for the 404.
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", host.player("error", 2).single().getString("message"))
        assertEquals("error", bridge.getState())
    }

    @Test fun audioTrackIsListedAndSwitchedOffAndOn() {
        play()
        fun audio() = JSONArray(bridge.getTracks()).getJSONObject(0)
        host.waitFor("tracks") { bridge.getTracks() != "[]" }
        assertEquals("AUDIO", audio().getString("type"))
        assertEquals(0, audio().getInt("index"))
        assertEquals("", audio().getString("label"))
        assertTrue(audio().getBoolean("active"))
        // Index -1 switches the audio type off in the track selection parameters, and index 0
        // turns it back on.
        bridge.selectTrack("AUDIO", -1)
        host.waitFor("audio off") { !audio().getBoolean("active") }
        assertTrue(C.TRACK_TYPE_AUDIO in exo.trackSelectionParameters.disabledTrackTypes)
        bridge.selectTrack("AUDIO", 0)
        host.waitFor("audio on") { audio().getBoolean("active") }
    }

    @Test fun preferencesReachThePlayerAndDecoderOrBufferRebuildIt() {
        val url = play()
        bridge.configure("""{"maxQuality":720,"audioLanguage":"de","subtitleLanguage":"fr","audioChannels":"stereo","frameRate":"off"}""")
        // A maxQuality of 720 sets a height of 720 and the matching 16:9 width of 1280. Stereo
        // gives 2 channels, and frameRate off gives the OFF strategy.
        host.waitFor("preferences") { exo.trackSelectionParameters.maxVideoHeight == 720 }
        val params = exo.trackSelectionParameters
        assertEquals(1280, params.maxVideoWidth)
        assertEquals(listOf("de"), params.preferredAudioLanguages)
        assertEquals(listOf("fr"), params.preferredTextLanguages)
        assertEquals(2, params.maxAudioChannelCount)
        assertEquals(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF, exo.videoChangeFrameRateStrategy)

        val before = exo
        bridge.configure("not json")
        // done() is checked before any step, so this wait returns at once. The assertions then
        // cover only the configure call itself, which leaves the player and its settings
        // unchanged.
        host.waitFor("ignored") { true }
        assertSame(before, exo)
        assertEquals(720, exo.trackSelectionParameters.maxVideoHeight)

        val played = host.player("playing").size
        bridge.configure("""{"buffer":"low"}""")
        // A buffer change builds a new player that reopens the same URL. The earlier track
        // preferences are not carried over, so maxVideoHeight is back to Int.MAX_VALUE.
        host.waitFor("rebuilt") { host.surface.player !== before }
        assertEquals(url, exo.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(Int.MAX_VALUE, exo.trackSelectionParameters.maxVideoHeight)
        host.waitFor("playing again") { host.player("playing").size > played }
    }

    @Test fun displayRectIsScaledAndModesMap() {
        // Positions are given on a 1920×1080 grid and scaled to the root's size. With a root 1920
        // wide, x 960 and width 480 stay 960 and 480.
        bridge.setDisplayRect(960, 540, 480, 270)
        host.waitFor("rect") { host.surface.layoutParams.width != FrameLayout.LayoutParams.MATCH_PARENT }
        val lp = host.surface.layoutParams as FrameLayout.LayoutParams
        assertEquals((480 * host.root.width / 1920f).toInt(), lp.width)
        assertEquals((270 * host.root.height / 1080f).toInt(), lp.height)
        assertEquals((960 * host.root.width / 1920f).toInt(), lp.leftMargin)
        assertEquals((540 * host.root.height / 1080f).toInt(), lp.topMargin)
        for ((mode, resize) in listOf("stretch" to AspectRatioFrameLayout.RESIZE_MODE_FILL,
            "fill" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM, "fit" to AspectRatioFrameLayout.RESIZE_MODE_FIT)) {
            bridge.setDisplayMode(mode)
            host.waitFor(mode) { host.surface.resizeMode == resize }
        }
    }

    @Test fun trailerPausesPlaybackAndClosingResumes() {
        play()
        // Only an id shaped like abcDEF_-123 opens a trailer; text with spaces is refused at once
        // with false.
        assertFalse(bridge.openTrailer("not an id"))
        assertTrue(bridge.openTrailer("abcDEF_-123"))
        host.waitFor("trailer") { ShadowDialog.getLatestDialog() is TrailerDialog }
        val dialog = ShadowDialog.getLatestDialog() as TrailerDialog
        assertTrue(dialog.isShowing)
        // While the dialog is open the main player is paused, and dismissing it resumes playback.
        assertFalse(exo.playWhenReady)
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, dialog.window!!.attributes.width)
        val page = dialog.findViewById<View>(android.R.id.content).let { (it as FrameLayout).getChildAt(0) as WebView }
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("/embed/abcDEF_-123?"))
        dialog.dismiss()
        host.waitFor("resumed") { exo.playWhenReady }
    }

    @Test fun multiviewTileOpensBelowThePageScalesAndStops() {
        server.serve("/tile.wav", "audio/wav", wav(30))
        host.multiview.open(4, server.url("/tile.wav"), "", 1)
        // Slot 4 and an ftp URL add no tile. Of the three opens, only slot 0 over http leaves a
        // view, which makes three children in the frame.
        host.multiview.open(1, "ftp://127.0.0.1/tile.wav", "", 2)
        host.multiview.open(0, server.url("/tile.wav"), "", 3)
        host.waitFor("tile playing") { host.events("LumaMultiview._native").any { it.getString("type") == "playing" } }
        assertEquals(3, host.root.childCount)
        // The tile goes directly below the WebView, so the page stays on top.
        val tile = host.root.getChildAt(host.root.indexOfChild(host.web) - 1) as PlayerView
        assertNotSame(host.surface, tile)
        val event = host.events("LumaMultiview._native").last()
        assertEquals(0, event.getInt("slot"))
        assertEquals(3L, event.getLong("session"))

        val tilePlayer = tile.player!!
        // Tiles start silent; mute(0, false) brings the volume to 1.
        assertEquals(0f, tilePlayer.volume)
        host.multiview.mute(0, false)
        host.multiview.pause(0)
        host.waitFor("tile paused") { !tilePlayer.playWhenReady }
        assertEquals(1f, tilePlayer.volume)
        host.multiview.resume(0)
        host.waitFor("tile resumed") { tilePlayer.playWhenReady }

        // The arguments are slot, x, y, width and height, on the same 1920×1080 grid.
        host.multiview.rect(0, 0, 540, 960, 540)
        host.waitFor("tile rect") { tile.layoutParams.width > 1 }
        assertEquals((960 * host.root.width / 1920f).toInt(), tile.layoutParams.width)
        assertEquals((540 * host.root.height / 1080f).toInt(), (tile.layoutParams as FrameLayout.LayoutParams).topMargin)
        host.multiview.stop(0)
        host.waitFor("tile removed") { host.root.childCount == 2 }
    }

    @Test fun destroyReleasesPlayersAndTilesAndSilencesThePage() {
        play()
        host.multiview.open(0, server.url("/1.wav"), "", 1)
        host.waitFor("tile") { host.root.childCount == 3 }
        // The slow route keeps the update download running while the activity is destroyed.
        server.route("/slow") { Thread.sleep(300); it.sendResponseHeaders(404, -1) }
        bridge.installUpdate(server.url("/slow"))
        host.controller.pause().stop().destroy()
        assertNull(host.surface.player)
        assertEquals(2, host.root.childCount)
        val sent = host.scripts.size
        // Nothing reaches the page after destroy, not even the result of that download.
        host.idle()
        assertEquals(sent, host.scripts.size)
    }
}
