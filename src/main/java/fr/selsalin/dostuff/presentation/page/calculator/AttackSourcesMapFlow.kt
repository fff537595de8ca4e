package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.build.CharacterClass

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// ==================== Class ====================

/**
 * The UI state reduced to what the attack sources depend on: the data availability,
 * the selected class and the selected level.
 */
class AttackSourcesMapFlow(private val upstream: Flow<CalculatorUiState>) : Flow<Triple<EncyclopediaAvailability, CharacterClass, Int>> {
    /**
     * Each collect starts a separate collection of upstream, so nothing is shared or cached
     * between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Triple<EncyclopediaAvailability, CharacterClass, Int>>) {
        // Suspends until upstream completes; its exceptions and cancellation reach the caller.
        upstream.collect(
            AttackSourcesMapCollector(collector)
        )
    }
}
