/*
 * Orders AnalysedSource items by descending report.expectedHundredths by passing b before a, so
 * 300 sorts ahead of 120.
 */
package fr.selsalin.dostuff.presentation.page.damage

import java.util.Comparator

internal class DamageViewModelOrderCompareByDescending1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as AnalysedSource).report.expectedHundredths, (a as AnalysedSource).report.expectedHundredths)
}
