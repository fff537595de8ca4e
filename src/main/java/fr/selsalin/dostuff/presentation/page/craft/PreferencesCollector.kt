package fr.selsalin.dostuff.presentation.page.craft

import fr.selsalin.dostuff.domain.model.AppPreferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Préférences : relit le flag de contribution des prix et
 * re-fetch les prix si le serveur de jeu change.
 *
 * Habille `preferences.collect { ... }` à partir de `CraftViewModel.start()`.
 */
internal class PreferencesCollector(
    private val viewModel: CraftViewModel,
) : FlowCollector<AppPreferences> {
    override suspend fun emit(preferences: AppPreferences) {
        viewModel.updateState { it.copy(canCapture = preferences.priceContribution) }
        // Prices are fetched again only when the server really changes; other preference changes
        // do not trigger a fetch.
        if (preferences.gameServer != viewModel.state.value.server) {
            viewModel.updateState { it.copy(server = preferences.gameServer) }
            viewModel.refreshPrices(clear = true)
        }
    }
}
