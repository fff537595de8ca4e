package fr.selsalin.dostuff.app

/**
 * A page rendered in a window of its own.
 *
 * [focusRequest] is handed to the page's window to ask for focus.
 */
data class SeparatePageState(
    val route: PageRoute,
    val focusRequest: Long,
)
