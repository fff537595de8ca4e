package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.build.CharacterClass

import kotlinx.coroutines.flow.FlowCollector

// ==================== Class ====================

/**
 * Maps each [CalculatorUiState] to its (availability, class, level) triple and
 * forwards it downstream.
 */
class AttackSourcesMapCollector<T>(private val downstream: FlowCollector<Triple<EncyclopediaAvailability, CharacterClass, Int>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast assumes every value is a CalculatorUiState; any other value throws
        // ClassCastException before anything is emitted downstream.
        val it = value as CalculatorUiState
        downstream.emit(Triple(it.availability, it.characterClass, it.level))
    }
}
