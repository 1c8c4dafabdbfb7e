/*
 * Builds a screen with a native PlayerView behind a transparent WebView running the bundled web
 * app, and wires the page to native code through two JavaScript interfaces and a trailer-dialog
 * callback. The WebViewClient pins main-frame navigation to the asset folder, serves the index
 * page with a CSP header, and runs requests marked with X-Luma-* headers through
 * HttpURLConnection. Deep links become JSON offers to the bridge, both on a cold start and on new
 * intents, and selected remote keys reach the page by name. onDestroy releases the helpers before
 * destroying the WebView.
 */
package com.tellanex.tvplayer

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Single-activity shell: the web UI runs in a WebView layered over a native
 * player surface, and talks to the native side through LumaBridge and
 * MultiviewBridge.
 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var bridge: LumaBridge
    private lateinit var multiview: MultiviewBridge
    private lateinit var logos: LogoCache
    private var trailer: TrailerDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = FrameLayout(this).apply { setBackgroundColor(0xFF07070A.toInt()) }
        // Native player surface under the WebView; hidden (GONE) until the
        // bridge shows it.
        val surface = PlayerView(this).apply {
            useController = false
            visibility = View.GONE
            setShutterBackgroundColor(Color.BLACK)
        }
        web = WebView(this)
        // Child order sets stacking: the surface is added first so it stays below the WebView.
        root.addView(surface, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(web, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)

        // The logo cache uses the WebView's user agent plus the app suffix.
        logos = LogoCache(this, web.settings.userAgentString + " LumaTV/" + BuildConfig.VERSION_NAME)
        // The callback opens at most one trailer dialog at a time; any open one is dismissed
        // before the new one is created.
        bridge = LumaBridge(this, web, surface, logos) { key, onFinished ->
            trailer?.dismiss()
            trailer = TrailerDialog(this, key).apply {
                // The identity check keeps a late dismissal of a replaced dialog from clearing the
                // newer one, while onFinished still runs once for every dialog.
                setOnDismissListener { if (trailer === this) trailer = null; onFinished() }
                show()
            }
        }

        // Only read a deep link on a fresh launch, not on restore or a
        // relaunch from history.
        val cold = savedInstanceState == null &&
            (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
        // This must run after the bridge is built, because readLink hands the link to it.
        if (cold) readLink(intent)

        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = true
            allowUniversalAccessFromFileURLs = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // Append the app suffix to the default UA.
            userAgentString = userAgentString + " LumaTV/" + BuildConfig.VERSION_NAME
        }
        web.setBackgroundColor(Color.TRANSPARENT)   // let the surface show behind
        web.isFocusable = true
        web.isFocusableInTouchMode = true

        // Both interfaces are added before loadUrl, so the index page finds LumaAndroid and
        // LumaMultiAndroid when it first loads.
        web.addJavascriptInterface(bridge, "LumaAndroid")
        multiview = MultiviewBridge(this, web, root)
        web.addJavascriptInterface(multiview, "LumaMultiAndroid")

        // Trim the logo cache off the main thread.
        Thread { logos.trim() }.start()

        // Keep main-frame navigation inside the bundled web app, serve its
        // index page with a restrictive CSP, and fetch requests carrying the
        // X-Luma-* headers natively; everything else goes to the WebView.
        web.webViewClient = object : WebViewClient() {
            // Returning true cancels the load, so the page stays where it is. For example, an
            // https main-frame URL is simply ignored rather than opened.
            override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean =
                !url.startsWith("file:///android_asset/www/")

            // Subframe loads return false and proceed normally; only main-frame navigation is
            // pinned to the asset folder.
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean =
                req.isForMainFrame &&
                    !req.url.toString().startsWith("file:///android_asset/www/")

            override fun shouldInterceptRequest(v: WebView, req: WebResourceRequest): WebResourceResponse? {
                // Only the exact index URL in the main frame gets the CSP header; other asset
                // files load unchanged.
                if (req.isForMainFrame && req.url.toString() == "file:///android_asset/www/index.html") {
                    return WebResourceResponse(
                        "text/html",
                        "utf-8",
                        200,
                        "OK",
                        mapOf("Content-Security-Policy" to "frame-src 'none'; object-src 'none'; base-uri 'none'"),
                        assets.open("www/index.html")
                    )
                }
                // Returning null lets the WebView load the request itself, so only requests
                // carrying one of the two marker headers are proxied.
                if (req.header("X-Luma-User-Agent") == null &&
                    req.header("X-Luma-Cookie") == null
                ) return null
                return portalRequest(req)
            }
        }
        web.loadUrl("file:///android_asset/www/index.html")
        web.requestFocus()
    }

    /**
     * Header names are matched case-insensitively, and the first match wins.
     */
    private fun WebResourceRequest.header(name: String): String? =
        requestHeaders.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    /**
     * Executes one request natively, using the X-Luma-* headers for the user
     * agent, cookie and POST body. Returns null on a redirect or on any error,
     * so the WebView handles the request itself.
     */
    private fun portalRequest(req: WebResourceRequest): WebResourceResponse? {
        return try {
            val body = req.header("X-Luma-Body")
            val url = URL(req.url.toString())
            val conn = (url.openConnection() as HttpURLConnection).apply {
                // Any body forces POST. Without one, the page's own method is used.
                requestMethod = if (body != null) "POST" else req.method
                connectTimeout = 15000
                readTimeout = 25000
                instanceFollowRedirects = false
                // Forward the request headers, skipping the X-Luma-* control
                // headers; User-Agent is left out when X-Luma-User-Agent is given.
                val ua = req.header("X-Luma-User-Agent")
                for ((k, v) in req.requestHeaders) {
                    if (k.startsWith("X-Luma-", ignoreCase = true)) continue
                    if (ua == null || !k.equals("User-Agent", ignoreCase = true)) setRequestProperty(k, v)
                }
                if (ua != null) setRequestProperty("User-Agent", ua)
                req.header("X-Luma-Cookie")?.let { setRequestProperty("Cookie", it) }
                if (body != null) {
                    doOutput = true
                    // All request properties are set before the body is written, because writing
                    // opens the connection, and later setRequestProperty calls would fail.
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            // Reading the response code sends the request and waits for the reply, subject to the
            // timeouts set above.
            val code = conn.responseCode
            // A 3xx reply is not followed here; the WebView then fetches the same URL on its own.
            if (code in 300..399) {                     // redirects are left to the WebView
                conn.disconnect()
                return null
            }
            val ctype = conn.contentType ?: "application/json"
            // For example, "text/html; charset=ISO-8859-1" yields MIME "text/html" and charset
            // "ISO-8859-1". A missing header is treated as "application/json", which then decodes
            // as utf-8.
            val charset = Regex("charset=([^;]+)", RegexOption.IGNORE_CASE)
                .find(ctype)?.groupValues?.get(1)?.trim() ?: "utf-8"
            // Error bodies for 4xx/5xx are passed through with their status. When no stream
            // exists, an empty one keeps the response valid.
            val stream = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?: ByteArrayInputStream(ByteArray(0))
            // WebResourceResponse rejects a blank reason phrase, so fall back to "OK".
            WebResourceResponse(
                ctype.substringBefore(';').trim(),
                charset,
                code,
                conn.responseMessage?.takeIf { it.isNotBlank() } ?: "OK",
                mapOf(
                    "Content-Type" to ctype,
                    "Access-Control-Allow-Origin" to "*",
                ),
                stream,
            )
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) Log.d("LumaTV", "portal request fell back: ${e.javaClass.simpleName}")
            // Any failure, such as a bad URL, a timeout or an I/O error, falls back to the
            // WebView's normal loading.
            null
        }
    }

    /** A deep link arriving while running is offered to the bridge, then the
     *  web app is told to relaunch. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The relaunch is only requested when a complete link was offered; other intents change
        // nothing.
        if (readLink(intent)) {
            bridge.callJs("window.LumaPlatform&&LumaPlatform._relaunch()")
        }
    }

    /**
     * Reads a lumatv://channel?playlist=…&id=… link and offers it to the
     * bridge. Returns true only if both parameters were present and non-empty.
     */
    private fun readLink(intent: Intent?): Boolean {
        val data = intent?.data ?: return false
        // Only the lumatv scheme with host "channel" is accepted.
        if (data.scheme != "lumatv" || data.host != "channel") return false
        val playlist = data.getQueryParameter("playlist") ?: ""
        val id = data.getQueryParameter("id") ?: ""
        if (playlist.isEmpty() || id.isEmpty()) return false
        bridge.offerLink(JSONObject().put("playlist", playlist).put("id", id).toString())
        return true
    }

    // Keys handed to the web app by name instead of normal dispatch.
    private val forwarded = mapOf(
        KeyEvent.KEYCODE_BACK to "Back",
        KeyEvent.KEYCODE_MEDIA_PLAY to "MediaPlay",
        KeyEvent.KEYCODE_MEDIA_PAUSE to "MediaPause",
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "MediaPlayPause",
        KeyEvent.KEYCODE_MEDIA_STOP to "MediaStop",
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to "MediaFastForward",
        KeyEvent.KEYCODE_MEDIA_REWIND to "MediaRewind",
        KeyEvent.KEYCODE_CHANNEL_UP to "ChannelUp",
        KeyEvent.KEYCODE_CHANNEL_DOWN to "ChannelDown",
        KeyEvent.KEYCODE_BOOKMARK to "Favorite",
    )

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (BuildConfig.DEBUG && event.action == KeyEvent.ACTION_DOWN)
            Log.d("LumaTV", "key ${event.keyCode} ${KeyEvent.keyCodeToString(event.keyCode)}")
        // Keys outside the map go through normal dispatch, so D-pad and select still reach the
        // focused WebView.
        val remote = forwarded[event.keyCode] ?: return super.dispatchKeyEvent(event)
        // Consumed either way; only the first press is sent, no repeats.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            bridge.callJs("window.LumaPlatform&&LumaPlatform._nativeKey('$remote')")
        }
        // Both down and up events are consumed, so the Activity's own Back handling never runs.
        // Holding Back sends a single 'Back' to the page.
        return true
    }

    override fun onDestroy() {
        // The bridges and dialog are released before web.destroy(), while the WebView they were
        // given still exists.
        bridge.release()
        trailer?.dismiss(); trailer = null
        logos.close()
        multiview.release()
        web.destroy()
        super.onDestroy()
    }
}
