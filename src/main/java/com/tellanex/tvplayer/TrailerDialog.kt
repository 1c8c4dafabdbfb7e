package com.tellanex.tvplayer

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

// Plays a YouTube trailer in its own fullscreen dialog with a separate WebView.
class TrailerDialog(activity: Activity, private val key: String) :
  Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen) {

  // Kept so dismiss() can stop and destroy it.
  private var browser: WebView? = null

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    val web = WebView(context)
    browser = web
    web.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      // Lets the embed's autoplay start without a click or key press.
      mediaPlaybackRequiresUserGesture = false
      // Lock down file, content and mixed-content access.
      allowFileAccess = false
      allowContentAccess = false
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      allowUniversalAccessFromFileURLs = false
    }
    // With a client set, links and redirects load inside this WebView instead of being handed to
    // another app.
    web.webViewClient = object : WebViewClient() {}
    setContentView(web)
    // Stretch the dialog window to fill the screen.
    window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    // Embed the trailer through youtube-nocookie with autoplay. The key is encoded so it
    // cannot break out of the src attribute.
    val html =
      "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>" +
      "<style>html,body,iframe{width:100%;height:100%;margin:0;border:0;background:#000}</style></head>" +
      "<body><iframe src='https://www.youtube-nocookie.com/embed/${Uri.encode(key)}?autoplay=1&amp;rel=0' " +
      "allow='autoplay;encrypted-media;fullscreen' allowfullscreen></iframe></body></html>"
    // Give the page an https origin.
    web.loadDataWithBaseURL("https://app.example/", html, "text/html", "utf-8", null)
    // Focus goes to the page so remote keys reach the player.
    web.requestFocus()
  }

  override fun dismiss() {
    // Stop and destroy the WebView before closing.
    browser?.let {
      it.stopLoading()
      // Once destroyed, the WebView must not be used again; clearing browser makes a second
      // dismiss() skip this.
      it.destroy()
    }
    browser = null
    super.dismiss()
  }
}
