/*
 * Formats whole numbers with space-separated groups of three digits, and kamas amounts with a
 * suffix.
 */
package fr.selsalin.dostuff.presentation.format

import kotlin.math.abs

object NumberText {
    fun grouped(value: Long): String {
        // Reversing before chunking aligns the groups from the right, so 1234567 becomes "1 234
        // 567".
        val absolute = abs(value).toString()
            .reversed()
            .chunked(3)
            .joinToString(" ")
            .reversed()

        return if (value < 0L) "-$absolute" else absolute
    }

    fun kamas(kamas: Long): String =
        "${grouped(kamas)} K"
}
