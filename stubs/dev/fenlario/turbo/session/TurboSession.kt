// Stand-in for the web-session library dev.fenlario.turbo, which no registry serves: only what the app calls.
package dev.fenlario.turbo.session

import android.webkit.WebView
import androidx.webkit.WebViewClientCompat

/** A named web session: one WebView, whose own client tells when a page has finished loading. */
class TurboSession(val sessionName: String, val webView: WebView) {
    internal var pageLoaded = false
        private set
    internal var onPageLoaded: (() -> Unit)? = null

    init {
        webView.webViewClient = object : WebViewClientCompat() {
            override fun onPageFinished(view: WebView, url: String) {
                pageLoaded = true
                onPageLoaded?.invoke()
            }
        }
    }
}
