/*
 * Tab that runs the profile session, starting at the profile page.
 */
package com.miviria.miviria

class ProfileSessionNavHostFragment : MainSessionNavHostFragment() {
    override val sessionName = "profile"
    override val startLocation = "https://app.bookshelf.example/profile"
}
