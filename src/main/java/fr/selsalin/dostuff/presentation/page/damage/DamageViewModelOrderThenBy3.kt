/*
 * Adds an ascending source.name tiebreak after a previous comparator. The name is consulted only
 * when previous reports equality, giving an alphabetical order within ties.
 */
package fr.selsalin.dostuff.presentation.page.damage

import java.util.Comparator

internal class DamageViewModelOrderThenBy3<T>(private val previous: Comparator<in T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as AnalysedSource).source.name, (b as AnalysedSource).source.name)
    }
}
