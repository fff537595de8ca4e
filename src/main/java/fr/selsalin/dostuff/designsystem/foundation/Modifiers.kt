/*
 * Paints a background that reacts to the pointer: the hover and press states of the given
 * InteractionSource pick a target color, which is animated and drawn with the given shape, so the
 * source must be the one a clickable or hoverable feeds.
 */
package fr.selsalin.dostuff.designsystem.foundation

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape

/**
 * Background that tracks the pointer: [hoverColor] while hovered, [pressedColor] while pressed,
 * transparent otherwise. Color changes animate with a short tween ([durationMillis], 90ms by
 * default).
 */
@Composable
fun Modifier.hoverBackground(
    interactionSource: InteractionSource,
    hoverColor: Color,
    pressedColor: Color,
    shape: Shape = RectangleShape,
    durationMillis: Int = 90,
): Modifier {
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val target =
        when {
            // Pressed is checked first, so an element both hovered and pressed shows pressedColor.
            pressed -> pressedColor
            hovered -> hoverColor
            else -> Color.Transparent
        }
    // A target change mid-tween animates on from the current color rather than jumping.
    val overlay by animateColorAsState(
        targetValue = target,
        animationSpec = tween(durationMillis = durationMillis),
        label = "hoverBackground",
    )
    // With Color.Transparent nothing visible is drawn.
    return this.background(overlay, shape)
}
