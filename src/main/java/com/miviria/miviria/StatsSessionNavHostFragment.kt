/*
 * Tab that runs the stats session, starting at the stats page.
 */
package com.miviria.miviria

class StatsSessionNavHostFragment : MainSessionNavHostFragment() {
    override val sessionName = "stats"
    override val startLocation = "https://app.bookshelf.example/stats"
}
