/*
 * Shared helpers for the Robolectric tests. They start MainActivity, find each tab's WebView
 * through its fragment's session, provide a WebView shadow that records scripts and rejects calls
 * off the main thread, run bridge calls on their own thread, wait for background work, and read
 * and write the badge preferences.
 */
package com.miviria.miviria

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import kotlin.concurrent.thread

/**
 * Tab ids, in the order every positional list in the tests follows.
 */
val navHosts = listOf(R.id.home_nav_host, R.id.stats_nav_host, R.id.challenges_nav_host, R.id.community_nav_host, R.id.profile_nav_host)
/**
 * Start locations in the same order; the empty first entry gives home the bare site root.
 */
val startLocations = listOf("", "/stats", "/challenges", "/community", "/profile").map { "https://app.bookshelf.example$it" }

/** MainActivity as Android starts it: created, started, resumed, its main looper run. */
fun start(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

/**
 * Drops the controller, so tests that pause, resume or recreate use start instead.
 */
fun launch(intent: Intent? = null): MainActivity = start(intent).get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Throws ClassCastException if the id holds a fragment of another type.
 */
fun MainActivity.webView(navHostId: Int): WebView =
    (supportFragmentManager.findFragmentById(navHostId) as MainSessionNavHostFragment).session.webView

fun MainActivity.urls() = navHosts.map { webView(it).url }

fun WebView.shadow(): ShadowWebView = shadowOf(this)

/** WebView as a device runs it: every script evaluated is kept (ShadowWebView keeps the last), and calls off the main thread throw. */
@Implements(WebView::class)
class DeviceWebView : ShadowWebView() {
    // Holds every script in order and is never emptied here, so tests clear it before the step
    // they check.
    val scripts = mutableListOf<String>()

    private fun checkThread() = check(Looper.myLooper() == Looper.getMainLooper()) { "WebView called off the main thread" }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        checkThread()
        scripts += script
        // The super call keeps lastEvaluatedJavascript working.
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun loadUrl(url: String) {
        checkThread()
        super.loadUrl(url)
    }

    @Implementation
    override fun reload() {
        checkThread()
        super.reload()
    }
}

/**
 * Works only where DeviceWebView is the registered shadow, as MainActivityTest sets with Config;
 * elsewhere the cast fails.
 */
fun WebView.scripts(): MutableList<String> = Shadow.extract<DeviceWebView>(this).scripts

/** Calls a page interface as the WebView does: on its own bridge thread; then runs what that posted. */
fun onBridgeThread(call: () -> Unit) {
    var failure: Throwable? = null
    // An exception in the thread would not fail the test, so it is kept and rethrown after join.
    thread { try { call() } catch (e: Throwable) { failure = e } }.join()
    failure?.let { throw it }
    // Runs what the call posted, such as work passed to webView.post.
    idle()
}

/** Runs the main looper until done() holds, for at most 10 s, while work on other threads posts to it. */
fun awaitMainLooper(done: () -> Boolean) {
    // With 20 ms sleeps this gives at most about 500 rounds. On timeout it returns silently, so
    // callers assert afterwards.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        idle()
    }
}

/**
 * The same file NotificationHelper uses: the package name plus _preferences.
 */
private fun badgePreferences() = RuntimeEnvironment.getApplication()
    .getSharedPreferences("com.miviria.miviria_preferences", Context.MODE_PRIVATE)

fun badgeCount(): Int = badgePreferences().getInt("badgeCount", 0)

/**
 * commit writes at once, so the count is stored before the next launch reads it.
 */
fun setBadgeCount(count: Int) = badgePreferences().edit().putInt("badgeCount", count).commit()
