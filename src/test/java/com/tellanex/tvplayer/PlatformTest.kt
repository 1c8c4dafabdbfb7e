/*
 * Tests the non-player services that MainActivity and LumaBridge give the page: relaunch on a new
 * link, remote keys, native fetching of portal requests, device info and exit, the logo cache,
 * Watch Next rows and app updates. Each test drives the real activity through Host and serves its
 * own HTTP answers from Server, then checks the scripts sent back to the page. Where something
 * must not happen, idle lets the clock run before the check; where something must, waitFor polls
 * until it does.
 */
package com.tellanex.tvplayer

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.KeyEvent
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The platform jobs of MainActivity and LumaBridge, called as the page and the TV call them. */
@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, stopped in
     * close.
     */
    private val server = Server()

    @After fun close() = server.close()

    private fun link(query: String, host: String = "channel") = Intent(Intent.ACTION_VIEW, Uri.parse("lumatv://$host?$query"))

    @Test fun linkWhileRunningRelaunchesThePage() {
        val host = Host()
        host.controller.newIntent(link("playlist=p2&id=7"))
        // A link that arrives while the activity runs reaches the page as a single relaunch call,
        // and the link then waits in takeLink.
        host.waitFor("relaunch") { host.scripts.isNotEmpty() }
        assertEquals(listOf("window.LumaPlatform&&LumaPlatform._relaunch()"), host.scripts)
        assertEquals("""{"playlist":"p2","id":"7"}""", host.bridge.takeLink())
        // An empty id and a host other than channel are both ignored: there is no second script
        // and no stored link.
        host.controller.newIntent(link("playlist=p2&id="))
        host.controller.newIntent(link("playlist=p2&id=7", host = "movie"))
        host.idle()
        assertEquals(1, host.scripts.size)
        assertEquals("", host.bridge.takeLink())
    }

    @Test fun remoteKeysAreSentOncePerPressAndConsumed() {
        val host = Host()
        val keys = mapOf(KeyEvent.KEYCODE_BACK to "Back", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "MediaPlayPause",
            KeyEvent.KEYCODE_MEDIA_STOP to "MediaStop", KeyEvent.KEYCODE_CHANNEL_UP to "ChannelUp",
            KeyEvent.KEYCODE_CHANNEL_DOWN to "ChannelDown", KeyEvent.KEYCODE_BOOKMARK to "Favorite")
        for ((code, name) in keys) {
            val down = KeyEvent(KeyEvent.ACTION_DOWN, code)
            assertTrue(host.activity.dispatchKeyEvent(down))
            // Down, a repeat (repeat count 1) and up are all consumed, yet the page gets only one
            // _nativeKey call per press. The list is cleared before the next key.
            assertTrue(host.activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.eventTime, 1)))
            assertTrue(host.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)))
            host.waitFor(name) { host.scripts.isNotEmpty() }
            assertEquals(listOf("window.LumaPlatform&&LumaPlatform._nativeKey('$name')"), host.scripts)
            host.scripts.clear()
        }
        // An unmapped key sends nothing, and idle gives the clock time to show that.
        host.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        host.idle()
        assertTrue(host.scripts.isEmpty())
    }

    @Test fun portalRequestsAreFetchedNatively() {
        val host = Host()
        var seen: Map<String, Any?> = emptyMap()
        server.route("/portal") {
            seen = mapOf("method" to it.requestMethod, "agent" to it.requestHeaders.getFirst("User-Agent"),
                "cookie" to it.requestHeaders.getFirst("Cookie"), "body" to it.requestBody.reader().readText(),
                "luma" to it.requestHeaders.keys.filter { k -> k.startsWith("X-Luma", ignoreCase = true) })
            val body = "{\"js\":true}".toByteArray()
            it.responseHeaders.add("Content-Type", "application/json; charset=ISO-8859-1")
            it.sendResponseHeaders(201, body.size.toLong())
            it.responseBody.write(body)
        }
        // A length of -1 in sendResponseHeaders means no body.
        server.route("/moved") { it.responseHeaders.add("Location", "/portal"); it.sendResponseHeaders(302, -1) }
        // The X-Luma headers carry what the native request uses: the User-Agent, the Cookie and a
        // body, which turns the GET into a POST. None of them is passed on as an X-Luma header.
        val headers = mapOf("X-Luma-User-Agent" to "Box/2", "X-Luma-Cookie" to "mac=00:1A", "X-Luma-Body" to "a=1", "Accept" to "*/*")

        val answer = host.intercept(server.url("/portal"), headers)!!
        assertEquals(mapOf("method" to "POST", "agent" to "Box/2", "cookie" to "mac=00:1A", "body" to "a=1", "luma" to emptyList<String>()), seen)
        assertEquals(201, answer.statusCode)
        // The Content-Type is split: application/json becomes the mime type and the charset
        // ISO-8859-1 the encoding. An Access-Control-Allow-Origin of * is added.
        assertEquals("application/json", answer.mimeType)
        assertEquals("ISO-8859-1", answer.encoding)
        assertEquals("*", answer.responseHeaders["Access-Control-Allow-Origin"])
        assertEquals("{\"js\":true}", answer.data.reader().readText())
        // A 302 answer gives null rather than a response, and so does a request that carries no
        // X-Luma header.
        assertNull(host.intercept(server.url("/moved"), headers))
        assertNull(host.intercept(server.url("/portal"), mapOf("Accept" to "*/*")))
    }

    @Test fun deviceInfoAndExit() {
        val host = Host()
        val info = JSONObject(host.bridge.deviceInfo())
        assertEquals(Build.MODEL, info.getString("model"))
        assertEquals("1.0.24", info.getString("appVersion"))
        assertEquals("sideload", info.getString("store"))
        assertEquals(host.activity.resources.displayMetrics.widthPixels, info.getInt("screenWidth"))
        assertEquals(host.activity.resources.displayMetrics.heightPixels, info.getInt("screenHeight"))
        // exit does not finish the activity at once, hence the wait.
        host.bridge.exit()
        host.waitFor("finish") { host.activity.isFinishing }
    }

    @Test fun logosAreCachedShrunkAndTrimmed() {
        val logos = File(RuntimeEnvironment.getApplication().filesDir, "logos").apply { mkdirs() }
        // By the end, a .part file two minutes old is gone while a freshly written one is kept.
        val orphan = File(logos, "0a.part").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 120_000) }
        val young = File(logos, "0b.part").apply { writeText("x") }
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(1024, 600, BufferedImage.TYPE_INT_RGB), "png", it) }
        server.serve("/logo.png", "image/png", png.toByteArray())
        server.serve("/page", "text/html", "<html></html>".toByteArray())
        server.route("/go") { it.responseHeaders.add("Location", "logo.png"); it.sendResponseHeaders(302, -1) }
        val host = Host()
        host.bridge.loadLogo(server.url("/logo.png"), 1)
        // Five calls give four events. A non-image type and a file: URL each get an empty path,
        // and the id-0 call adds no id to the set. The relative Location logo.png from /go
        // resolves to the cached file.
        host.bridge.loadLogo(server.url("/page"), 2)
        host.bridge.loadLogo("file:///etc/hosts", 3)
        host.bridge.loadLogo(server.url("/logo.png"), 0)
        host.bridge.loadLogo(server.url("/go"), 4)
        host.waitFor("logos") { host.events("LumaPlatform._image").size == 4 }
        val paths = host.events("LumaPlatform._image").associate { it.getLong("id") to it.getString("path") }
        assertEquals(setOf(1L, 2L, 3L, 4L), paths.keys)
        assertTrue(paths[4]!!.startsWith("file:"))
        assertEquals("", paths[2])
        assertEquals("", paths[3])
        assertEquals(paths[1], host.bridge.logoPath(server.url("/logo.png")))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(Uri.parse(paths[1]).path, bounds)
        // The 1024×600 image is halved to 512×300, so its shape is kept.
        assertEquals(512, bounds.outWidth)
        assertEquals(300, bounds.outHeight)
        assertFalse(orphan.exists())
        assertTrue(young.exists())
    }

    @Test fun watchNextKeepsTheFiveMostRecentChannels() {
        // The provider is registered under android.media.tv before the activity starts, so the
        // bridge's Watch Next writes land in its in-memory rows.
        val provider = Robolectric.setupContentProvider(WatchNextProvider::class.java, "android.media.tv")
        val host = Host()
        // Reads under the provider's lock, the same monitor its @Synchronized methods use, because
        // rows may change while the test reads them.
        fun keys() = synchronized(provider) { provider.rows.values.map { it.getAsString("internal_provider_id") } }
        fun watch(id: Int) {
            host.bridge.watched("""{"playlistId":"p","id":"$id","name":"Channel $id","logo":"http://l/$id.png"}""")
            // Waits until this channel is the newest row and the count is at most five again, that
            // is, until the oldest row has been trimmed.
            host.waitFor("channel $id") { keys().lastOrNull() == "p:$id" && keys().size <= 5 }
            Thread.sleep(5)
        }
        (1..7).forEach(::watch)
        // After seven channels only the last five remain: 1 and 2 were deleted as the oldest.
        assertEquals((3..7).map { "p:$it" }, keys())
        val row = synchronized(provider) { provider.rows.values.first() }
        assertEquals("Channel 3", row.getAsString("title"))
        assertEquals("http://l/3.png", row.getAsString("poster_art_uri"))
        val intent = Intent.parseUri(row.getAsString("intent_uri"), Intent.URI_INTENT_SCHEME)
        assertEquals("lumatv://channel?playlist=p&id=3", intent.dataString)
        assertEquals("com.tellanex.tvplayer", intent.`package`)

        // A channel with no id adds no row. Watching 3 again moves it to the end, as a new insert
        // after the others.
        host.bridge.watched("""{"playlistId":"p","name":"No id"}""")
        watch(3)
        assertEquals(listOf(4, 5, 6, 7, 3).map { "p:$it" }, keys())
        host.bridge.clearWatched()
        host.waitFor("cleared") { keys().isEmpty() }
    }

    /** An APK of this package at [versionCode], made by Debian's aapt. */
    private fun apk(versionCode: Int): ByteArray {
        val dir = kotlin.io.path.createTempDirectory().toFile()
        File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="com.tellanex.tvplayer" android:versionCode="$versionCode" android:versionName="9"/>""")
        val process = ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/u.apk").inheritIO().start()
        assertEquals(0, process.waitFor())
        return File(dir, "u.apk").readBytes()
    }

    private fun update(host: Host, path: String): List<String> {
        // Clearing first means the returned states come from this call alone, in the order they
        // were sent. The wait ends at the first state other than downloading.
        host.scripts.clear()
        host.bridge.installUpdate(server.url(path))
        host.waitFor("update $path") { host.events("LumaPlatform._update").any { it.getString("state") != "downloading" } }
        return host.events("LumaPlatform._update").map { it.getString("state") }
    }

    @Test fun updatesAreDownloadedCheckedAndHandedToTheInstaller() {
        server.serve("/new.apk", "application/vnd.android.package-archive", apk(10025))
        server.serve("/same.apk", "application/vnd.android.package-archive", apk(10024))
        val host = Host()
        val started = shadowOf(host.activity)

        // Without install permission the download runs to 100 percent, then the state becomes
        // permission and the unknown-sources settings screen opens.
        val states = update(host, "/new.apk")
        assertEquals("permission", states.last())
        assertTrue(states.first() == "downloading" && states.size > 1)
        assertEquals(100, host.events("LumaPlatform._update").dropLast(1).last().getInt("percent"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.nextStartedActivity.action)

        shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(true)
        // With the permission, the same APK ends in installing and is handed to the installer as a
        // content URI of the updates authority, with the APK mime type.
        assertEquals("installing", update(host, "/new.apk").last())
        val installer = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.tellanex.tvplayer.updates/updates/update.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)

        // A package at version code 10024 fails after download while 10025 is accepted, and a 404
        // fails with no downloading state. Neither failure starts an activity.
        assertEquals("failed", update(host, "/same.apk").last())
        assertEquals(listOf("failed"), update(host, "/missing.apk"))
        assertNull(started.nextStartedActivity)
    }
}
