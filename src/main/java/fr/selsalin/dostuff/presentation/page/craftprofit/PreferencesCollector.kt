package fr.selsalin.dostuff.presentation.page.craftprofit

import fr.selsalin.dostuff.domain.model.AppPreferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies the price contribution setting from [AppPreferences]. A new game server
 * is stored in the state, then the whole page is reloaded for it.
 */
internal class PreferencesCollector(private val viewModel: CraftProfitViewModel) : FlowCollector<AppPreferences> {
    override suspend fun emit(value: AppPreferences) {
        // The contribution is applied on every emission, even when the server is unchanged.
        viewModel.updateState { it.copy(canCapture = value.priceContribution) }
        val serverChanged = value.gameServer != viewModel.currentState.server
        // If the server is the same, there is no reload.
        if (!serverChanged) return
        // The server is stored before the full reload is requested.
        viewModel.updateState { it.copy(server = value.gameServer) }
        viewModel.refresh(clear = true)
    }
}
