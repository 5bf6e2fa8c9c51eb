/*
 * Gives a quick look at the launch state rather than checking it: which tab host is visible and
 * where each WebView went.
 */
package com.miviria.miviria

import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, as Android would launch it (README): MainActivity created and resumed, the main looper run;
 * prints each tab, whether it is shown and the URL its WebView loaded. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The cast fails if a host holds another fragment type, and a WebView that loaded nothing
        // prints null.
        for (id in listOf(R.id.home_nav_host, R.id.stats_nav_host, R.id.challenges_nav_host, R.id.community_nav_host, R.id.profile_nav_host)) {
            val tab = activity.supportFragmentManager.findFragmentById(id) as MainSessionNavHostFragment
            val shown = activity.findViewById<View>(id).visibility == View.VISIBLE
            println("${tab.sessionName}: ${if (shown) "shown" else "hidden"}, ${tab.session.webView.url}")
        }
    }
}
