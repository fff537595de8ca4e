package fr.selsalin.dostuff.presentation.figure

import androidx.compose.runtime.internal.StabilityInferred

/**
 * A group of chunk draws sharing mask flags.
 *
 * @property maskFlags The group's mask flags.
 * @property draws The group's draws, in order.
 */
@StabilityInferred(parameters = 0)
internal class ComposedGroup(
    val maskFlags: Int,
    val draws: List<ComposedDraw>,
) : ComposedEntry
