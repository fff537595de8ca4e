/*
 * Holds the slider's sizes as one immutable value with a single preset, Default, which the
 * companion builds because the constructor is private. Value-based equals, a matching hashCode and
 * a readable toString let two token sets be compared field by field, so equal copies count as the
 * same value.
 */
package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Slider metrics. [touchHeight] is the pointer target; [trackHeight] the rail;
 * [focusRingWidth] the width of the thumb's focus ring.
 */
@Immutable
internal class SliderTokens private constructor(
    val trackHeight: Dp,
    val thumbDiameter: Dp,
    val thumbBorderWidth: Dp,
    val touchHeight: Dp,
    val focusRingWidth: Dp,
) {
    override fun toString(): String =
        "SliderTokens(trackHeight=$trackHeight, thumbDiameter=$thumbDiameter, " +
            "thumbBorderWidth=$thumbBorderWidth, touchHeight=$touchHeight, focusRingWidth=$focusRingWidth)"

    /**
     * Folds the five fields in declaration order as result * 31 + next; Int overflow just wraps,
     * which is harmless for a hash. This must stay in step with equals, so a new field goes into
     * both or neither.
     */
    override fun hashCode(): Int {
        var result = trackHeight.hashCode()
        result = result * 31 + thumbDiameter.hashCode()
        result = result * 31 + thumbBorderWidth.hashCode()
        result = result * 31 + touchHeight.hashCode()
        result = result * 31 + focusRingWidth.hashCode()
        return result
    }

    /**
     * Compares all five Dp fields by value and returns false at the first mismatch.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SliderTokens) return false
        if (trackHeight != other.trackHeight) return false
        if (thumbDiameter != other.thumbDiameter) return false
        if (thumbBorderWidth != other.thumbBorderWidth) return false
        if (touchHeight != other.touchHeight) return false
        if (focusRingWidth != other.focusRingWidth) return false
        return true
    }

    companion object {
        /**
         * A 6.dp rail inside the 30.dp touch band leaves 12.dp of band above and below the rail,
         * and the 16.dp thumb fits within that band too.
         */
        val Default = SliderTokens(
            trackHeight = 6.dp,
            thumbDiameter = 16.dp,
            thumbBorderWidth = 2.dp,
            touchHeight = 30.dp,
            focusRingWidth = 2.dp,
        )
    }
}
