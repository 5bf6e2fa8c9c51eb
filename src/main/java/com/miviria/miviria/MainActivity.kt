/*
 * Hosts a five-tab web app in which each bottom-navigation tab owns a session nav host fragment
 * whose WebView stays alive and is only shown or hidden. The activity themes the system bars and
 * the bottom bar from a saved preference. It routes notification and deep-link intents to the home
 * tab. It registers itself on tab WebViews under several JavaScript bridge names, so page scripts
 * can start barcode scanning, subscription purchases, cross-tab reloads and back navigation.
 * Shared state ties the calls together: currentTabId and delegate always point at the visible tab,
 * and currentScanningMode carries a scan request across the permission prompt. Views must exist
 * before bottomNavigation is used, so onCreate runs setContentView, setupTabs and
 * setupBottomNavigation before any intent handling.
 */
package com.miviria.miviria

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging

import dev.fenlario.turbo.activities.TurboActivity
import dev.fenlario.turbo.delegates.TurboActivityDelegate
import dev.fenlario.turbo.session.TurboSessionNavHostFragment

import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity(), TurboActivity {
    /**
     * Rebuilt on every tab change in updateTabVisibility, so
     * delegate.currentSessionNavHostFragment always resolves to the visible tab's WebView;
     * scanner, billing-button and token scripts run there.
     */
    override lateinit var delegate: TurboActivityDelegate
    /**
     * Set only inside registerFirebaseToken's success callback; onResume checks it, so a failed
     * token fetch is retried on the next resume, while the permission-result path posts the token
     * without setting it.
     */
    private var hasRegisteredToken = false
    /**
     * Created first in onCreate because the intent handlers use it for badge updates.
     */
    lateinit var notificationHelper: NotificationHelper
    /**
     * Assigned in setupBottomNavigation; every intent handler sets selectedItemId on it, so none
     * of them may run before onCreate reaches that call.
     */
    private lateinit var bottomNavigation: BottomNavigationView
    /**
     * Built once in onCreate and later dereferenced with !!; its PurchasesUpdatedListener receives
     * the outcome of every launchBillingFlow call.
     */
    var billingClient: BillingClient? = null

    /**
     * Holds a menu item id, not a container id, and is used as a key into navHostIds. It starts at
     * home and changes only in updateTabVisibility after a successful map lookup, so
     * navHostIds[currentTabId]!! always finds a value.
     */
    private var currentTabId = R.id.navigation_home

    /**
     * Remembers whether the page asked for a normal or an owned scan, so the choice survives the
     * asynchronous camera-permission prompt.
     */
    enum class ScanningMode {
        NONE,
        NORMAL,
        OWNED
    }

    /**
     * The system keys channels by id, so running this on every onCreate reuses the "default"
     * channel rather than duplicating it.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            "default",
            "BookLog Updates",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Product updates from BookLog"
            enableLights(true)
            enableVibration(true)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Takes the path from the "notification_path" extra, falling back to a "path" extra, and loads
     * it on the home tab at once, without the 300 ms delay that handleIntentData uses.
     */
    private fun handleNotificationIntent() {
        if (intent?.action == "OPEN_NOTIFICATION") {
            var path = intent?.getStringExtra("notification_path")
            if (path == null && intent?.extras != null) {
                path = intent?.extras?.getString("path")
            }

            // Only values starting with "/" are appended to the fixed app host. For example,
            // "/books/5" is loaded under that host, while "books/5" or a full URL is dropped.
            path?.takeIf { it.startsWith("/") }?.let {
                // Switch to home tab and navigate right away
                bottomNavigation.selectedItemId = R.id.navigation_home

                (supportFragmentManager.findFragmentById(navHostIds[R.id.navigation_home]!!) as? TurboSessionNavHostFragment)?.let { turboFragment ->
                    turboFragment.session.webView.loadUrl("https://app.booklog.example$it")
                }

                // Runs only when a valid path was loaded, so one opened notification lowers the
                // badge by one.
                notificationHelper.decrementBadgeCount()

                // Clear the intent data
                setIntent(null)
            }
        }
    }

    /**
     * Looks only at the home container; if that fragment is not a MainSessionNavHostFragment, the
     * safe cast yields null and nothing happens.
     */
    private fun checkMaintenanceModeOnAllFragments() {
        val mainFragment = supportFragmentManager.findFragmentById(R.id.home_nav_host) as? MainSessionNavHostFragment
        mainFragment?.let {
            Log.d("MainActivity", "Forcing initial maintenance check on all fragments")
            it.forceMaintenanceCheck()
        }
    }

    /**
     * Called from onCreate (delayed), onNewIntent and onResume. The handlers clear the activity
     * intent after use, so a later call sees a null intent, falls through to handleDeepLink and
     * does nothing.
     */
    private fun handleIntentData(intent: Intent?) {
        if (intent?.action == "OPEN_NOTIFICATION") {
            var path = intent?.getStringExtra("notification_path")
            if (path == null && intent?.extras != null) {
                path = intent?.extras?.getString("path")
            }

            // Same "/"-prefix rule as handleNotificationIntent. setIntent(null) below runs right
            // away rather than after the delayed load, so a resume within the 300 ms cannot queue
            // a second load.
            path?.takeIf { it.startsWith("/") }?.let {
                // Switch to home tab
                bottomNavigation.selectedItemId = R.id.navigation_home

                // Navigate after a short delay
                Handler(Looper.getMainLooper()).postDelayed({
                    // Deferred 300 ms after selecting the home tab, so the tab switch triggered by
                    // selectedItemId has been applied before the URL is loaded.
                    supportFragmentManager.findFragmentById(navHostIds[R.id.navigation_home]!!)?.let { fragment ->
                        (fragment as? TurboSessionNavHostFragment)?.let { turboFragment ->
                            turboFragment.session.webView.loadUrl("https://app.booklog.example$path")
                        }
                    }

                    // Clear badge/notification after navigation
                    notificationHelper.decrementBadgeCount()
                }, 300)

                // Clear the intent data
                setIntent(null)
            }
        } else {
            // Any intent without the notification action, including a null one, goes to deep-link
            // handling, which ignores intents that carry no data URI.
            handleDeepLink(intent)
        }
    }

    // Define navHostIds map
    private val navHostIds = mapOf(
        R.id.navigation_home to R.id.home_nav_host,
        R.id.navigation_stats to R.id.stats_nav_host,
        R.id.navigation_challenges to R.id.challenges_nav_host,
        R.id.navigation_community to R.id.community_nav_host,
        R.id.navigation_profile to R.id.profile_nav_host
    )

    /**
     * The visible tab is switched by hand right away: it stops its current load, drops its
     * back/forward list and loads the bundled maintenance.html asset. Hidden tabs are left to each
     * fragment's forceShowMaintenance. Only MainSessionNavHostFragment instances are affected.
     */
    fun showMaintenanceOnAllTabs() {
        Log.d("MainActivity", "showMaintenanceOnAllTabs called")

        // Show maintenance on the current tab first
        val currentFragment = supportFragmentManager.findFragmentById(navHostIds[currentTabId]!!) as? MainSessionNavHostFragment
        currentFragment?.let {
            Log.d("MainActivity", "Immediately showing maintenance on CURRENT tab: $currentTabId")
            it.session.webView.stopLoading()
            it.session.webView.clearHistory()
            it.session.webView.loadUrl("file:///android_asset/maintenance.html")
        }

        // Then show maintenance on the other tabs
        navHostIds.forEach { (tabId, navHostId) ->
            if (tabId != currentTabId) {
                // A missing fragment or one of another type is only logged, so a tab that is not
                // yet attached is skipped without error.
                val fragment = supportFragmentManager.findFragmentById(navHostId) as? MainSessionNavHostFragment
                if (fragment != null) {
                    Log.d("MainActivity", "Showing maintenance on background tab: $tabId")
                    fragment.forceShowMaintenance()
                } else {
                    Log.d("MainActivity", "Fragment not found for tab: $tabId")
                }
            }
        }
    }

    /**
     * Reloads every tab, the visible one included, at that fragment's own startLocation. Each tab
     * returns to its root page, while earlier history entries remain.
     */
    fun exitMaintenanceOnAllTabs() {
        Log.d("MainActivity", "exitMaintenanceOnAllTabs called")

        navHostIds.forEach { (tabId, navHostId) ->
            val fragment = supportFragmentManager.findFragmentById(navHostId) as? MainSessionNavHostFragment
            if (fragment != null) {
                Log.d("MainActivity", "Exiting maintenance on tab: $tabId")

                val startLocation = fragment.startLocation
                Log.d("MainActivity", "Loading URL on tab $tabId: $startLocation")

                fragment.session.webView.stopLoading()
                fragment.session.webView.loadUrl(startLocation)
            } else {
                Log.d("MainActivity", "Fragment not found for tab: $tabId")
            }
        }
    }

    /**
     * Setting selectedItemId fires the item-selected listener from setupBottomNavigation, which
     * performs the actual switch through updateTabVisibility.
     */
    private fun switchToTab(tabId: Int) {
        if (tabId != currentTabId) {
            bottomNavigation.selectedItemId = tabId
            // Let the existing setOnItemSelectedListener handle all the logic
        }
    }

    /**
     * Order matters: the helper is needed by intent handling, views must exist before insets
     * padding and tab setup, and bottomNavigation must be assigned before the delayed intent
     * handling fires.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationHelper = NotificationHelper(this)

        // Add back handler
        onBackPressedDispatcher.addCallback(this) {
            // The callback stays enabled and only acts when the visible tab can go back, so
            // pressing back at a tab's root page does nothing rather than closing the activity.
            val fragment = supportFragmentManager.findFragmentById(navHostIds[currentTabId]!!) as? MainSessionNavHostFragment
            if (fragment?.canNavigateBack() == true) {
                fragment.navigateBack()
            }
        }

        // Handle edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Must come before applyEdgeToEdgePadding, which looks up the five container views by id.
        setContentView(R.layout.activity_main)
        applyEdgeToEdgePadding()
        createNotificationChannel()
        // Uses the same preferences file and key as applyThemeToBottomNavigation, with "system" as
        // the default. A stored value other than "light", "dark" or "system" leaves the window bar
        // colors untouched.
        val sharedPref = this.getSharedPreferences("com.miviria.miviria.USER_APP_SETTINGS", Context.MODE_PRIVATE)
        val mode: String? = sharedPref?.getString("userAppThemeSetting", "system")

        when (mode) {
            "light"  -> {
                window.statusBarColor = ContextCompat.getColor(this, R.color.white)
                window.navigationBarColor = ContextCompat.getColor(this, R.color.white)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The first argument is the appearance and the second the mask, so setting
                    // both flags to themselves turns the status and navigation bar icons dark for
                    // the white bars. Below API 30 only the colors change.
                    window.insetsController?.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    )
                }
            }
            "dark"  -> {
                window.statusBarColor = ContextCompat.getColor(this, R.color.darkest_grey)
                window.navigationBarColor = ContextCompat.getColor(this, R.color.darkest_grey)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The mask covers only the light-status-bar flag, so the status bar icons turn
                    // light while the navigation bar flag stays unchanged.
                    window.insetsController?.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    )
                }
            }
            "system" -> {
                // UI_MODE_NIGHT_UNDEFINED matches neither branch, so in that case the bars keep
                // their theme defaults.
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        // Dark mode colors
                        window.statusBarColor = ContextCompat.getColor(this, R.color.darkest_grey)
                        window.navigationBarColor = ContextCompat.getColor(this, R.color.darkest_grey)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            window.insetsController?.setSystemBarsAppearance(
                                0,
                                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            )
                        }
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        // Light mode colors
                        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
                        window.navigationBarColor = ContextCompat.getColor(this, R.color.white)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            window.insetsController?.setSystemBarsAppearance(
                                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                            )
                        }
                    }
                }
            }
            else -> {}
        }


        // The delegate starts on the home container, matching currentTabId's initial value.
        delegate = TurboActivityDelegate(this, R.id.home_nav_host)

        // Add the Javascript Interface to the webview (for in app billing)
        delegate.currentSessionNavHostFragment.session.webView.addJavascriptInterface(
            this,
            "AndroidInAppBilling"
        )

        delegate.currentSessionNavHostFragment.session.webView.addJavascriptInterface(
            this,
            "AndroidScanner"
        )

        delegate.currentSessionNavHostFragment.session.webView.addJavascriptInterface(
            this,
            "AndroidRefreshHandler"
        )


        // Adds any missing tab fragments and shows only home; the bottom bar listeners are wired
        // next.
        setupTabs()
        setupBottomNavigation()

        // Handle the launch intent after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            handleIntentData(intent)
        }, 300)

        // Set up purchase updated listener
        val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        handlePurchase(purchase)
                        // Navigate to success page
                        showPlusSuccessPage()
                    }
                }
            } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
                // Handle cancel situation
                enablePurchaseButton()
            } else {
                // Handle any other error
                enablePurchaseButton()
            }
        }

        // Used after a successful startup connection: every subscription the store reports as
        // PURCHASED is re-sent to the server through handlePurchase, and non-OK results are
        // ignored.
        val purchasesListener = PurchasesResponseListener {
                billingResult, updatedPurchases ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                for (purchase in updatedPurchases) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        handlePurchase(purchase)
                    }
                }
            }
        }


        // Set up client
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        // Start connection
        billingClient!!.startConnection(object : BillingClientStateListener {
            // queryPurchasesAsync is the suspending extension, so it runs in lifecycleScope and is
            // cancelled if the activity is destroyed. Its result is passed to purchasesListener by
            // hand.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingResponseCode.OK) {
                    // Queries for purchases.
                    lifecycleScope.launch {
                        billingClient!!.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                        ).let { purchasesListener.onQueryPurchasesResponse(it.billingResult, it.purchasesList) }
                    }
                }
            }
            // No reconnect happens here; the purchase entry point opens its own connection on
            // demand.
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * commitNowAllowingStateLoss attaches each fragment synchronously, so the visibility loop
     * below and later findFragmentById calls already see it. Containers that already hold a
     * fragment, for example after recreation, are left as they are.
     */
    private fun setupTabs() {
        // Check if fragments already exist before creating new ones
        navHostIds.forEach { (_, navHostId) ->
            if (supportFragmentManager.findFragmentById(navHostId) == null) {
                // Only create and add if the fragment doesn't already exist
                when (navHostId) {
                    R.id.home_nav_host -> {
                        supportFragmentManager.beginTransaction()
                            .add(navHostId, HomeSessionNavHostFragment())
                            .commitNowAllowingStateLoss()
                    }
                    R.id.stats_nav_host -> {
                        supportFragmentManager.beginTransaction()
                            .add(navHostId, StatsSessionNavHostFragment())
                            .commitNowAllowingStateLoss()
                    }
                    R.id.challenges_nav_host -> {
                        supportFragmentManager.beginTransaction()
                            .add(navHostId, ChallengesSessionNavHostFragment())
                            .commitNowAllowingStateLoss()
                    }
                    R.id.community_nav_host -> {
                        supportFragmentManager.beginTransaction()
                            .add(navHostId, CommunitySessionNavHostFragment())
                            .commitNowAllowingStateLoss()
                    }
                    R.id.profile_nav_host -> {
                        supportFragmentManager.beginTransaction()
                            .add(navHostId, ProfileSessionNavHostFragment())
                            .commitNowAllowingStateLoss()
                    }
                }
            }
        }

        // Hide all fragments except the home/initial tab
        navHostIds.forEach { (tabId, navHostId) ->
            findViewById<View>(navHostId).visibility =
                if (tabId == R.id.navigation_home) View.VISIBLE else View.GONE
        }
        
        // Check all fragments for maintenance mode after they're set up
        Handler(Looper.getMainLooper()).postDelayed({
            // Deferred 1.5 s after setup, giving the freshly added fragments time to create their
            // sessions before the maintenance check runs.
            checkMaintenanceModeOnAllFragments()
        }, 1500)
    }

    /**
     * Must run before any intent handling because it assigns bottomNavigation.
     */
    private fun setupBottomNavigation() {
        bottomNavigation = findViewById(R.id.bottom_navigation)

        // Apply theme to bottom navigation
        applyThemeToBottomNavigation()

        // Clear any existing listeners to prevent duplicates
        bottomNavigation.setOnItemSelectedListener(null)

        // Returning true marks the item as selected. Selecting the visible tab again does not
        // rebuild anything, since that case goes to the reselected listener instead.
        bottomNavigation.setOnItemSelectedListener { item ->
            if (item.itemId != currentTabId) {
                updateTabVisibility(item.itemId)
            }
            true
        }

        // Reselecting a tab injects a style rule hiding the web footer menu and tab-hidden
        // elements, then sends Turbo to the fragment's startLocation, returning that tab to its
        // root. Every reselect appends another style element.
        bottomNavigation.setOnItemReselectedListener { item ->
            navHostIds[item.itemId]?.let { navHostId ->
                supportFragmentManager.findFragmentById(navHostId).let { fragment ->
                    if (fragment is TurboSessionNavHostFragment) {
                        fragment.session.webView.evaluateJavascript("""
                    var style = document.createElement('style');
                    style.innerHTML = '#mobile-footer-menu, .native-tabs-hidden { display: none !important; }';
                    document.head.appendChild(style);
                    window.Turbo.visit('${fragment.startLocation}');
                """, null)
                    }
                }
            }
        }
    }

    /**
     * Steps run in a fixed order: hide the old container, show the new one, record currentTabId,
     * then rebuild the delegate. Containers are only hidden, so each tab keeps its page and
     * history.
     */
    private fun updateTabVisibility(tabId: Int) {
        // Hide current tab (don't destroy it)
        val currentNavHostId = navHostIds[currentTabId] ?: return
        findViewById<View>(currentNavHostId).visibility = View.GONE

        // Show new tab
        val newNavHostId = navHostIds[tabId] ?: return
        findViewById<View>(newNavHostId).visibility = View.VISIBLE

        currentTabId = tabId

        // Update delegate for new tab
        navHostIds[tabId]?.let { navHostId ->
            delegate = TurboActivityDelegate(this, navHostId).apply {
                // Re-add JavaScript interfaces for new tab
                currentSessionNavHostFragment.session.webView.apply {
                    addJavascriptInterface(this@MainActivity, "AndroidInAppBilling")
                    addJavascriptInterface(this@MainActivity, "AndroidScanner")
                    addJavascriptInterface(this@MainActivity, "AndroidRefreshHandler")
                    addJavascriptInterface(this@MainActivity, "AndroidBackHandler")
                }
            }
        }
    }

    /**
     * Resolves darkness from the same preference: "dark" is always dark and "light" always light.
     * Any other value follows the system night flag; for example, "system" with night mode active
     * gives the darkest_grey background and the dark tint list.
     */
    private fun applyThemeToBottomNavigation() {
        val sharedPref = this.getSharedPreferences(
            "com.miviria.miviria.USER_APP_SETTINGS",
            Context.MODE_PRIVATE
        )
        val savedSetting =
            sharedPref?.getString("userAppThemeSetting", "system")

        val isDark = when (savedSetting) {
            "dark" -> true
            "light" -> false
            else -> (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }

        // Use your custom icon tint lists
        bottomNavigation.setBackgroundColor(
            ContextCompat.getColor(this, if (isDark) R.color.darkest_grey else R.color.white)
        )
        // The same tint list is used for icons and labels, so both follow the checked state the
        // list defines.
        bottomNavigation.itemIconTintList = ContextCompat.getColorStateList(this, if (isDark) R.color.bottom_nav_icon_tint_dark else R.color.bottom_nav_icon_tint_light)
        bottomNavigation.itemTextColor = ContextCompat.getColorStateList(this, if (isDark) R.color.bottom_nav_icon_tint_dark else R.color.bottom_nav_icon_tint_light)
    }

    /**
     * The local list shadows the navHostIds property. Only the top padding is replaced, with the
     * status bar height, and left, right and bottom padding stay as they were. Returning insets
     * unconsumed lets child views see them too, and requestApplyInsets triggers the first pass.
     */
    private fun applyEdgeToEdgePadding() {
        val navHostIds = listOf(
            R.id.home_nav_host,
            R.id.stats_nav_host,
            R.id.challenges_nav_host,
            R.id.community_nav_host,
            R.id.profile_nav_host
        )

        navHostIds.forEach { id ->
            val view = findViewById<View>(id)
            ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
                v.setPadding(v.paddingLeft, systemBars.top, v.paddingRight, v.paddingBottom)
                insets
            }
            ViewCompat.requestApplyInsets(view)
        }
    }

    /**
     * Bridge methods are invoked on a WebView background thread, so work touching fragments and
     * WebViews is moved to the UI thread.
     */
    @JavascriptInterface
    fun manualRefreshExceptCurrent() {
        runOnUiThread { refreshAllTabsExceptCurrent() }
    }

    @JavascriptInterface
    fun redirectToSignIn() {
        runOnUiThread { redirectAllTabsToSignIn() }
    }

    @JavascriptInterface
    fun redirectToStartLocation() {
        runOnUiThread { redirectAllTabsToStartLocation() }
    }

    /**
     * Re-applies the bottom bar theme first, so a theme preference changed by the page shows up
     * without a restart. Non-Reloadable fragments and null lookups fail the is check and are
     * skipped.
     */
    private fun redirectAllTabsToSignIn() {
        applyThemeToBottomNavigation()

        // Redirect all navigation tabs to sign in
        navHostIds.values.forEach { navHostId ->
            supportFragmentManager.findFragmentById(navHostId).let { fragment ->
                if (fragment is Reloadable) {
                    fragment.redirectToSignIn()
                }
            }
        }
    }

    /**
     * Every Reloadable tab, the visible one included, resets to its own start location.
     */
    private fun redirectAllTabsToStartLocation() {
        applyThemeToBottomNavigation()
        
        navHostIds.forEach { (tabId, navHostId) ->
            supportFragmentManager.findFragmentById(navHostId).let { fragment ->
                if (fragment is Reloadable) {
                    fragment.resetToStartLocation()
                }
            }
        }
    }

    /**
     * Leaves the visible tab alone and reloads every other Reloadable tab; anything else is only
     * logged.
     */
    private fun refreshAllTabsExceptCurrent() {
        applyThemeToBottomNavigation()
        navHostIds.forEach { (tabId, navHostId) ->
            if (tabId != currentTabId) {
                when (val fragment = supportFragmentManager.findFragmentById(navHostId)) {
                    is Reloadable -> fragment.reload()
                    null -> Log.d("Reloadable", "No fragment found for navHostId $navHostId")
                    else -> Log.d("Reloadable", "Fragment at navHostId $navHostId is not Reloadable")
                }
            } else {
                Log.d("Reloadable", "Skipping current tabId $tabId")
            }
        }
    }

    /**
     * setIntent stores the new intent so a following onResume could see it, but handling it here
     * usually clears it first, so onResume then finds nothing to do.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntentData(intent)
    }

    /**
     * Only intents carrying a data URI are acted on; a null intent or one without data is ignored.
     */
    private fun handleDeepLink(intent: Intent?) {
        intent?.data?.let { uri ->
            navigateToDeepLink(uri)
        }
    }

    private fun navigateToDeepLink(uri: Uri) {
        if (!uri.isHierarchical) {
            setIntent(null)
            return
        }
        val target = uri.buildUpon()
            .scheme("https")
            .encodedAuthority("app.booklog.example")
            .build()

        // Switch to home tab first
        bottomNavigation.selectedItemId = R.id.navigation_home

        // Navigate after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            // Deferred 300 ms so the home tab is visible before loading. The cast to
            // TurboSessionNavHostFragment skips the load if the container holds something else.
            supportFragmentManager.findFragmentById(navHostIds[R.id.navigation_home]!!)?.let { fragment ->
                (fragment as? TurboSessionNavHostFragment)?.let { turboFragment ->
                    turboFragment.session.webView.loadUrl(target.toString())

                    // Clear notifications if it's a notifications deep link
                    if (uri.path == "/notifications") {
                        NotificationManagerCompat.from(this).cancelAll()
                        // Also clear badge count when user views notifications
                        notificationHelper.clearBadgeCount()
                    }
                }
            }
        }, 300)

        // Clear the intent data so it doesn't trigger again
        setIntent(null)
    }

    /**
     * Called from page JavaScript. The mode is stored before the prompt because
     * onRequestPermissionsResult needs it to choose the scan call. If the camera permission is
     * already granted, scanning starts at once through the page's Stimulus barcode-scanner
     * controller on the visible tab, and the mode is not reset.
     */
    @JavascriptInterface
    fun requestPermissions(owned: Boolean) {
        currentScanningMode = if (owned) ScanningMode.OWNED else ScanningMode.NORMAL

        val permissions = arrayOf(
            Manifest.permission.CAMERA
        )

        val permissionsToRequest = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != android.content.pm.PackageManager.PERMISSION_GRANTED
        }

        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissionsToRequest.toTypedArray(),
                REQUEST_PERMISSIONS_CODE
            )
        } else {
            // Permissions are already granted
            runOnUiThread {
                if (currentScanningMode == ScanningMode.NORMAL) {
                    delegate.currentSessionNavHostFragment.session.webView.evaluateJavascript("window.Stimulus.getControllerForElementAndIdentifier(document.querySelector('[data-controller=\"barcode-scanner\"]'), \"barcode-scanner\").startScanning();", null)
                } else {
                    delegate.currentSessionNavHostFragment.session.webView.evaluateJavascript("window.Stimulus.getControllerForElementAndIdentifier(document.querySelector('[data-controller=\"barcode-scanner\"]'), \"barcode-scanner\").startScanningOwned();", null)
                }
            }
        }
    }

    /**
     * Written by requestPermissions and reset to NONE only in the permission-granted result path;
     * a denial leaves the last mode in place.
     */
    private var currentScanningMode = ScanningMode.NONE

    /**
     * The two request codes only need to differ, so onRequestPermissionsResult can tell the camera
     * prompt from the notification prompt.
     */
    private val REQUEST_PERMISSIONS_CODE = 100

    private val NOTIFICATION_PERMISSION_CODE = 101

    /**
     * On API 33 and above, POST_NOTIFICATIONS is a runtime permission, and the token is posted
     * only from the grant result. Older versions have no such prompt, so the token is registered
     * directly.
     */
    fun requestNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_CODE
            )
        } else {
            // For older versions, just register the token
            registerFirebaseToken()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_PERMISSIONS_CODE -> {
                // Every requested permission must be granted. The mode is copied before the UI
                // block because that block resets the field when it finishes.
                if (grantResults.isNotEmpty() && grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED }) {
                    // Store the mode before resetting
                    val mode = currentScanningMode

                    // Execute JavaScript on UI thread
                    runOnUiThread {
                        when (mode) {
                            ScanningMode.NORMAL -> delegate.currentSessionNavHostFragment.session.webView.evaluateJavascript("window.Stimulus.getControllerForElementAndIdentifier(document.querySelector('[data-controller=\"barcode-scanner\"]'), \"barcode-scanner\").startScanning();", null)
                            ScanningMode.OWNED -> delegate.currentSessionNavHostFragment.session.webView.evaluateJavascript("window.Stimulus.getControllerForElementAndIdentifier(document.querySelector('[data-controller=\"barcode-scanner\"]'), \"barcode-scanner\").startScanningOwned();", null)
                            else -> {}
                        }

                        // Reset after JavaScript runs
                        currentScanningMode = ScanningMode.NONE
                    }
                }
            }
            // The fetch runs inside the current tab's page, so the relative /device_tokens URL
            // resolves against that page's origin, and credentials: 'include' sends its session
            // cookies. This path does not set hasRegisteredToken, so the next onResume posts the
            // token again.
            NOTIFICATION_PERMISSION_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // Permission granted - now get and register FCM token
                    FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                        runOnUiThread {
                            delegate.currentSessionNavHostFragment.session.webView.evaluateJavascript("""
                            fetch('/device_tokens', {
                                method: 'POST',
                                headers: {
                                    'Content-Type': 'application/json',
                                },
                                body: JSON.stringify({
                                    token: '$token',
                                    platform: 'android'
                                }),
                                credentials: 'include'
                            });
                        """, null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts the FCM token through the visible tab's page, like the permission-result path. The
     * flag is set only once the callback has fired, so a failed token fetch keeps onResume
     * retrying.
     */
    fun registerFirebaseToken() {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            runOnUiThread {
                delegate.currentSessionNavHostFragment.session.webView.evaluateJavascript("""
                fetch('/device_tokens', {
                    method: 'POST',
                    headers: {
                        'Content-Type': 'application/json',
                    },
                    body: JSON.stringify({
                        token: '$token',
                        platform: 'android'
                    }),
                    credentials: 'include'
                });
            """, null)
                hasRegisteredToken = true
            }
        }
    }

    /**
     * Runs after onCreate and after each onNewIntent. Any intent still stored is handled here, and
     * then the token is registered once, if the notification permission allows it.
     */
    override fun onResume() {
        super.onResume()

        // Check for notification intent data when app resumes
        handleIntentData(intent)

        // Only register if we haven't already
        if (!hasRegisteredToken) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    registerFirebaseToken()
                }
            } else {
                // For older versions, just register
                registerFirebaseToken()
            }
        }
    }


    /**
     * Page entry point for buying a subscription, and it reconnects on every call. On a successful
     * setup it saves userId as "railsUserId" in this activity's preferences for handlePurchase,
     * changes the button label, and queries the product. A disconnect calls this method again; any
     * other setup failure leaves the button unchanged.
     */
    @JavascriptInterface
    fun openBillingClientConnectionAndStartPurchase(subscriptionType: String, userId: String) {
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    openBillingClientConnectionAndStartPurchase(subscriptionType, userId) // Retry the connection
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode ==  BillingResponseCode.OK) {
                        // set the railsUserId so we can track which Google purchase belongs to which userid
                        val sharedPref =
                            delegate.activity.getPreferences(Context.MODE_PRIVATE) ?: return
                        with(sharedPref.edit()) {
                            putString("railsUserId", userId)
                            apply()
                        }

                        // button text change / set disabled
                        disablePurchaseButton()

                        // query queryProductDetails
                        startPurchase(subscriptionType)
                    }
                }
            })
    }

    /**
     * The product id is "tsg.plus." plus the page-supplied type; for example, type "x" queries
     * "tsg.plus.x". Nothing starts unless a non-empty railsUserId is stored. The first returned
     * product and its first offer token go into launchBillingFlow, whose result reaches
     * purchasesUpdatedListener.
     */
    private fun startPurchase(subscriptionType: String) {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("tsg.plus.${subscriptionType}")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )
                )
                .build()


        val sharedPref =
            delegate.activity.getPreferences(Context.MODE_PRIVATE) ?: return

        // initialize purchase if userId is set
        if (sharedPref.getString("railsUserId", "") != "") {
            billingClient!!.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                // check billingResult
                // process returned productDetailsList
                if (billingResult.responseCode ==  BillingResponseCode.OK) {
                    // store the whole product object for later on when we launch the purchaseflow
                    val productDetails = productDetailsList[0]
                    val offerToken =
                        productDetailsList[0].subscriptionOfferDetails?.get(0)?.offerToken

                    val productDetailsParamsList =
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                // to get an offer token, call ProductDetails.subscriptionOfferDetails()
                                // for a list of offers that are available to the user
                                .setOfferToken(offerToken!!)
                                .build()
                        )

                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build()

                    // Launch the billing flow
                    billingClient!!.launchBillingFlow(this, billingFlowParams)
                }
            }
        }
    }

    /**
     * Sends the stored user id (empty if none was saved), the purchase token, the package name and
     * the first product id as JSON to the server's subscription endpoint. A new Volley queue is
     * created per call. The success and error callbacks are empty, so the result is not acted on.
     */
    private fun handlePurchase(purchase: Purchase) {
        val queue = Volley.newRequestQueue(this)
        val url = "https://app.booklog.example/google/update-subscription"
        val sharedPref = delegate.activity.getPreferences(Context.MODE_PRIVATE) ?: return
        // The try covers all four put calls together, so a JSONException stops at the failing
        // field and the request is still sent with the fields added before it.
        val postData = JSONObject().apply {
            try {
                put("user_id", sharedPref.getString("railsUserId", ""))
                put("purchase_token", purchase.purchaseToken)
                put("package_name", purchase.packageName)
                put("subscription_id", purchase.products[0])
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            url,
            postData,
            { response ->
            },
            { error ->
            }
        )

        // Add the request to the queue
        queue.add(jsonObjectRequest)
    }

    /**
     * Billing callbacks may arrive off the main thread, so the script is posted to the WebView's
     * own UI thread. If the page has no element with that id, the script throws inside the page
     * and nothing changes natively.
     */
    private fun disablePurchaseButton() {
        val webView = delegate.currentSessionNavHostFragment.session.webView
    
        webView.post {
            webView.evaluateJavascript("document.getElementById(\"google-app-payment-button\").innerText = \"Purchasing...\"", null);
        }
    }
    
    /**
     * Restores the label changed by disablePurchaseButton after a cancelled or failed purchase.
     */
    private fun enablePurchaseButton() {
        val webView = delegate.currentSessionNavHostFragment.session.webView
    
        webView.post {
            webView.evaluateJavascript("document.getElementById(\"google-app-payment-button\").innerText = \"Buy Plus\"", null);
        }
    }

    /**
     * Sends the visible tab to /success through Turbo.
     */
    private fun showPlusSuccessPage() {
        val webView = delegate.currentSessionNavHostFragment.session.webView
    
        webView.post {
            webView.evaluateJavascript("window.Turbo.visit(\"/success\")", null);
        }
    }

    /**
     * billingClient is built in onCreate, so the connection it opened is closed here along with
     * the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        billingClient!!.endConnection()
    }

    /**
     * Lets a page run the same path as the system back key: the callback registered in onCreate,
     * which moves the visible tab back when it can.
     */
    @JavascriptInterface
    fun onJsBackButtonPressed() {
        runOnUiThread {
            // Trigger the native back button behavior
            this@MainActivity.onBackPressedDispatcher.onBackPressed()
        }
    }
}
