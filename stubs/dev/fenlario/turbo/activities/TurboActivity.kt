// Stand-in for the web-session library dev.fenlario.turbo, which no registry serves: only what the app calls.
package dev.fenlario.turbo.activities

import dev.fenlario.turbo.delegates.TurboActivityDelegate

interface TurboActivity {
    var delegate: TurboActivityDelegate
}
