/*
 * Turns epoch-millisecond timestamps into display text: either a coarse elapsed-time phrase, or an
 * absolute date and time in the system default zone, which is read once when the object
 * initializes.
 */
package fr.selsalin.dostuff.presentation.format

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object DateText {
    private val DATE_TIME = DateTimeFormatter
        .ofPattern("dd/MM/yyyy à HH:mm")
        .withZone(ZoneId.systemDefault())

    private val TIME = DateTimeFormatter
        .ofPattern("HH:mm")
        .withZone(ZoneId.systemDefault())

    fun relative(epochMilli: Long, nowEpochMilli: Long): String {
        // Timestamps in the future clamp to zero, so they read as "à l'instant".
        val elapsed = (nowEpochMilli - epochMilli).coerceAtLeast(0L)
        val minutes = elapsed / 60_000L
        val hours = elapsed / 3_600_000L
        val days = elapsed / 86_400_000L

        // The first unit still under its limit wins, truncated: 5,400,000 ms is 90 min and 1 h,
        // giving "il y a 1 h".
        return when {
            minutes < 1L -> "à l'instant"
            hours < 1L -> "il y a $minutes min"
            days < 1L -> "il y a $hours h"
            else -> "il y a $days j"
        }
    }

    fun dateTime(epochMilli: Long): String =
        DATE_TIME.format(Instant.ofEpochMilli(epochMilli))

    fun time(epochMilli: Long): String =
        TIME.format(Instant.ofEpochMilli(epochMilli))
}
