/*
 * Flow sink that passes each machine usage to the view model's state updater, so the latest
 * emission wins.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.model.MachineUsage

import kotlinx.coroutines.flow.FlowCollector

// ==================== Class ====================

/**
 * Stores each emitted [MachineUsage] in the UI state.
 */
internal class MachineUsageCollector(private val viewModel: CalculatorViewModel) : FlowCollector<MachineUsage> {
    override suspend fun emit(usage: MachineUsage) {
        // copy keeps every other state field unchanged and replaces only machineUsage.
        viewModel.updateState { state ->
            state.copy(machineUsage = usage)
        }
    }
}
