/*
 * A labelled, preformatted price with optional detail and hint, for price blocks.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

@Immutable
data class PriceLineModel(
    val label: String,
    val value: String,
    val detail: String? = null,
    val hint: String? = null,
)
