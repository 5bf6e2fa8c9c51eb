/*
 * Tab that runs the challenges session, starting at the challenges page.
 */
package com.miviria.miviria

class ChallengesSessionNavHostFragment : MainSessionNavHostFragment() {
    override val sessionName = "challenges"
    override val startLocation = "https://app.bookshelf.example/challenges"
}
