/*
 * Checks maintenance mode against a local HTTP server whose status the test controls, 503 at
 * first. The fragment's check reads lastValidUrl, so pointing it at this server puts every
 * launched tab on the bundled maintenance page. While there, links on the app's host stay put and
 * other hosts open outside the app. Switching to 200 and advancing the clock brings every tab back
 * to its start location, also after recreation.
 */
package com.miviria.miviria

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MaintenanceTest {
    private val maintenancePage = "file:///android_asset/maintenance.html"
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /**
     * Written by the test thread and read by the server's handler thread.
     */
    @Volatile
    private var status = 503

    @Before
    fun startServer() {
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
        // a new process: the poll starts again, against this server
        MainSessionNavHostFragment::class.java.getDeclaredField("maintenanceCheckStarted").apply { isAccessible = true }.setBoolean(null, false)
        // Points the maintenance check at the local server.
        MainSessionNavHostFragment.lastValidUrl = "http://127.0.0.1:${server.address.port}/"
    }

    @After
    fun stopServer() {
        server.stop(0)
        // This static state outlives the test, so it is cleared for the next one.
        MainSessionNavHostFragment.isMaintenanceMode = false
    }

    /**
     * A main-frame GET with a user gesture, as a tapped link would give.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun serverInMaintenancePutsEveryTabOnTheMaintenancePageUntilItIsBack() {
        val activity = launch()
        awaitMainLooper { activity.urls().all { it == maintenancePage } }
        assertEquals(List(5) { maintenancePage }, activity.urls())

        val webView = activity.webView(R.id.home_nav_host)
        // A link on the app's host is swallowed during maintenance: the call returns true and the
        // tab stays on the maintenance page.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, request("https://app.bookshelf.example/books")))
        assertEquals(maintenancePage, webView.url)
        // A link to another host is also handled, by opening it outside the app with an
        // ACTION_VIEW intent.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, request("https://bookshelf.example/status")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://bookshelf.example/status", opened.dataString)

        status = 200
        // Advances the main looper clock by 30 s so that poll tasks delayed up to then run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        awaitMainLooper { activity.urls() == startLocations }
        assertEquals(startLocations, activity.urls())
    }

    @Test
    fun aRecreatedActivityStillLeavesMaintenanceWhenTheServerIsBack() {
        val controller = start()
        awaitMainLooper { controller.get().urls().all { it == maintenancePage } }

        // recreate destroys this activity and builds a new one, and the running check must still
        // bring the new activity's tabs back.
        val activity = controller.recreate().get()
        awaitMainLooper { activity.urls().all { it == maintenancePage } }
        status = 200
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        awaitMainLooper { activity.urls() == startLocations }
        assertEquals(startLocations, activity.urls())
    }
}
