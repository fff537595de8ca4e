/*
 * On each refresh signal, refreshes the view model only when a job is selected and the plan is not
 * locked.
 */
package fr.selsalin.dostuff.presentation.page.jobxp

import kotlinx.coroutines.flow.FlowCollector

internal class XpMetierRefreshCollector(private val viewModel: XpMetierViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        if (viewModel.currentState.selectedJobId != null && !viewModel.currentState.planLocked) {
            viewModel.refresh()
        }
    }
}
