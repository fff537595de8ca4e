package fr.selsalin.dostuff.presentation.figure

import androidx.compose.runtime.internal.StabilityInferred

/**
 * A figure carried by another, drawn with its own frames under the carrier's transform.
 *
 * @property name The carried figure's name.
 * @property figure The carried figure.
 * @property transform The affine placing the carried figure in the carrier's space.
 */
@StabilityInferred(parameters = 0)
internal class ComposedCarried(
    val name: String,
    val figure: ComposedFigure,
    val transform: FloatArray,
) : ComposedEntry
