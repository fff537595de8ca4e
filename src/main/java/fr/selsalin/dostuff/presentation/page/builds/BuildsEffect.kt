package fr.selsalin.dostuff.presentation.page.builds

import fr.selsalin.dostuff.presentation.mvi.UiEffect
import fr.selsalin.dostuff.presentation.navigation.Destination

/**
 * Sealed, so a when over these effects must handle both Navigate and OpenUrl.
 */
sealed interface BuildsEffect : UiEffect {
    /**
     * Navigate to [destination], optionally scoped to the build [buildId].
     */
    data class Navigate(
        val destination: Destination,
        val buildId: String? = null,
    ) : BuildsEffect

    /** Open an external URL. */
    data class OpenUrl(val url: String) : BuildsEffect
}
