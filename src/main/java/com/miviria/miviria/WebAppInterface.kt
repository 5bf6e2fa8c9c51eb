/*
 * JavaScript bridge through which the page stores its theme choice in a settings preferences file
 * and asks for notification permission. Tests show the stored theme colours an activity created
 * afterwards.
 */
package com.miviria.miviria

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView

/** The page's `Android` interface. */
class WebAppInterface(private val context: Context, private val webView: WebView) {
    /** Stores the theme the user chose on the page: light, dark or system. */
    @JavascriptInterface
    fun setUserAppThemeSetting(setting: String) {
        context.getSharedPreferences("com.miviria.miviria.USER_APP_SETTINGS", Context.MODE_PRIVATE)
            .edit()
            .putString("userAppThemeSetting", setting)
            .apply()
    }

    @JavascriptInterface
    fun requestNotifications() {
        // Bridge methods run on a WebView background thread, so the request is posted to the main
        // thread. With any context other than MainActivity, nothing happens.
        webView.post {
            (context as? MainActivity)?.requestNotifications()
        }
    }
}
