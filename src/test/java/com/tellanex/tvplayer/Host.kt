/*
 * Gives the Robolectric tests a running MainActivity and lets them play the part of its web page.
 * Host builds the activity and finds the player view and the WebView by their position. It takes
 * both JavaScript bridges by their registered names and reads back every script the activity
 * evaluated, which PageShadow records. Tests call bridge methods or intercept, then step the main
 * looper with waitFor or idle, and parse the recorded scripts with events and player. Server
 * answers HTTP on a loopback port with handlers each test registers, and wav makes media for it to
 * serve.
 */
package com.tellanex.tvplayer

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Keeps every script sent to the page, in order (ShadowWebView keeps only the last). */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    /**
     * Every evaluateJavascript call on the WebView adds to this list. Host reads it through
     * Shadow.extract, and tests clear it to start a fresh count.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Passing the call on keeps ShadowWebView's own last-script record and its callback
        // handling.
        super.evaluateJavascript(script, callback)
    }
}

/** MainActivity launched as the app starts; the test plays the page's part. */
class Host(intent: Intent? = null) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity = controller.get()
    /**
     * The views are looked up once, by child position, before any multiview tile is inserted into
     * the frame: the player view comes first and the WebView second.
     */
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    val surface = root.getChildAt(0) as PlayerView
    val web = root.getChildAt(1) as WebView
    val bridge = shadowOf(web).getJavascriptInterface("LumaAndroid") as LumaBridge
    val multiview = shadowOf(web).getJavascriptInterface("LumaMultiAndroid") as MultiviewBridge
    val scripts get() = Shadow.extract<PageShadow>(web).scripts

    /** Asks MainActivity's WebViewClient for the main-frame request to [url], as the WebView does. */
    fun intercept(url: String, headers: Map<String, String> = emptyMap()) =
        shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = headers
        })

    /** The JSON arguments of the calls to [receiver], e.g. "LumaPlayer._native". */
    fun events(receiver: String): List<JSONObject> = scripts.filter { "$receiver(" in it }
        .map { JSONObject(it.substringAfter("$receiver(").removeSuffix(")")) }

    fun player(type: String, session: Long = 1) =
        events("LumaPlayer._native").filter { it.getString("type") == type && it.getLong("session") == session }

    /** Lets the main looper and the clock move for a while, for what is not to happen. */
    fun idle() = repeat(20) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); Thread.sleep(20) }

    /** Lets the main looper and the clock move in small steps until [done], for at most 30 s of clock. */
    fun waitFor(what: String, done: () -> Boolean) {
        // The condition is checked before each step, so one that is already true returns at once.
        // 600 steps of 50 ms make the 30 s, and the 10 ms sleeps give worker threads time to post
        // their results.
        repeat(600) {
            if (done()) return
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what; page got: $scripts")
    }
}

/** An HTTP server on 127.0.0.1 whose answers the test writes. */
class Server : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which url reads back. The cached pool lets a slow
     * handler run without holding up the others.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * The exchange is closed after the handler returns, so a handler only sends headers and writes
     * the body.
     */
    fun route(path: String, handle: (HttpExchange) -> Unit) = server.createContext(path) { handle(it); it.close() }

    fun serve(path: String, type: String, body: ByteArray, status: Int = 200) = route(path) {
        it.responseHeaders.add("Content-Type", type)
        it.sendResponseHeaders(status, body.size.toLong())
        it.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}

/** [seconds] of silent 8 kHz mono 16-bit PCM in a WAV file. */
fun wav(seconds: Int): ByteArray {
    // 8000 samples a second at 2 bytes each make 16000 bytes per second, so 30 s gives 480000 data
    // bytes in a 480044-byte file. The zero-filled buffer is the silence, and the RIFF size 36 +
    // size is the file length less 8.
    val size = 16_000 * seconds
    return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(size).array()
}
