/*
 * Holds the shared animation durations and easings in one immutable value, exposed through a
 * static composition local that falls back to Default.
 */
package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf

/** Animation durations and easings shared by the components. */
@Immutable
data class Motion(
    val fastMillis: Int,
    val normalMillis: Int,
    val standardEasing: Easing,
    val emphasizedEasing: Easing,
) {
    companion object {
        /**
         * Durations are plain Int milliseconds: 120 for fast and 200 for normal.
         */
        val Default = Motion(
            fastMillis = 120,
            normalMillis = 200,
            standardEasing = FastOutSlowInEasing,
            emphasizedEasing = CubicBezierEasing(0.2f, 0f, 0f, 1f),
        )
    }
}

val LocalMotion = staticCompositionLocalOf { Motion.Default }
