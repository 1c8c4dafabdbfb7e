package com.tellanex.tvplayer

import android.content.Intent
import android.net.Uri
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as its host does: MainActivity launched by a lumatv://channel link. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchLoadsPageAndRegistersBridges() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("lumatv://channel?playlist=p1&id=42"))
        val host = Host(intent)
        val shadow = shadowOf(host.web)
        assertEquals("file:///android_asset/www/index.html", shadow.lastLoadedUrl)
        assertFalse(host.web.settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, host.web.settings.mixedContentMode)
        assertNotNull(shadow.getJavascriptInterface("LumaMultiAndroid"))
        val bridge = shadow.getJavascriptInterface("LumaAndroid") as LumaBridge
        assertEquals("""{"playlist":"p1","id":"42"}""", bridge.takeLink())
        // The link is handed out once: a second takeLink gives the empty string.
        assertEquals("", bridge.takeLink())

        // Intercepting the page's own asset URL gives a non-null response that carries a
        // Content-Security-Policy header and the LumaPlayer script text.
        val response = host.intercept("file:///android_asset/www/index.html")!!
        assertEquals("frame-src 'none'; object-src 'none'; base-uri 'none'",
            response.responseHeaders["Content-Security-Policy"])
        assertTrue(response.data.reader().readText().contains("window.LumaPlayer"))
    }
}
