package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

/**
 * Relevé de charge : charge par cœur et occupation mémoire.
 */
@Immutable
data class MachineLoad(
    val coreLoads: List<Float>,
    val memoryValue: String,
    val memoryCaption: String,
    val memoryRatio: Float,
    val memoryCeiling: Float?,
)
