/*
 * Holds the welcome screen's display state as an immutable UiState value.
 */
package fr.selsalin.dostuff.presentation.welcome

import fr.selsalin.dostuff.domain.model.LicenseNotice
import fr.selsalin.dostuff.presentation.mvi.UiState

/**
 * The defaults describe a hidden screen on the main panel, with no version, logo or notices, and
 * authorization not allowed.
 */
data class WelcomeUiState(
    val isVisible: Boolean = false,
    val panel: WelcomePanel = WelcomePanel.MAIN,
    val version: String? = null,
    val logo: ByteArray? = null,
    val notices: List<LicenseNotice> = emptyList(),
    val canAuthorize: Boolean = false,
    val authorizeNotice: String? = null,
) : UiState
