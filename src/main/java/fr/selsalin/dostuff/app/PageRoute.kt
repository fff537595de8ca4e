package fr.selsalin.dostuff.app

import fr.selsalin.dostuff.presentation.navigation.Destination

/**
 * What the window is asked to show: a destination, optionally the id of a build to open, and a
 * [requestId] that tells two otherwise equal requests apart.
 */
data class PageRoute(
    val destination: Destination,
    val openBuildId: String? = null,
    val requestId: Long = 0,
)
