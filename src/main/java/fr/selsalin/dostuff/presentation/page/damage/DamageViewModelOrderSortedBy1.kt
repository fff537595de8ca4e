/*
 * Orders AnalysedSource items alphabetically by ascending source.name; every compared element must
 * be an AnalysedSource.
 */
package fr.selsalin.dostuff.presentation.page.damage

import java.util.Comparator

internal class DamageViewModelOrderSortedBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as AnalysedSource).source.name, (b as AnalysedSource).source.name)
}
