/*
 * Home tab session that keeps the inherited start location, which tests expect at the site root.
 */
package com.miviria.miviria

class HomeSessionNavHostFragment : MainSessionNavHostFragment() {
    override val sessionName = "home"
}
