/*
 * Pairs an offer's formatted price with its list of stats.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

@Immutable
data class PriceOfferModel(
    val price: String,
    val stats: List<DetailStat>,
)
