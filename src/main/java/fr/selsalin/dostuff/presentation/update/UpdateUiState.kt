package fr.selsalin.dostuff.presentation.update

import fr.selsalin.dostuff.domain.model.AppUpdate
import fr.selsalin.dostuff.presentation.mvi.UiState

/** Presentation state for the update screen. */
data class UpdateUiState(val update: AppUpdate = AppUpdate()) : UiState
