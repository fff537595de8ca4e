/*
 * Single-method interface mapping a command argument list to an exit code, so a lambda can
 * implement it.
 */
package fr.selsalin.dostuff.data.prices.capture.windows

fun interface TaskQuery {
    fun exitCode(arguments: List<String>): Int
}
