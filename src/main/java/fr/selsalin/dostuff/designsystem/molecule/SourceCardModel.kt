/*
 * Holds one source card's display strings, its normal range, an optional critical range, its
 * metrics, and optional badge and restriction texts.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.runtime.Immutable

@Immutable
data class SourceCardModel(
    val name: String,
    val technical: String,
    val family: String,
    val figure: String,
    val unit: String,
    val normal: SourceCardRange,
    val critical: SourceCardRange?,
    val metrics: List<SourceCardMetric>,
    val readingsBadge: String? = null,
    val restriction: String? = null
)
