package fr.selsalin.dostuff.presentation.page.craft

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collecteur des demandes de rafraîchissement des prix, sans forçage.
 *
 * Habille `pricesRefresh.collect { ... }` à partir de `CraftViewModel.start()`.
 */
internal class PricesRefreshCollector(
    private val viewModel: CraftViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // This path is not forced, unlike the server change and empty-build paths, which force the
        // refresh.
        viewModel.refreshPrices(clear = false)
    }
}
