package fr.selsalin.dostuff.presentation.figure

import androidx.compose.runtime.internal.StabilityInferred

/**
 * The prepared figure: its frames ready to draw and the bounds of their content.
 *
 * @property frameCount The frame count.
 * @property frameRate The frames played per second.
 * @property frames The frames, each a list of entries in draw order.
 * @property bounds The world bounds of the content.
 */
@StabilityInferred(parameters = 0)
class ComposedFigure(
    val frameCount: Int,
    val frameRate: Int,
    internal val frames: List<List<ComposedEntry>>,
    internal val bounds: ComposedBounds,
)
