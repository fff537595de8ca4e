/*
 * Builds the app's theme from a dark/light flag and an accent, then publishes it two ways. First,
 * the app tokens are mapped into Material 3's color scheme, shapes and typography, so stock
 * Material components follow them. Second, the same token objects are provided through
 * CompositionLocals. The AppTheme object's getters read those locals back from within the
 * composable's content. Each mapping runs inside a remember block keyed on its input.
 */
package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember

/**
 * Root theme of the app.
 * Provides the app's tokens via CompositionLocals and relays essentials into Material 3.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = true,
    accent: AppAccent = AppAccent.Blue,
    content: @Composable () -> Unit,
) {
    // Keyed on both darkTheme and accent, so the scheme is rebuilt only when one of them changes
    // between recompositions.
    val colors = remember(darkTheme, accent) {
        if (darkTheme) darkAppColorScheme(accent) else lightAppColorScheme(accent)
    }
    // Typography and shapes are fixed defaults, so the remember blocks keyed on them below compute
    // their Material versions once.
    val typography = AppTypography.Default
    val shapes = AppShapes.Default

    // Keyed on colors, so a new Material scheme is built only when the remember above produces a
    // new colors value.
    val materialColors = remember(colors) { colors.toMaterialColorScheme() }
    val materialShapes = remember(shapes) { shapes.toMaterialShapes() }
    val materialTypography = remember(typography) { typography.toMaterialTypography() }

    MaterialTheme(
        colorScheme = materialColors,
        shapes = materialShapes,
        typography = materialTypography,
    ) {
        // Nested inside MaterialTheme because providers nearer the content win. LocalTextStyle and
        // LocalContentColor set here therefore take precedence over values provided further out,
        // and content sees app colors and bodyMedium by default.
        CompositionLocalProvider(
            LocalAppColorScheme provides colors,
            LocalAppTypography provides typography,
            LocalAppShapes provides shapes,
            LocalSpacing provides Spacing.Default,
            LocalElevation provides Elevation.Default,
            LocalMotion provides Motion.Default,
            LocalTitleBarTokens provides TitleBarTokens.Default,
            LocalSliderTokens provides SliderTokens.Default,
            LocalContentColor provides colors.content,
            LocalTextStyle provides typography.bodyMedium,
            LocalContextMenuRepresentation provides AppContextMenu,
            content = content,
        )
    }
}

/**
 * Reads the tokens provided by the composable [AppTheme], e.g. `AppTheme.spacing.small`.
 */
object AppTheme {
    val colors: AppColorScheme @Composable @ReadOnlyComposable get() = LocalAppColorScheme.current
    /**
     * Returns Material's scheme, which inside AppTheme is the one mapped from the app colors, not
     * a separate app local.
     */
    val colorScheme: ColorScheme @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme
    val typography: AppTypography @Composable @ReadOnlyComposable get() = LocalAppTypography.current
    val shapes: AppShapes @Composable @ReadOnlyComposable get() = LocalAppShapes.current
    /**
     * spacing, titleBar and slider are internal, so only code in this module can read them.
     */
    internal val spacing: Spacing @Composable @ReadOnlyComposable get() = LocalSpacing.current
    val elevation: Elevation @Composable @ReadOnlyComposable get() = LocalElevation.current
    val motion: Motion @Composable @ReadOnlyComposable get() = LocalMotion.current
    internal val titleBar: TitleBarTokens @Composable @ReadOnlyComposable get() = LocalTitleBarTokens.current
    internal val slider: SliderTokens @Composable @ReadOnlyComposable get() = LocalSliderTokens.current
}

/**
 * Branching on isDark picks the dark or light Material baseline, so slots left unmapped here
 * fall back to defaults of the matching brightness.
 */
private fun AppColorScheme.toMaterialColorScheme(): ColorScheme = if (isDark) {
    // The surface-container ladder goes, from lowest to highest, onto background, surface,
    // surfaceVariant and then surfaceElevated for high, highest and bright.
    darkColorScheme(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = accentMuted,
        onPrimaryContainer = content,
        secondary = contentMuted,
        onSecondary = background,
        tertiary = accentHover,
        onTertiary = onAccent,

        background = background,
        onBackground = content,
        surface = surface,
        onSurface = content,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = contentMuted,

        error = danger,
        onError = onDanger,
        outline = outline,
        outlineVariant = outlineVariant,
        scrim = scrim,

        surfaceContainerLowest = background,
        surfaceContainerLow = surface,
        surfaceContainer = surfaceVariant,
        surfaceContainerHigh = surfaceElevated,
        surfaceContainerHighest = surfaceElevated,
        surfaceBright = surfaceElevated,
        surfaceDim = background,
    )
} else {
    // Unlike the dark branch, the lowest container is surface and the low one is background. The
    // high, highest and dim slots all share surfaceVariant, and onSecondary uses surface instead
    // of background.
    lightColorScheme(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = accentMuted,
        onPrimaryContainer = content,
        secondary = contentMuted,
        onSecondary = surface,
        tertiary = accentHover,
        onTertiary = onAccent,

        background = background,
        onBackground = content,
        surface = surface,
        onSurface = content,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = contentMuted,

        error = danger,
        onError = onDanger,
        outline = outline,
        outlineVariant = outlineVariant,
        scrim = scrim,

        surfaceContainerLowest = surface,
        surfaceContainerLow = background,
        surfaceContainer = surfaceVariant,
        surfaceContainerHigh = surfaceVariant,
        surfaceContainerHighest = surfaceVariant,
        surfaceBright = surface,
        surfaceDim = surfaceVariant,
    )
}

/**
 * Maps each app shape size onto the Material slot of the same name.
 */
private fun AppShapes.toMaterialShapes() = Shapes(
    extraSmall = extraSmall,
    small = small,
    medium = medium,
    large = large,
    extraLarge = extraLarge,
)

/**
 * The app defines fewer text styles than Material's fifteen slots, so several slots share a style.
 * displayMedium reuses displayLarge, displaySmall through headlineMedium use headline,
 * headlineSmall uses titleLarge, and labelLarge and labelMedium both use label.
 */
private fun AppTypography.toMaterialTypography() = Typography(
    displayLarge = displayLarge,
    displayMedium = displayLarge,
    displaySmall = headline,
    headlineLarge = headline,
    headlineMedium = headline,
    headlineSmall = titleLarge,
    titleLarge = titleLarge,
    titleMedium = titleMedium,
    titleSmall = titleSmall,
    bodyLarge = bodyLarge,
    bodyMedium = bodyMedium,
    bodySmall = bodySmall,
    labelLarge = label,
    labelMedium = label,
    labelSmall = labelSmall,
)
