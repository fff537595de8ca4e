/*
 * Orders AnalysedSource items by descending perActionPointHundredths; the swapped arguments put
 * larger values first, so 250 precedes 90.
 */
package fr.selsalin.dostuff.presentation.page.damage

import java.util.Comparator

internal class DamageViewModelOrderCompareByDescending2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as AnalysedSource).perActionPointHundredths, (a as AnalysedSource).perActionPointHundredths)
}
