/*
 * Builds the market cells shown for watched items from a price lookup state. Both public builders
 * start from priceOf, which yields a price only for Found or Off lookups. They then put the two
 * average cells from averageCells first and a relative-date cell last. money and date turn absent
 * or non-positive values into "-" cells whose hint explains the gap. Equipment cells also combine
 * the detailed offers, the lot prices and the market's best-value offer, calling offerDetail to
 * attach a detail model to each cell tied to an offer.
 */
package fr.selsalin.dostuff.presentation.page.watchlist

import androidx.compose.runtime.internal.StabilityInferred
import fr.selsalin.dostuff.designsystem.organism.EquipmentDetailModel
import fr.selsalin.dostuff.designsystem.organism.MarketCell
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.prices.EquipmentMarket
import fr.selsalin.dostuff.domain.model.prices.ItemPrice
import fr.selsalin.dostuff.domain.model.prices.ItemPriceLookup
import fr.selsalin.dostuff.domain.model.prices.ListingPrice
import fr.selsalin.dostuff.domain.model.prices.Offer
import fr.selsalin.dostuff.presentation.format.DateText
import fr.selsalin.dostuff.presentation.format.NumberText
import java.math.BigDecimal

/** Libellés des cellules de marché de la liste de suivi, déterminés par l'état du relevé. */
@StabilityInferred(parameters = 1)
object WatchlistLabels {

    /** Cellules d'un matériau : prix moyen, un prix pour chaque taille de lot, puis la date du relevé. */
    fun resourceCells(lookup: ItemPriceLookup?, now: Long): List<MarketCell> {
        // For NoServer, Missing or a null lookup this is null, so every cell below falls back to
        // its absent text.
        val price = priceOf(lookup)
        val listing = price?.listing
        return averageCells(price, lookup, now) +
            ListingPrice.LOT_SIZES.mapIndexed { index, size ->
                money(listing?.lots?.getOrNull(index), listing?.observedAtEpochMilli, "Aucun lot de $size relevé")
            } + date(listing?.observedAtEpochMilli, now)
    }

    /** Cellules d'un équipement : prix moyen, moins cher, plus cher, meilleur rapport, exemplaires et date. */
    fun equipmentCells(
        lookup: ItemPriceLookup?,
        market: EquipmentMarket?,
        now: Long,
        templates: Map<Int, EffectTemplate>,
        characteristics: List<Characteristic>,
        offerDetail: (Offer) -> EquipmentDetailModel
    ): List<MarketCell> {
        val price = priceOf(lookup)
        val listing = price?.listing
        // True only when offers is non-null and non-empty; a null listing gives false and selects
        // the plain observation time.
        val detailed = listing?.offers?.isNotEmpty() == true
        // Les annonces détaillées ont leur propre heure de relevé.
        val at = if (detailed) listing?.offersObservedAtEpochMilli else listing?.observedAtEpochMilli
        // Offers priced at zero or below are left out of the minimum, the maximum and the count
        // alike.
        val minOffer = listing?.offers?.filter { it.unitPrice > 0 }?.minByOrNull { it.unitPrice }
        val maxOffer = listing?.offers?.filter { it.unitPrice > 0 }?.maxByOrNull { it.unitPrice }
        val count = when {
            detailed -> listing?.offers?.count { it.unitPrice > 0 }
            // An empty lots list also counts as all zero, since all is true on it; a null lots
            // list falls through to null and shows "-".
            listing?.lots?.all { it <= 0 } == true -> 0
            else -> null
        }
        val bestValue = market?.bestValue
        val bestHint = if (bestValue == null) {
            // A null market means the item has no market data to compare, which is different from
            // a market whose best value is missing.
            if (market == null) "Suis cet objet pour comparer ses annonces"
            else "Aucune annonce avec des caractéristiques évaluables"
        } else {
            // Weight is stored in hundredths, so 1250 becomes 12.5 and then "12,5"; a null weight
            // gives "0".
            val weight = BigDecimal.valueOf(market.bestWeightHundredths ?: 0L, 2)
                .stripTrailingZeros().toPlainString().replace('.', ',')
            val names = characteristics.associate { it.id to it.name }
            // A stat is dropped when its template or characteristic name is not found, so the hint
            // may list fewer stats than bestValue holds.
            val stats = bestValue.stats.mapNotNull { stat ->
                val template = templates[stat.effectId] ?: return@mapNotNull null
                val characteristic = names[template.characteristicId] ?: return@mapNotNull null
                // Removal effects always show as negative, so a value of 30 or -30 both read
                // "-30".
                val value = if (template.isRemoval) -kotlin.math.abs(stat.value.toLong()) else stat.value.toLong()
                "$value $characteristic"
            }
            listOf(
                "${NumberText.kamas(bestValue.unitPrice)} · poids $weight",
                "Meilleur poids de caractéristiques / prix, malus déduits. Effets sans poids ignorés."
            ).plus(stats).plus(at?.let(DateText::dateTime)).filterNotNull().joinToString("\n")
        }
        // When no positive offer exists, the minimum cell falls back to the listing's unit price.
        // If that price is shown, the hint gets an extra line, and the existing hint line is kept
        // only when it is not empty.
        return averageCells(price, lookup, now) + listOf(
            money(minOffer?.unitPrice ?: listing?.unit, at, "Aucun prix de départ relevé").let { cell ->
                cell.copy(
                    hint = if (minOffer != null || cell.text == "-") cell.hint
                    else listOf(cell.hint, "Jets non disponibles : ouvre cet équipement dans l'HDV pour relever ses annonces")
                        .filter { it.isNotEmpty() }.joinToString("\n"),
                    item = minOffer?.let(offerDetail)
                )
            },
            money(maxOffer?.unitPrice, at, "Ouvre cet équipement dans l'HDV pour relever ses annonces")
                .copy(item = maxOffer?.let(offerDetail)),
            MarketCell(
                text = bestValue?.let { NumberText.kamas(it.unitPrice) } ?: "-",
                hint = bestHint,
                price = true,
                item = bestValue?.let(offerDetail)
            ),
            // Le compte vient des annonces détaillées ; sans elles, il vaut 0 quand aucun lot
            // n'a de prix, sinon il manque.
            MarketCell(
                text = count?.toString() ?: "-",
                hint = at?.let { "Exemplaires au ${DateText.dateTime(it)}" } ?: "Annonces détaillées non relevées",
                emphasized = count != null
            ),
            date(at, now)
        )
    }

    /**
     * The absent text is chosen from the lookup state and shared by both average cells, so they
     * always explain a gap the same way.
     */
    private fun averageCells(price: ItemPrice?, lookup: ItemPriceLookup?, now: Long): List<MarketCell> {
        val absent = when {
            lookup == null -> "Sélectionne cet objet pour consulter son prix"
            lookup == ItemPriceLookup.NoServer -> "Serveur à choisir dans les réglages"
            lookup is ItemPriceLookup.Off -> "Réception désactivée"
            else -> "Aucun relevé"
        }
        val average = price?.average
        return listOf(
            money(average?.kamas, average?.observedAtEpochMilli, absent),
            date(average?.observedAtEpochMilli, now, absent)
        )
    }

    private fun priceOf(lookup: ItemPriceLookup?): fr.selsalin.dostuff.domain.model.prices.ItemPrice? =
        when (lookup) {
            is ItemPriceLookup.Found -> lookup.price
            is ItemPriceLookup.Off -> lookup.price
            else -> null
        }

    /**
     * Zero or negative values are treated like null; a shown price gets the formatted observation
     * time as its hint, or an empty hint when at is null.
     */
    private fun money(value: Long?, at: Long?, absent: String) =
        if (value != null && value > 0) {
            MarketCell(NumberText.kamas(value), at?.let(DateText::dateTime).orEmpty(), price = true)
        } else {
            MarketCell("-", absent, price = true)
        }

    /**
     * With at known, the text is relative to now and the hint gives the full date and time.
     */
    private fun date(at: Long?, now: Long, absent: String = "Aucun relevé") =
        if (at != null) {
            MarketCell(DateText.relative(at, now), DateText.dateTime(at))
        } else {
            MarketCell("-", absent)
        }

    /** Le serveur du relevé ou, pour une réception coupée, celui qu'elle avait. */
    fun server(lookup: ItemPriceLookup?): String = when (lookup) {
        // This when has no else branch, so the compiler requires these branches to cover every
        // lookup state, null included.
        ItemPriceLookup.NoServer -> "Choisis ton serveur dans les réglages"
        is ItemPriceLookup.Off -> "${lookup.server.label} · réception désactivée"
        is ItemPriceLookup.Found -> lookup.server.label
        is ItemPriceLookup.Missing -> lookup.server.label
        null -> ""
    }
}
