package fr.selsalin.dostuff.presentation.figure

import androidx.compose.runtime.internal.StabilityInferred

/**
 * One texture page as pixels.
 *
 * @property pixels The decoded pixels.
 * @property width The page width.
 * @property height The page height.
 */
@StabilityInferred(parameters = 0)
internal class ComposedPage(
    val pixels: IntArray,
    val width: Int,
    val height: Int,
)
