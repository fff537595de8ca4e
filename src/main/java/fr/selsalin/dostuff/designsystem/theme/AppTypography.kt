/*
 * Defines the design system's text styles as one immutable value and exposes it, along with the
 * shapes, through static composition locals. AppTypography.Default fills every slot. The three
 * code styles share the monospaced family and reuse the sizes of label (12 sp), titleMedium (15
 * sp) and headline (24 sp).
 */
package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text styles of the design system; the code styles are monospaced for figures and identifiers.
 */
@Immutable
data class AppTypography(
    val displayLarge: TextStyle,
    val headline: TextStyle,
    val titleLarge: TextStyle,
    val titleMedium: TextStyle,
    val titleSmall: TextStyle,
    val bodyLarge: TextStyle,
    val bodyMedium: TextStyle,
    val bodySmall: TextStyle,
    val label: TextStyle,
    val labelSmall: TextStyle,
    val code: TextStyle,
    val codeTitle: TextStyle,
    val codeDisplay: TextStyle,
) {
    companion object {
        /**
         * Sizes step down from 32 sp to 11 sp, and every style sets its own lineHeight. For
         * example, bodyLarge puts 15 sp text on a 22 sp line, which is looser than titleMedium's
         * 20 sp at the same size.
         */
        val Default = AppTypography(
            displayLarge = TextStyle(fontSize = 32.sp, lineHeight = 40.sp, fontWeight = FontWeight.SemiBold),
            headline = TextStyle(fontSize = 24.sp, lineHeight = 32.sp, fontWeight = FontWeight.SemiBold),
            titleLarge = TextStyle(fontSize = 18.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold),
            titleMedium = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold),
            titleSmall = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.SemiBold),
            bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 22.sp),
            bodyMedium = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
            bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp),
            label = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium),
            labelSmall = TextStyle(fontSize = 11.sp, lineHeight = 14.sp, fontWeight = FontWeight.Medium),
            code = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp, lineHeight = 16.sp),
            codeTitle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold),
            codeDisplay = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 24.sp, lineHeight = 32.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * With a static local, providing a new value recomposes everything under the provider, not only
 * the composables that read it. Reads with no provider above them get AppTypography.Default.
 */
val LocalAppTypography = staticCompositionLocalOf { AppTypography.Default }

/**
 * Shapes follow the same pattern: reads with no provider get AppShapes.Default.
 */
val LocalAppShapes = staticCompositionLocalOf { AppShapes.Default }
