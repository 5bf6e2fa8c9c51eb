/*
 * Hosts the "main" WebView session and adds a server-maintenance watchdog on top of it.
 * onSessionCreated sets up the WebView in order: user agent and settings, injected page scripts,
 * JavaScript bridges, then a client that wraps the session's own client. A self-rescheduling
 * runnable on the main looper sends HEAD requests to lastValidUrl on the IO dispatcher. A 503 sets
 * the shared isMaintenanceMode flag and swaps pages for a bundled maintenance page; any other
 * answer during maintenance reloads the last real page. The companion fields are shared by every
 * instance, so all tabs see one maintenance state and one polling loop.
 */
package com.miviria.miviria

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewClientCompat

import dev.fenlario.turbo.config.TurboPathConfiguration
import dev.fenlario.turbo.session.TurboSession
import dev.fenlario.turbo.session.TurboSessionNavHostFragment

import java.net.HttpURLConnection
import java.net.URL

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class MainSessionNavHostFragment : TurboSessionNavHostFragment(), Reloadable {
    companion object {
        @Volatile
        var isMaintenanceMode = false
        /**
         * Process-wide guard, so only the first session created starts the polling loop. onDestroy
         * clears it, which lets the next session start polling again.
         */
        private var maintenanceCheckStarted = false
        var lastValidUrl: String = ""
            get() = if (field.isEmpty()) "https://app.bookshelf.example" else field
            set(value) {
                if (!value.startsWith("file:///") && value.isNotEmpty()) {
                    field = value
                }
            }
    }

    override val sessionName = "main"
    override val startLocation = "https://app.bookshelf.example"

    /**
     * Time between runs of pollRunnable. The checks themselves run asynchronously, so each run
     * reschedules at once and does not wait for the request to finish.
     */
    private val maintenanceCheckInterval = 30000L // 30 seconds
    private var finalRedirectedUrl: String? = null
    /**
     * Main-looper handler, so pollRunnable runs on the UI thread and only the network work leaves
     * it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Each evaluation appends another style element. Running it again on the same document adds
     * duplicate rules that have the same effect.
     */
    private val hideWebFooterScript = """
            var style = document.createElement('style');
            style.innerHTML = `
                #mobile-footer-menu,
                .native-tabs-hidden {
                    display: none !important;
                }
            `;
            document.head.appendChild(style);
        """

    /**
     * Replaces window.history.back with a call into the AndroidBackHandler bridge that is
     * registered in onSessionCreated.
     */
    private val historyBackScript = """(function() {
    const originalBack = window.history.back;
    window.history.back = function() {
        AndroidBackHandler.onJsBackButtonPressed();
    };
})();"""

    /**
     * In maintenance it probes whether the server has recovered; otherwise it probes for a 503. It
     * always reposts itself, so it keeps running until stopPeriodicPolling removes it.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (isMaintenanceMode) {
                checkServerStatus()
            } else {
                checkForMaintenanceMode()
            }
            handler.postDelayed(this, maintenanceCheckInterval)
        }
    }

    override val registeredActivities: List<KClass<out AppCompatActivity>>
        get() = emptyList()

    override val registeredFragments: List<KClass<out Fragment>>
        get() = listOf(
            WebFragment::class
        )

    override val pathConfigurationLocation: TurboPathConfiguration.Location
        get() = TurboPathConfiguration.Location(
            assetFilePath = "json/configuration.json",
            remoteFileUrl = "https://app.bookshelf.example/path_configurations/android?version=1"
        )

    override fun onSessionCreated() {
        super.onSessionCreated()

        // On first use the field is empty and the getter returns the start address, so this
        // matches. The assignment then stores the value, so later reads no longer depend on the
        // fallback.
        if (lastValidUrl == "https://app.bookshelf.example") {
            lastValidUrl = startLocation
        }
        
        val webView = session.webView
        
        // Built from the WebView's current agent string, so the version marker is prefixed to
        // whatever agent is set at this point.
        webView.settings.userAgentString = customUserAgent(webView)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true

        // Hide the web footer menu and elements marked as hidden under native tabs
        webView.evaluateJavascript(hideWebFooterScript, null)

        // Route history.back() to the native back handler
        webView.evaluateJavascript(historyBackScript, null)
        
        // A maintenance state already set by another tab wins over the start page. Otherwise the
        // start page is loaded only if the WebView has no URL yet, so a WebView that already shows
        // a page keeps it.
        if (isMaintenanceMode) {
            webView.loadUrl("file:///android_asset/maintenance.html")
        } else if (webView.url == null) {
            webView.loadUrl(startLocation)
        }

        webView.addJavascriptInterface(WebAppInterface(webView.context, webView), "Android")

        (activity as? MainActivity)?.let { activity ->
            webView.addJavascriptInterface(activity, "AndroidInAppBilling")
            webView.addJavascriptInterface(activity, "AndroidScanner")
            webView.addJavascriptInterface(activity, "AndroidRefreshHandler")
            webView.addJavascriptInterface(activity, "AndroidBackHandler")
        }

        
        // createWebViewClient captures the client that is installed at call time. It must
        // therefore run before this assignment; calling it again later would wrap this wrapper.
        webView.webViewClient = createWebViewClient()
        
        // handler.post runs a first check almost at once, and the delayed call adds a second check
        // after one second. Sessions created later only redraw the maintenance page if the shared
        // flag is already set.
        if (!maintenanceCheckStarted) {
            maintenanceCheckStarted = true
            startPeriodicPolling()
            
            Handler(Looper.getMainLooper()).postDelayed({
                checkForMaintenanceMode()
            }, 1000)
        } else if (isMaintenanceMode) {
            showMaintenanceMode(session.webView)
        }
    }

    override fun reload() {
        session.webView.reload()
    }

    override fun redirectToSignIn() {
        session.webView.loadUrl(URL(URL(startLocation), "/users/sign_in").toString())
    }

    override fun resetToStartLocation() {
        session.webView.loadUrl(startLocation)
    }

    fun canNavigateBack(): Boolean {
        return session.webView.canGoBack()
    }

    fun navigateBack() {
        session.webView.goBack()
    }

    private fun startPeriodicPolling() {
        handler.post(pollRunnable)
    }

    /**
     * Only removes pending posts. A check that was already launched on IO still completes and
     * still posts its result to the main thread.
     */
    private fun stopPeriodicPolling() {
        handler.removeCallbacks(pollRunnable)
    }

    /**
     * Sends a HEAD request with 5 s connect and read timeouts. Only exactly 503 enters
     * maintenance; any other status or an exception is just logged and leaves the state unchanged.
     */
    private fun checkForMaintenanceMode() {
        Log.d("MainSessionNavHostFragment", "Checking for maintenance mode...")
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val urlToCheck = lastValidUrl
                Log.d("MainSessionNavHostFragment", "Checking URL: $urlToCheck")
                val connection = (URL(urlToCheck).openConnection() as HttpURLConnection)
                connection.requestMethod = "HEAD"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                val responseCode = connection.responseCode
                connection.disconnect()
                Log.d("MainSessionNavHostFragment", "Response code: $responseCode")
                // The flag change and the activity calls are posted back to the main thread
                // because they touch views.
                launch(Dispatchers.Main) {
                    if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                        Log.d("MainSessionNavHostFragment", "503 detected - entering maintenance mode")
                        isMaintenanceMode = true
                        (activity as? MainActivity)?.showMaintenanceOnAllTabs()
                    } else {
                        Log.d("MainSessionNavHostFragment", "Server OK - response code: $responseCode")
                    }
                }
            } catch (e: Exception) {
                Log.d("MainSessionNavHostFragment", "Network error during maintenance check: ${e.message}")
            }
        }
    }

    /**
     * Each override does its own work and then forwards to baseClient, the client the session had
     * installed before this one.
     */
    private fun createWebViewClient(): WebViewClientCompat {
        val baseClient = session.webView.webViewClient
        
        return object : WebViewClientCompat() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // During maintenance, any page start other than the asset is stopped and replaced.
                // The asset load it triggers passes this check because of the prefix test.
                if (isMaintenanceMode && !url.startsWith("file:///android_asset/maintenance.html")) {
                    view.stopLoading()
                    showMaintenanceMode(view)
                    return
                }

                lastValidUrl = url
                if (url.contains("/notifications")) {
                    clearNotifications()
                }
                baseClient.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (!isMaintenanceMode && url.contains("/notifications")) {
                    clearNotifications()
                }
                // Each loaded document needs the style and the history.back() override again
                view.evaluateJavascript(hideWebFooterScript, null)
                view.evaluateJavascript(historyBackScript, null)
                
                baseClient.onPageFinished(view, url)
            }

            /**
             * Forwarded only when the base client is a WebViewClientCompat; otherwise the error is
             * dropped here.
             */
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceErrorCompat) {
                (baseClient as? WebViewClientCompat)?.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                baseClient.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                return baseClient.onRenderProcessGone(view, detail)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                
                // In maintenance, only the status address gets out, and it opens in an external
                // ACTION_VIEW activity. Every other navigation is cancelled and the maintenance
                // page is loaded again.
                if (isMaintenanceMode) {
                    if (url == "https://bookshelf.example/status") {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        view.context.startActivity(intent)
                        return true
                    } else {
                        showMaintenanceMode(view)
                        return true
                    }
                }

                if (url.contains("/notifications")) {
                    clearNotifications()
                }
                
                return baseClient.shouldOverrideUrlLoading(view, request)
            }
        }
    }

    /**
     * Cancels all of the app's notifications and clears the badge. requireContext throws if the
     * fragment is no longer attached.
     */
    private fun clearNotifications() {
        NotificationManagerCompat.from(requireContext()).cancelAll()
        (activity as? MainActivity)?.notificationHelper?.clearBadgeCount()
    }

    /**
     * The reverse of checkForMaintenanceMode: any status other than 503 ends maintenance. An
     * exception keeps maintenance on and redraws the page, so an unreachable server counts as
     * still down.
     */
    private fun checkServerStatus() {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val urlToCheck = lastValidUrl
                Log.d("MainSessionNavHostFragment", "Checking server status for: $urlToCheck")
                val connection = URL(urlToCheck).openConnection() as HttpURLConnection
                connection.requestMethod = "HEAD"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                
                val responseCode = connection.responseCode
                connection.disconnect()
                Log.d("MainSessionNavHostFragment", "Server status response: $responseCode")
                
                launch(Dispatchers.Main) {
                    if (responseCode != HttpURLConnection.HTTP_UNAVAILABLE) {
                        Log.d("MainSessionNavHostFragment", "Server back online, exiting maintenance mode")
                        exitMaintenanceMode()
                        (activity as? MainActivity)?.exitMaintenanceOnAllTabs()
                    } else {
                        Log.d("MainSessionNavHostFragment", "Server still in maintenance mode")
                        showMaintenanceMode(session.webView)
                    }
                }
            } catch (e: Exception) {
                Log.d("MainSessionNavHostFragment", "Error checking server status: ${e.message}")
                launch(Dispatchers.Main) {
                    showMaintenanceMode(session.webView)
                }
            }
        }
    }

    /**
     * Stops any load in progress, clears the back history, loads the bundled page, and hides the
     * splash and progress overlays.
     */
    internal fun showMaintenanceMode(webView: WebView) {
        Log.d("MainSessionNavHostFragment", "showMaintenanceMode called")
        webView.stopLoading()
        webView.clearHistory()
        webView.loadUrl("file:///android_asset/maintenance.html")
        hideProgressView()
    }

    internal fun exitMaintenanceMode() {
        Log.d("MainSessionNavHostFragment", "Exiting maintenance mode, loading: $lastValidUrl")
        // The flag is cleared before loading. Otherwise the wrapper's onPageStarted would stop
        // this load and show the maintenance page again.
        isMaintenanceMode = false
        session.webView.stopLoading()
        session.webView.loadUrl(lastValidUrl)
    }

    private fun hideProgressView() {
        val splashScreen = view?.findViewById<View>(R.id.splash)
        splashScreen?.visibility = View.GONE

        val progressView = view?.findViewById<View>(dev.fenlario.turbo.R.id.turbo_progress_container)
        progressView?.visibility = View.GONE
    }

    /**
     * With version code 12, for example, the result is "Turbo Native Android Version 12 " followed
     * by the existing agent string.
     */
    private fun customUserAgent(webView: WebView): String {
        val version = BuildConfig.VERSION_CODE
        val sourceUserAgent = webView.settings.userAgentString;
        return "Turbo Native Android Version $version $sourceUserAgent";
    }

    override fun onDestroy() {
        stopPeriodicPolling()
        // Resets the shared guard so the next session created restarts polling.
        maintenanceCheckStarted = false
        super.onDestroy()
    }

    /**
     * When the flag is already set, only the page is redrawn and no request is sent; otherwise a
     * fresh 503 probe runs.
     */
    fun forceMaintenanceCheck() {
        Log.d("MainSessionNavHostFragment", "forceMaintenanceCheck called, current maintenance mode: $isMaintenanceMode")
        if (isMaintenanceMode) {
            showMaintenanceMode(session.webView)
        } else {
            checkForMaintenanceMode()
        }
    }

    /**
     * Works like forceMaintenanceCheck, with an extra stop and history clear before
     * showMaintenanceMode, which performs both again.
     */
    fun forceShowMaintenance() {
        Log.d("MainSessionNavHostFragment", "forceShowMaintenance called, current maintenance mode: $isMaintenanceMode")
        if (isMaintenanceMode) {
            Log.d("MainSessionNavHostFragment", "Forcing maintenance page display")
            session.webView.stopLoading()
            session.webView.clearHistory()
            showMaintenanceMode(session.webView)
        } else {
            checkForMaintenanceMode()
        }
    }

    /**
     * Does not contact the server. It relies only on the current flag value.
     */
    fun forceExitMaintenance() {
        Log.d("MainSessionNavHostFragment", "forceExitMaintenance called, maintenance mode: $isMaintenanceMode")
        if (!isMaintenanceMode) {
            Log.d("MainSessionNavHostFragment", "Not in maintenance mode, reloading: $lastValidUrl")
            session.webView.loadUrl(lastValidUrl)
        } else {
            Log.d("MainSessionNavHostFragment", "Still in maintenance mode, showing maintenance page")
            showMaintenanceMode(session.webView)
        }
    }

    /**
     * Another client wrapper built around the session's client. It differs from
     * createWebViewClient's client in three ways: in maintenance it skips the original client's
     * start and finish callbacks, it always hides the overlays when a page finishes, and it
     * cancels navigation to finalRedirectedUrl.
     */
    private inner class CustomWebViewWrapper(private val session: TurboSession) : WebViewClientCompat() {
        private val originalClient = session.webView.webViewClient
        
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            if (isMaintenanceMode && !url.startsWith("file:///android_asset/maintenance.html")) {
                view.stopLoading()
                showMaintenanceMode(view)
                return
            }

            // The return URL is recorded and the original client is told about the start only
            // outside maintenance.
            if (!isMaintenanceMode) {
                if (url.contains("/notifications")) {
                    NotificationManagerCompat.from(requireContext()).cancelAll()
                    (activity as? MainActivity)?.notificationHelper?.clearBadgeCount()
                }
                lastValidUrl = url
                originalClient.onPageStarted(view, url, favicon)
            }
        }
        
        override fun onPageFinished(view: WebView, url: String) {
            if (!isMaintenanceMode) {
                if (url.contains("/notifications")) {
                    NotificationManagerCompat.from(requireContext()).cancelAll()
                    (activity as? MainActivity)?.notificationHelper?.clearBadgeCount()
                }
                originalClient.onPageFinished(view, url)
            }
            hideProgressView()
        }
        
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()

            if(request.url.toString().contains("/notifications")) {
                NotificationManagerCompat.from(requireContext()).cancelAll()
                (activity as? MainActivity)?.notificationHelper?.clearBadgeCount()
            }

            // finalRedirectedUrl may be null, and the request URL string is never null, so a null
            // field matches nothing and every request reaches the original client.
            if (url == finalRedirectedUrl) {
                return true
            }

            return originalClient.shouldOverrideUrlLoading(view, request)
        }

    }
}
