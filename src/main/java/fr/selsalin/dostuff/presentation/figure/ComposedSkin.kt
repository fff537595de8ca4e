package fr.selsalin.dostuff.presentation.figure

import androidx.compose.runtime.internal.StabilityInferred

/**
 * The playable geometry of one skin.
 *
 * @property positions The vertex positions, as x/y pairs.
 * @property colorSlots The colour slot per vertex.
 * @property uv The texture coordinates.
 * @property indices The triangle indices.
 * @property pages The texture pages.
 */
@StabilityInferred(parameters = 0)
internal class ComposedSkin(
    val positions: FloatArray,
    val colorSlots: IntArray,
    val uv: FloatArray,
    val indices: IntArray,
    val pages: List<ComposedPage>,
)
