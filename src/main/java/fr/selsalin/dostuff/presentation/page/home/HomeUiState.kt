/*
 * Home screen state with a single readiness flag; its default is true, but the view model starts
 * it at false.
 */
package fr.selsalin.dostuff.presentation.page.home

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.presentation.mvi.UiState

@Immutable
data class HomeUiState(
    val isReady: Boolean = true,
) : UiState
