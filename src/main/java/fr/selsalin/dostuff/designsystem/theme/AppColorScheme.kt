/*
 * Turns an AppAccent choice into a full AppColorScheme for dark or light mode. Each builder picks
 * one accent tone through a private mapping, bright for dark and deep for light. It derives the
 * hover, pressed, muted and focus colours from that tone and takes every other role straight from
 * Palette. LocalAppColorScheme carries the chosen scheme down the composition and falls back to
 * the dark Blue scheme when no scheme is provided.
 */
package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * App-wide colour roles, grouped by intent:
 *
 * - **Surfaces** – [background], [surface], [surfaceVariant], [surfaceElevated].
 * - **Outline** – [outline] (control borders), [outlineVariant] (hairline dividers/strokes).
 * - **Content** – [content] (primary), [contentMuted] (secondary), [contentSubtle] (tertiary).
 * - **Accent** – [accent] and its [accentHover]/[accentPressed] states, [accentMuted] tint,
 *   and [onAccent] (text on an accent fill).
 * - **Semantic** – [danger], [warning], [success], each with a muted tint and a text
 *   colour for use on their own fill.
 * - **Title bar** – [titleBar]/[titleBarInactive] and their content colours.
 * - **Interaction** – [controlHover]/[controlPressed] and their danger variants, [focusRing],
 *   and the [scrim]/[scrollVeil] overlays.
 *
 * As a data class, two schemes built from the same inputs compare equal, and copy() can override
 * single roles.
 */
@Immutable
data class AppColorScheme(
    val isDark: Boolean,
    // Surfaces
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val surfaceElevated: Color,
    // Outline
    val outline: Color,
    val outlineVariant: Color,
    // Content
    val content: Color,
    val contentMuted: Color,
    val contentSubtle: Color,
    // Accent
    val accent: Color,
    val accentHover: Color,
    val accentPressed: Color,
    val accentMuted: Color,
    val onAccent: Color,
    // Semantic
    val danger: Color,
    val dangerMuted: Color,
    val onDanger: Color,
    val warning: Color,
    val warningMuted: Color,
    val onWarning: Color,
    val success: Color,
    val successMuted: Color,
    val onSuccess: Color,
    // Title bar
    val titleBar: Color,
    val titleBarInactive: Color,
    val titleBarContent: Color,
    val titleBarContentInactive: Color,
    // Controls
    val controlHover: Color,
    val controlPressed: Color,
    val controlDangerHover: Color,
    val controlDangerPressed: Color,
    val controlDangerContent: Color,
    // Focus + overlays
    val focusRing: Color,
    val scrim: Color,
    val scrollVeil: Color,
)

/**
 * Dark accent states get lighter by mixing in white. Semantic muted tints are their fill at 16%
 * alpha, and every on-colour is Ink950, so fills carry dark text. The accent defaults to Blue, the
 * same scheme LocalAppColorScheme uses as its fallback.
 */
fun darkAppColorScheme(accent: AppAccent = AppAccent.Blue): AppColorScheme {
    /**
     * One tone feeds accent, its states and focusRing. For example, accentHover is lerp(tone,
     * White, 0.08f), which is 92% tone and 8% white, and accentPressed goes twice as far at 16%.
     * accentMuted instead starts from Ink950 and moves 16% toward the tone, giving an opaque dark
     * tint.
     */
    val tone = accent.brightTone()
    return AppColorScheme(
        isDark = true,
        background = Palette.Ink950,
        surface = Palette.Ink850,
        surfaceVariant = Palette.Ink800,
        surfaceElevated = Palette.Ink800,
        outline = Palette.Ink700,
        outlineVariant = Palette.Ink850,
        content = Palette.Ink50,
        contentMuted = Palette.Ink300,
        contentSubtle = Palette.Ink400,
        accent = tone,
        accentHover = lerp(tone, Palette.White, 0.08f),
        accentPressed = lerp(tone, Palette.White, 0.16f),
        accentMuted = lerp(Palette.Ink950, tone, 0.16f),
        onAccent = Palette.Ink950,
        danger = Palette.RedBright,
        dangerMuted = Palette.RedBright.copy(alpha = 0.16f),
        onDanger = Palette.Ink950,
        warning = Palette.AmberBright,
        warningMuted = Palette.AmberBright.copy(alpha = 0.16f),
        onWarning = Palette.Ink950,
        success = Palette.EmeraldBright,
        successMuted = Palette.EmeraldBright.copy(alpha = 0.16f),
        onSuccess = Palette.Ink950,
        titleBar = Palette.Ink900,
        titleBarInactive = Palette.Ink950,
        titleBarContent = Palette.Ink50,
        titleBarContentInactive = Palette.Ink400,
        controlHover = Palette.White.copy(alpha = 0.09f),
        controlPressed = Palette.White.copy(alpha = 0.16f),
        controlDangerHover = Palette.CloseRed,
        controlDangerPressed = Palette.CloseRedPressed,
        controlDangerContent = Palette.White,
        focusRing = tone,
        scrim = Palette.Ink950.copy(alpha = 0.64f),
        scrollVeil = Palette.Ink950.copy(alpha = 0.62f),
    )
}

/**
 * The light scheme mirrors the dark one but uses deep tones. Accent states darken toward Ink950,
 * muted tints are their fill at 12% alpha, and on-colours are White. Unlike the dark builder, this
 * one has no default accent, so callers must pass one.
 */
fun lightAppColorScheme(accent: AppAccent): AppColorScheme {
    // Here accentMuted is the tone at 12% alpha, so the surface beneath shows through it, whereas
    // the dark scheme blends to an opaque colour.
    val tone = accent.deepTone()
    return AppColorScheme(
        isDark = false,
        background = Palette.Paper,
        surface = Palette.Ink50,
        surfaceVariant = Palette.Ink100,
        surfaceElevated = Palette.White,
        outline = Palette.Ink150,
        outlineVariant = Palette.Ink100,
        content = Palette.Ink900,
        contentMuted = Palette.Ink500,
        contentSubtle = Palette.Ink400,
        accent = tone,
        accentHover = lerp(tone, Palette.Ink950, 0.08f),
        accentPressed = lerp(tone, Palette.Ink950, 0.16f),
        accentMuted = tone.copy(alpha = 0.12f),
        onAccent = Palette.White,
        danger = Palette.RedDeep,
        dangerMuted = Palette.RedDeep.copy(alpha = 0.12f),
        onDanger = Palette.White,
        warning = Palette.AmberDeep,
        warningMuted = Palette.AmberDeep.copy(alpha = 0.12f),
        onWarning = Palette.White,
        success = Palette.EmeraldDeep,
        successMuted = Palette.EmeraldDeep.copy(alpha = 0.12f),
        onSuccess = Palette.White,
        titleBar = Palette.White,
        titleBarInactive = Palette.Paper,
        titleBarContent = Palette.Ink900,
        titleBarContentInactive = Palette.Ink400,
        controlHover = Palette.Ink950.copy(alpha = 0.07f),
        controlPressed = Palette.Ink950.copy(alpha = 0.14f),
        controlDangerHover = Palette.CloseRed,
        controlDangerPressed = Palette.CloseRedPressed,
        controlDangerContent = Palette.White,
        focusRing = tone,
        scrim = Palette.Ink950.copy(alpha = 0.4f),
        scrollVeil = Palette.White.copy(alpha = 0.82f),
    )
}

/**
 * As a static composition local, changing the provided scheme recomposes the whole subtree under
 * the provider rather than tracking individual reads.
 */
val LocalAppColorScheme: ProvidableCompositionLocal<AppColorScheme> = staticCompositionLocalOf { darkAppColorScheme() }

/**
 * The when over the enum must be exhaustive, so a new AppAccent value will not compile until it is
 * mapped here and in deepTone. Emerald and Amber map to the same Palette colours the dark scheme
 * uses for success and warning.
 */
private fun AppAccent.brightTone(): Color = when (this) {
    AppAccent.Blue -> Palette.BlueBright
    AppAccent.Violet -> Palette.VioletBright
    AppAccent.Emerald -> Palette.EmeraldBright
    AppAccent.Amber -> Palette.AmberBright
    AppAccent.Rose -> Palette.RoseBright
}

/**
 * This is the light-mode counterpart of brightTone. Emerald and Amber likewise share EmeraldDeep
 * and AmberDeep with the light scheme's success and warning roles.
 */
private fun AppAccent.deepTone(): Color = when (this) {
    AppAccent.Blue -> Palette.BlueDeep
    AppAccent.Violet -> Palette.VioletDeep
    AppAccent.Emerald -> Palette.EmeraldDeep
    AppAccent.Amber -> Palette.AmberDeep
    AppAccent.Rose -> Palette.RoseDeep
}
