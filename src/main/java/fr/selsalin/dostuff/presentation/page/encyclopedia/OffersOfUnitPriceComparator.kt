/*
 * Orders offers by ascending unit price, so a sort puts the cheapest per unit first, and equal
 * prices compare as zero.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import fr.selsalin.dostuff.domain.model.prices.Offer

import kotlin.comparisons.compareValues

class OffersOfUnitPriceComparator : Comparator<Offer> {
    override fun compare(a: Offer, b: Offer): Int = compareValues(a.unitPrice, b.unitPrice)
}
