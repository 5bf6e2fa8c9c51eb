/*
 * Tab that runs the community session, starting at the community page.
 */
package com.miviria.miviria

class CommunitySessionNavHostFragment : MainSessionNavHostFragment() {
    override val sessionName = "community"
    override val startLocation = "https://app.bookshelf.example/community"
}
