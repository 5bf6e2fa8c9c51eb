// Stand-in for the web-session library dev.fenlario.turbo, which no registry serves: only what the app calls.
package dev.fenlario.turbo.config

class TurboPathConfiguration {
    data class Location(val assetFilePath: String? = null, val remoteFileUrl: String? = null)
}
