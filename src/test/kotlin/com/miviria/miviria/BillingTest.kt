/*
 * Runs MainActivity's billing bridge end to end against the billing client under stubs and a local
 * HTTP server. LocalHttps reroutes every https URL to that server, which records each body posted
 * to the subscription update path. The tests cover three cases: a cancelled purchase restores the
 * button, an approved one reaches the success page and posts the subscription, and nothing is
 * bought without a user id.
 */
package com.miviria.miviria

import android.content.Context
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.CopyOnWriteArrayList

/** Sends the app's https requests to a server on this machine instead of the web app's host. */
object LocalHttps {
    @Volatile
    var port = 0

    /**
     * Java allows one factory per JVM and throws on a second call. As an object initializer this
     * runs once, when the port is first set.
     */
    init {
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                // Keeps only the path and query, so any host maps to the local server on port.
                // Other protocols get null and so use their default handler.
                override fun openConnection(url: URL) = URL("http", "127.0.0.1", port, url.file).openConnection()
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val posted = CopyOnWriteArrayList<String>()
    /**
     * Port 0 picks a free port, and backlog 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/google/update-subscription") { exchange ->
            posted += exchange.requestBody.readBytes().decodeToString()
            // Length 2 is the byte length of the {} body written below.
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("{}".toByteArray()) }
        }
        start()
        // Must be set before launch below, and property initializers run in declaration order.
        LocalHttps.port = address.port
    }
    private val activity = launch()
    private val webView = activity.webView(R.id.home_nav_host)
    /**
     * The activity itself is registered as AndroidInAppBilling.
     */
    private val billing = webView.shadow().getJavascriptInterface("AndroidInAppBilling") as MainActivity

    @After
    fun stopServer() = server.stop(0)

    private fun ownedProducts(): List<String> {
        var owned = emptyList<String>()
        // The client calls back before returning here, so owned is set by the time it is read.
        activity.billingClient!!.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { _, purchases -> owned = purchases.flatMap { it.products } }
        return owned
    }

    @Test
    fun unpaidPurchaseDisablesThenReenablesTheButton() {
        // The user id is stored before any purchase work happens.
        billing.openBillingClientConnectionAndStartPurchase("monthly", "42")

        assertEquals("42", activity.getPreferences(Context.MODE_PRIVATE).getString("railsUserId", null))
        // Runs only the first posted task, catching the Purchasing... label before the cancelled
        // flow restores Buy Plus.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(webView.shadow().lastEvaluatedJavascript.endsWith("innerText = \"Purchasing...\""))
        idle()
        assertTrue(webView.shadow().lastEvaluatedJavascript.endsWith("innerText = \"Buy Plus\""))
        assertEquals(emptyList<String>(), ownedProducts())
    }

    @Test
    fun approvedPurchaseOpensTheSuccessPage() {
        // Must come before the purchase call, since it only affects the next flow.
        activity.billingClient!!.approveNextPurchase()
        billing.openBillingClientConnectionAndStartPurchase("monthly", "42")
        idle()

        assertEquals("window.Turbo.visit(\"/success\")", webView.shadow().lastEvaluatedJavascript)
        // The plan name monthly becomes the product tsg.plus.monthly.
        assertEquals(listOf("tsg.plus.monthly"), ownedProducts())
        // The subscription post happens off the main thread, so the test waits for it.
        awaitMainLooper { posted.size >= 1 }
        assertTrue(posted[0].contains("\"subscription_id\":\"tsg.plus.monthly\""))
        assertTrue(posted[0].contains("\"user_id\":\"42\""))

        // A fresh launch finds the stored purchase and posts the same body again.
        launch()
        awaitMainLooper { posted.size >= 2 }
        assertEquals(posted[0], posted[1])
    }

    @Test
    fun noFlowWithoutAUserId() {
        activity.billingClient!!.approveNextPurchase()
        // Even with an approved flow, an empty user id leaves the label at Purchasing... and buys
        // nothing.
        billing.openBillingClientConnectionAndStartPurchase("monthly", "")
        idle()

        assertTrue(webView.shadow().lastEvaluatedJavascript.endsWith("innerText = \"Purchasing...\""))
        assertEquals(emptyList<String>(), ownedProducts())
    }
}
