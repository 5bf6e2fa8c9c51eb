/*
 * Drives MainActivity through Robolectric with DeviceWebView installed, so any WebView call made
 * off the main thread throws and every evaluated script is recorded. Each test launches a fresh
 * activity and checks one behaviour: the five tabs at start, bar colours from the stored theme,
 * tab selection and reselection, back navigation, the refresh bridge, and the camera permission
 * flow for scanning. Positional lists follow the order of navHosts.
 */
package com.miviria.miviria

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceWebView::class])
class MainActivityTest {
    @Test
    fun openingTheAppShowsHomeAndLoadsEveryTab() {
        val activity = launch()

        // Only home is visible at launch, and the first entry in navHosts order is home.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE), navHosts.map { activity.findViewById<View>(it).visibility })
        // Every tab loads its own start location at launch, hidden ones included.
        assertEquals(startLocations, activity.urls())
        // Launch also creates the notification channel named default.
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("default"))
        // Each tab's WebView gets its own WebAppInterface as Android but shares the activity
        // itself as AndroidScanner.
        navHosts.forEach {
            assertTrue(activity.webView(it).shadow().getJavascriptInterface("Android") is WebAppInterface)
            assertSame(activity, activity.webView(it).shadow().getJavascriptInterface("AndroidScanner"))
        }

        // the start page's own document hides the web footer
        val home = activity.webView(R.id.home_nav_host)
        // Cleared so that only scripts injected by this page finish are checked, not those from
        // launch.
        home.scripts().clear()
        // Calls the client directly, as the WebView would once the page has loaded.
        home.webViewClient.onPageFinished(home, home.url)
        assertTrue(home.scripts().any { it.contains("#mobile-footer-menu") && it.contains("document.head.appendChild(style)") })
    }

    @Test
    fun themeChosenOnThePageColoursTheBars() {
        // Each pair is a stored setting and the colour both bars and the bottom navigation should
        // take; for example, dark gives darkest_grey.
        for ((setting, colour) in listOf("dark" to R.color.darkest_grey, "light" to R.color.white)) {
            // This first activity only serves to reach the bridge and store the setting.
            val page = launch().webView(R.id.home_nav_host).shadow().getJavascriptInterface("Android") as WebAppInterface
            page.setUserAppThemeSetting(setting)

            // The colours are checked on an activity created after the setting was stored.
            val activity = launch()
            val expected = ContextCompat.getColor(activity, colour)
            assertEquals(expected, activity.window.statusBarColor)
            assertEquals(expected, activity.window.navigationBarColor)
            // The bottom navigation background must be a ColorDrawable, or the cast throws.
            assertEquals(expected, (activity.findViewById<View>(R.id.bottom_navigation).background as ColorDrawable).color)
        }
    }

    @Test
    fun selectingATabShowsItAndReselectingVisitsItsStart() {
        val activity = launch()
        val bottomNavigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)

        // Setting selectedItemId runs the same listener as a tap.
        bottomNavigation.selectedItemId = R.id.navigation_stats
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.stats_nav_host).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.home_nav_host).visibility)
        // The delegate's current tab must now be the stats fragment, whose session owns that
        // WebView.
        assertSame(activity.webView(R.id.stats_nav_host), activity.delegate.currentSessionNavHostFragment.session.webView)

        // Selecting the tab already shown does not switch tabs; instead its page visits the tab's
        // start location through Turbo.
        bottomNavigation.selectedItemId = R.id.navigation_stats
        assertTrue(activity.webView(R.id.stats_nav_host).shadow().lastEvaluatedJavascript
            .contains("window.Turbo.visit('https://app.bookshelf.example/stats')"))
    }

    @Test
    fun backGoesBackInTheCurrentTab() {
        val activity = launch()
        val webView = activity.webView(R.id.home_nav_host)

        webView.shadow().pushEntryToHistory("https://app.bookshelf.example")
        webView.shadow().pushEntryToHistory("https://app.bookshelf.example/books/1")
        // With two history entries, system back leaves the tab on the earlier page.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("https://app.bookshelf.example", webView.url)

        webView.shadow().pushEntryToHistory("https://app.bookshelf.example/books/2")
        (webView.shadow().getJavascriptInterface("AndroidBackHandler") as MainActivity).onJsBackButtonPressed()
        assertEquals("https://app.bookshelf.example", webView.url)

        // each loaded page's history.back() is routed to that handler
        webView.scripts().clear()
        webView.webViewClient.onPageFinished(webView, webView.url)
        assertTrue(webView.scripts().any { it.contains("window.history.back = function") && it.contains("AndroidBackHandler.onJsBackButtonPressed()") })
    }

    @Test
    fun refreshHandlerReloadsRedirectsAndResetsTheTabs() {
        val activity = launch()
        // The refresh bridge is the activity itself.
        val handler = activity.webView(R.id.home_nav_host).shadow().getJavascriptInterface("AndroidRefreshHandler") as MainActivity

        // Bridge calls arrive on a background thread, where DeviceWebView makes any direct WebView
        // call throw, so the work must be posted to the main thread. Every tab but the current
        // one, home, reloads once, giving 0 followed by four 1s.
        onBridgeThread { handler.manualRefreshExceptCurrent() }
        assertEquals(listOf(0, 1, 1, 1, 1), navHosts.map { activity.webView(it).shadow().reloadInvocations })

        // All five tabs are sent to sign-in, not just the shown one.
        onBridgeThread { handler.redirectToSignIn() }
        assertEquals(List(5) { "https://app.bookshelf.example/users/sign_in" }, activity.urls())

        // Each tab returns to its own start location.
        onBridgeThread { handler.redirectToStartLocation() }
        assertEquals(startLocations, activity.urls())
    }

    @Test
    fun scannerStartsOnceTheCameraIsAllowed() {
        val activity = launch()
        val webView = activity.webView(R.id.home_nav_host)
        val scanner = webView.shadow().getJavascriptInterface("AndroidScanner") as MainActivity

        // Without the camera permission, the call only requests it and starts no scan.
        scanner.requestPermissions(false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // lastEvaluatedJavascript may be null, and takeIf keeps it only if it starts a scan, so
        // null means no scan began.
        assertEquals(null, webView.shadow().lastEvaluatedJavascript?.takeIf { it.contains("startScanning") })

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Feeds back the granted result as Android would, and the pending plain scan then starts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(webView.shadow().lastEvaluatedJavascript.endsWith(".startScanning();"))

        // With the permission already granted, the owned variant starts right away.
        scanner.requestPermissions(true)
        assertTrue(webView.shadow().lastEvaluatedJavascript.endsWith(".startScanningOwned();"))
    }
}
