/*
 * Supplies current time in epoch milliseconds; `system` reads System.currentTimeMillis.
 */
package fr.selsalin.dostuff.domain.common

fun interface Clock {
    fun nowEpochMilli(): Long

    companion object {
        val system = Clock { System.currentTimeMillis() }
    }
}
