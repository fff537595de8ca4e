/*
 * Mirrors an observed app update stream into screen state and runs one use case per user action.
 * Only the init collection writes state here, so action results show up through that stream.
 */
package fr.selsalin.dostuff.presentation.update

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.usecase.about.CheckAppUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.about.DismissAppUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.about.DownloadAppUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.about.InstallAppUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.about.ObserveAppUpdateUseCase
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import kotlinx.coroutines.launch

/**
 * View model of the update screen. It exposes the observed app update and forwards
 * user actions to the about use cases.
 */
class UpdateViewModel(
    observe: ObserveAppUpdateUseCase,
    private val check: CheckAppUpdateUseCase,
    private val download: DownloadAppUpdateUseCase,
    private val install: InstallAppUpdateUseCase,
    private val dismiss: DismissAppUpdateUseCase,
) : MviViewModel<UpdateUiState, UpdateAction>(UpdateUiState()) {

    init {
        // Each emission replaces the whole state, ignoring the previous one. Collection is tied to
        // viewModelScope and ends when the view model is cleared.
        viewModelScope.launch { observe().collect { update -> updateState { UpdateUiState(update) } } }
    }

    override fun onAction(action: UpdateAction) {
        // Each action gets its own coroutine, so onAction returns at once and does not wait for an
        // earlier action to finish.
        viewModelScope.launch {
            when (action) {
                UpdateAction.CHECK -> check()
                UpdateAction.DOWNLOAD -> download()
                UpdateAction.INSTALL -> install()
                UpdateAction.DISMISS -> dismiss()
            }
        }
    }
}
