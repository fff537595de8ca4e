/*
 * Defines the corner-radius scale as an immutable value class; @Immutable lets Compose treat
 * instances as stable, and Default supplies the stock radii.
 */
package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.dp

/**
 * Rounded corner shapes of the design system, from extra small to pill.
 */
@Immutable
data class AppShapes(
    val extraSmall: CornerBasedShape,
    val small: CornerBasedShape,
    val medium: CornerBasedShape,
    val large: CornerBasedShape,
    val extraLarge: CornerBasedShape,
    val pill: CornerBasedShape,
) {
    companion object {
        /**
         * Radii in dp grow from 4 to 20; pill passes an Int, which RoundedCornerShape reads as a
         * percent, so a 40dp-tall chip gets 20dp ends.
         */
        val Default = AppShapes(
            extraSmall = RoundedCornerShape(4.dp),
            small = RoundedCornerShape(8.dp),
            medium = RoundedCornerShape(10.dp),
            large = RoundedCornerShape(14.dp),
            extraLarge = RoundedCornerShape(20.dp),
            pill = RoundedCornerShape(50),
        )
    }
}
