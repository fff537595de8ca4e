/*
 * Describes one source card range: a label, its formatted text, float start and end bounds, and a
 * critical flag that is off by default.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.runtime.Immutable

@Immutable
data class SourceCardRange(
    val label: String,
    val formattedValue: String,
    val start: Float,
    val end: Float,
    val isCritical: Boolean = false
)
