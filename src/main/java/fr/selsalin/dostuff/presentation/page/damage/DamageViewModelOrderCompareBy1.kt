/*
 * Orders AnalysedSource items by ascending source.actionPointCost; both arguments are cast, so
 * every compared element must be an AnalysedSource.
 */
package fr.selsalin.dostuff.presentation.page.damage

import java.util.Comparator

internal class DamageViewModelOrderCompareBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as AnalysedSource).source.actionPointCost, (b as AnalysedSource).source.actionPointCost)
}
