/*
 * Contract for reloading, sending to sign-in and returning to the start location.
 */
package com.miviria.miviria

interface Reloadable {
    fun reload()
    fun redirectToSignIn()
    fun resetToStartLocation()
}
