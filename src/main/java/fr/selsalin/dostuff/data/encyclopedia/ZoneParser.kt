/*
 * Maps the leading character to a ZoneShape and the trailing numbers to AttackZone fields, falling
 * back to a single cell when the text or its numbers are missing.
 */
package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.domain.model.damage.AttackZone
import fr.selsalin.dostuff.domain.model.damage.ZoneShape

/** Parses a zone descriptor (shape letter followed by comma-separated numbers) into an [AttackZone]. */
object ZoneParser {
    fun parse(raw: String?): AttackZone {
        // Null and blank input both end up empty here, so both return the single-cell zone.
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return AttackZone.singleCell
        val letter = trimmed.first()
        val shape = when (letter) {
            'P' -> ZoneShape.POINT
            'C' -> ZoneShape.DIAMOND
            'X' -> ZoneShape.CROSS
            '+' -> ZoneShape.CARDINAL_CROSS
            'L' -> ZoneShape.LINE
            'T' -> ZoneShape.PERPENDICULAR_LINE
            'R' -> ZoneShape.RECTANGLE
            'O' -> ZoneShape.RING
            'G' -> ZoneShape.SQUARE
            'V' -> ZoneShape.CONE
            'F' -> ZoneShape.FORK
            'U' -> ZoneShape.HALF_CIRCLE
            'B' -> ZoneShape.BOOMERANG
            'A' -> ZoneShape.WHOLE_MAP
            else -> ZoneShape.UNKNOWN
        }
        // Pieces that are not integers are dropped, so "C1,a,2" yields [1, 2].
        val parts = trimmed.drop(1).split(',').mapNotNull { it.trim().toIntOrNull() }
        if (parts.isEmpty()) return AttackZone.singleCell.copy(shape = shape)
        // These shape letters carry a minimum value as their second number
        val hasMin = letter in "#+CQRXl"
        // For example, "C1,2,3,4" gives (DIAMOND, 1, 2, 3, 4), but "C1,2" has too few numbers and
        // falls through to give (DIAMOND, 1, 0, 2, 0).
        return if (hasMin && parts.size >= 4) {
            AttackZone(shape, parts[0], parts[1], parts[2], parts[3])
        } else {
            // The second field is always 0 here, and missing third or fourth numbers default to 0.
            AttackZone(shape, parts[0], 0, parts.getOrElse(1) { 0 }, parts.getOrElse(2) { 0 })
        }
    }
}
