/*
 * Holds the shared spacing scale as one immutable value with a single preset, Default, which the
 * companion builds because the constructor is private. Layout code reads named rungs from it
 * rather than raw dp numbers. Value-based equals, a matching hashCode and a readable toString make
 * two scales with the same nine values equal.
 */
package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The shared spacing scale; composition reads named rungs from here.
 */
@Immutable
internal class Spacing private constructor(
    val none: Dp,
    val hairline: Dp,
    val extraSmall: Dp,
    val small: Dp,
    val medium: Dp,
    val large: Dp,
    val extraLarge: Dp,
    val huge: Dp,
    val section: Dp,
) {
    override fun toString(): String =
        "Spacing(none=$none, hairline=$hairline, extraSmall=$extraSmall, small=$small, medium=$medium, " +
            "large=$large, extraLarge=$extraLarge, huge=$huge, section=$section)"

    /**
     * Chains the nine fields in declaration order with result * 31 + next, and Int overflow wraps
     * silently. It must cover the same fields as equals so that equal scales hash alike.
     */
    override fun hashCode(): Int {
        var result = none.hashCode()
        result = result * 31 + hairline.hashCode()
        result = result * 31 + extraSmall.hashCode()
        result = result * 31 + small.hashCode()
        result = result * 31 + medium.hashCode()
        result = result * 31 + large.hashCode()
        result = result * 31 + extraLarge.hashCode()
        result = result * 31 + huge.hashCode()
        result = result * 31 + section.hashCode()
        return result
    }

    /**
     * Checks every rung by Dp value and stops at the first one that differs.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Spacing) return false
        if (none != other.none) return false
        if (hairline != other.hairline) return false
        if (extraSmall != other.extraSmall) return false
        if (small != other.small) return false
        if (medium != other.medium) return false
        if (large != other.large) return false
        if (extraLarge != other.extraLarge) return false
        if (huge != other.huge) return false
        if (section != other.section) return false
        return true
    }

    companion object {
        /**
         * Above hairline (2.dp), every rung is a multiple of 4.dp. The steps grow up the scale: 4,
         * 8, 12 and 16 step by 4.dp, then 24 and 32 step by 8.dp, and section jumps 16.dp to 48.
         */
        val Default = Spacing(
            none = 0.dp,
            hairline = 2.dp,
            extraSmall = 4.dp,
            small = 8.dp,
            medium = 12.dp,
            large = 16.dp,
            extraLarge = 24.dp,
            huge = 32.dp,
            section = 48.dp,
        )
    }
}
