/*
 * Tests how notification taps, deep links and the notifications page move the home tab and change
 * the badge, and how the Firebase token reaches the page. Badge values go through the same
 * preferences NotificationHelper uses: they are set before a launch and read afterwards. Opening a
 * path is delayed after launch, so those tests advance the clock before checking. Token tests
 * grant POST_NOTIFICATIONS either after the page asks or before the activity starts.
 */
package com.miviria.miviria

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)

    /**
     * Gives the test a shown notification that the code under test must clear.
     */
    private fun postNotification() {
        val notification = Notification.Builder(RuntimeEnvironment.getApplication(), "default")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .build()
        notificationManager.notify(1, notification)
    }

    /**
     * Moves the main looper clock by 300 ms so that tasks posted with up to that delay run.
     */
    private fun afterTheTapDelay() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    @Test
    fun tappedNotificationOpensItsPathInHomeAndLowersTheBadge() {
        // Both extra keys are accepted for the path.
        for (extra in listOf("notification_path", "path")) {
            // Reset each round, so a single decrement shows as 2 going to 1.
            setBadgeCount(2)
            val activity = launch(Intent("OPEN_NOTIFICATION").putExtra(extra, "/books/1"))
            afterTheTapDelay()
            // The path is appended to the booklog host, not to the start host.
            assertEquals("https://app.booklog.example/books/1", activity.webView(R.id.home_nav_host).url)
            assertEquals(1, badgeCount())
        }

        // A path without a leading slash is neither opened nor counted: home stays at its start,
        // and the badge of 1 left by the loop is unchanged.
        val activity = launch(Intent("OPEN_NOTIFICATION").putExtra("notification_path", "books/1"))
        afterTheTapDelay()
        assertEquals("https://app.bookshelf.example", activity.webView(R.id.home_nav_host).url)
        assertEquals(1, badgeCount())
    }

    @Test
    fun notificationsDeepLinkOpensInHomeAndClearsEverything() {
        postNotification()
        setBadgeCount(3)

        // A view intent for the notifications URL opens it in home.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.booklog.example/notifications")))
        afterTheTapDelay()

        assertEquals("https://app.booklog.example/notifications", activity.webView(R.id.home_nav_host).url)
        // Every shown notification is removed and the badge goes from 3 to 0.
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
        assertEquals(0, badgeCount())
    }

    @Test
    fun startingTheNotificationsPageClearsEverything() {
        val activity = launch()
        postNotification()
        setBadgeCount(2)

        val webView = activity.webView(R.id.stats_nav_host)
        // Called directly on the stats tab: starting the notifications page clears both even
        // outside home.
        webView.webViewClient.onPageStarted(webView, "https://app.bookshelf.example/notifications", null)

        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
        assertEquals(0, badgeCount())
    }

    @Test
    fun grantedNotificationsRegisterTheTokenWithThePage() {
        val activity = launch()
        val webView = activity.webView(R.id.home_nav_host)
        // The token the page is expected to receive.
        val token = FirebaseMessaging.getInstance().token.result

        (webView.shadow().getJavascriptInterface("Android") as WebAppInterface).requestNotifications()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // No token is sent to the page before the permission is granted.
        assertFalse(webView.shadow().lastEvaluatedJavascript.contains("/device_tokens"))

        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        // After the grant, a script posts the token to /device_tokens through fetch.
        assertTrue(webView.shadow().lastEvaluatedJavascript.contains("fetch('/device_tokens'"))
        assertTrue(webView.shadow().lastEvaluatedJavascript.contains("token: '$token'"))
    }

    @Test
    fun tokenIsPostedOnceOnResumeWhenAlreadyAllowed() {
        // Granted before start, so the first resume sends the token without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val controller = start()
        val webView = controller.get().webView(R.id.home_nav_host)
        assertTrue(webView.shadow().lastEvaluatedJavascript.contains("fetch('/device_tokens'"))

        // A marker script: if the next resume posted the token again, the marker would no longer
        // be last.
        webView.evaluateJavascript("// seen", null)
        controller.pause().resume()
        idle()
        // The marker is still last, so the token was not posted a second time.
        assertEquals("// seen", webView.shadow().lastEvaluatedJavascript)
    }
}
