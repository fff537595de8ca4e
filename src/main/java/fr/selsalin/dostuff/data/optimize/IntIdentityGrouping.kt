/*
 * Groups ints by their own value, so Grouping operations such as eachCount tally how often each
 * int occurs.
 */
package fr.selsalin.dostuff.data.optimize

import kotlin.collections.Grouping

private class IntIdentityGrouping(
    private val source: Iterable<Int>,
) : Grouping<Int, Int> {
    override fun sourceIterator(): Iterator<Int> = source.iterator()
    override fun keyOf(element: Int): Int = element
}
