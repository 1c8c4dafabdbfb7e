package com.tellanex.tvplayer

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as its host does: MainActivity launched by a lumatv://channel link. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchLoadsPageAndRegistersBridges() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("lumatv://channel?playlist=p1&id=42"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val web = (0 until root.childCount).map(root::getChildAt).filterIsInstance<WebView>().single()
        val shadow = shadowOf(web)
        assertEquals("file:///android_asset/www/index.html", shadow.lastLoadedUrl)
        assertNotNull(shadow.getJavascriptInterface("LumaMultiAndroid"))
        val bridge = shadow.getJavascriptInterface("LumaAndroid") as LumaBridge
        assertEquals("""{"playlist":"p1","id":"42"}""", bridge.takeLink())
        assertEquals("", bridge.takeLink())

        val page = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("file:///android_asset/www/index.html")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val response = shadow.webViewClient.shouldInterceptRequest(web, page)!!
        assertEquals("frame-src 'none'; object-src 'none'; base-uri 'none'",
            response.responseHeaders["Content-Security-Policy"])
        assertTrue(response.data.reader().readText().contains("window.LumaPlayer"))
    }
}
