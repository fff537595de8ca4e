package fr.selsalin.dostuff.presentation.figure

import androidx.compose.runtime.internal.StabilityInferred

import fr.selsalin.dostuff.domain.model.figure.FigureChunk

/**
 * One prepared chunk draw.
 *
 * @property skin The skin the draw samples.
 * @property chunk The visible slice to sample.
 * @property transform The composed world matrix.
 * @property multiplicative The multiplicative colour factors.
 * @property additive The additive colour offsets.
 * @property colorMatrix The color-matrix filter, or null when there is none.
 * @property palette The palette colours.
 */
@StabilityInferred(parameters = 0)
internal class ComposedDraw(
    val skin: ComposedSkin,
    val chunk: FigureChunk,
    val transform: FloatArray,
    val multiplicative: FloatArray,
    val additive: FloatArray,
    val colorMatrix: FloatArray?,
    val palette: FloatArray,
)
