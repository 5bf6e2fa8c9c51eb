// Stand-in for Firebase Cloud Messaging, whose tokens come from Google's servers, which are not here.
// The token is made on this device, random, and kept in the app's files for as long as it is installed.
package com.google.firebase.messaging

import android.app.Application
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    val token: Task<String>
        get() {
            val preferences = context.getSharedPreferences("firebase-messaging-stand-in", Context.MODE_PRIVATE)
            val token = preferences.getString("token", null) ?: UUID.randomUUID().toString().also {
                preferences.edit().putString("token", it).apply()
            }
            return Tasks.forResult(token)
        }

    /**
     * getInstance builds a new object on every call, whereas Firebase hands back one shared
     * instance for the default app.
     */
    companion object {
        /** The running application, as the real library finds it without being handed a context. */
        @JvmStatic
        fun getInstance() = FirebaseMessaging(
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
        )
    }
}
