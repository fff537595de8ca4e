/*
 * Applies each preferences value to the view model. It stores the server, sets hasServer and
 * canCapture, and runs a clearing refresh when the server changed.
 */
package fr.selsalin.dostuff.presentation.page.jobxp

import fr.selsalin.dostuff.domain.model.AppPreferences
import kotlinx.coroutines.flow.FlowCollector

internal class XpMetierPreferencesCollector(
    private val viewModel: XpMetierViewModel
) : FlowCollector<AppPreferences> {
    override suspend fun emit(value: AppPreferences) {
        // Must run before server is overwritten on the next line; null to null counts as
        // unchanged.
        val serverChanged = value.gameServer != viewModel.server
        viewModel.server = value.gameServer
        viewModel.updateState {
            it.copy(
                hasServer = value.gameServer != null,
                canCapture = value.priceContribution
            )
        }
        if (serverChanged) viewModel.refresh(clear = true)
    }
}
