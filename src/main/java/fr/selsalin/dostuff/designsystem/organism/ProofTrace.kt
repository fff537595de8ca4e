package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

/**
 * A trace of [best] and [bound] values sampled at [times].
 */
@Immutable
data class ProofTrace(
    val times: List<Float>,
    val best: List<Float>,
    val bound: List<Float>,
) {
    /** A renderable curve needs at least two samples and series of equal length. */
    val isDrawable: Boolean get() = times.size >= 2 && best.size == times.size && bound.size == times.size
}
