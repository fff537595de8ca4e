package fr.selsalin.dostuff.presentation.page.craftprofit

import kotlinx.coroutines.flow.FlowCollector

/** Refreshes the page on each signal, without a full reload. */
internal class RefreshCollector(private val viewModel: CraftProfitViewModel) : FlowCollector<Unit> {
    /**
     * The value carries nothing; every signal triggers a partial refresh.
     */
    override suspend fun emit(value: Unit) { viewModel.refresh(clear = false) }
}
