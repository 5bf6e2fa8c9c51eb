// Stand-in for the web-session library dev.fenlario.turbo, which no registry serves: only what the app calls.
package dev.fenlario.turbo.delegates

import androidx.appcompat.app.AppCompatActivity
import dev.fenlario.turbo.session.TurboSessionNavHostFragment

class TurboActivityDelegate(val activity: AppCompatActivity, private val navHostFragmentId: Int) {
    val currentSessionNavHostFragment: TurboSessionNavHostFragment
        get() = activity.supportFragmentManager.findFragmentById(navHostFragmentId) as TurboSessionNavHostFragment
}
