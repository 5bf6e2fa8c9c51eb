/*
 * Lowers or resets the stored badge count, and a decrement never goes below zero, so a count of 0
 * stays 0.
 */
package com.miviria.miviria

import android.content.Context

/** Keeps the app's badge count, the number of unread notifications, in the app's preferences. */
class NotificationHelper(context: Context) {
    /**
     * Uses the same name as Android's default preferences file for the package, which the tests
     * also read.
     */
    private val preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    fun decrementBadgeCount() {
        val count = preferences.getInt(BADGE_COUNT, 0)
        preferences.edit().putInt(BADGE_COUNT, maxOf(count - 1, 0)).apply()
    }

    fun clearBadgeCount() {
        preferences.edit().putInt(BADGE_COUNT, 0).apply()
    }

    private companion object {
        const val BADGE_COUNT = "badgeCount"
    }
}
