package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

/** A server's price block: average, lots and offers. */
@Immutable
data class PriceBlockModel(
    val serverName: String?,
    val average: PriceLineModel?,
    val lots: List<PriceLineModel>,
    val lotsDetail: String?,
    val lotsHint: String?,
    val note: String?,
    val offers: List<PriceOfferModel> = emptyList(),
    val offersLabel: String? = null,
)
