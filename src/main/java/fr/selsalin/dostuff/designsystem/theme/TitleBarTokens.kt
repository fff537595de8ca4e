/*
 * Holds the title bar's sizes and the hover and press alphas for its controls as one immutable
 * value. There is a single preset, Default, which the companion builds because the constructor is
 * private. The two alphas are private, so no code outside the class can read them, yet they still
 * take part in equals, hashCode and toString. Two token sets are therefore equal only when the
 * sizes and both alphas match.
 */
package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Metrics for the compact desktop chrome: the drag strip, the window controls, and
 * the controls' flat hover/press tints.
 */
@Immutable
internal class TitleBarTokens private constructor(
    val height: Dp,
    val controlWidth: Dp,
    val controlIconSize: Dp,
    val horizontalPadding: Dp,
    val contentSpacing: Dp,
    private val hoverAlpha: Float,
    private val pressedAlpha: Float,
) {
    override fun toString(): String =
        "TitleBarTokens(height=$height, controlWidth=$controlWidth, controlIconSize=$controlIconSize, " +
            "horizontalPadding=$horizontalPadding, contentSpacing=$contentSpacing, " +
            "hoverAlpha=$hoverAlpha, pressedAlpha=$pressedAlpha)"

    /**
     * Chains all seven fields, the private alphas included, as result * 31 + next in declaration
     * order. It must list the same fields as equals.
     */
    override fun hashCode(): Int {
        var result = height.hashCode()
        result = result * 31 + controlWidth.hashCode()
        result = result * 31 + controlIconSize.hashCode()
        result = result * 31 + horizontalPadding.hashCode()
        result = result * 31 + contentSpacing.hashCode()
        result = result * 31 + hoverAlpha.hashCode()
        result = result * 31 + pressedAlpha.hashCode()
        return result
    }

    /**
     * Compares the five Dp fields by value, then the two Float alphas with compareTo.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TitleBarTokens) return false
        if (height != other.height) return false
        if (controlWidth != other.controlWidth) return false
        if (controlIconSize != other.controlIconSize) return false
        if (horizontalPadding != other.horizontalPadding) return false
        if (contentSpacing != other.contentSpacing) return false
        if (hoverAlpha.compareTo(other.hoverAlpha) != 0) return false
        if (pressedAlpha.compareTo(other.pressedAlpha) != 0) return false
        return true
    }

    companion object {
        /**
         * A 46.dp control width around a 14.dp icon leaves 32.dp of slack per control. A pressed
         * control uses a stronger tint than a hovered one: 0.16 against 0.09.
         */
        val Default = TitleBarTokens(
            height = 40.dp,
            controlWidth = 46.dp,
            controlIconSize = 14.dp,
            horizontalPadding = 12.dp,
            contentSpacing = 8.dp,
            hoverAlpha = 0.09f,
            pressedAlpha = 0.16f,
        )
    }
}
