package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * As a data class, two schemes built from the same inputs compare equal, and copy() can override
 * single roles.
 */
data class AppColorScheme(
    val isDark: Boolean,

    val background: Color,
    val backgroundElevated: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val surfaceBorder: Color,
    val surfaceInput: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,

    val accent: Color,
    val accentPressed: Color,
    val accentSoftBg: Color,
    val accentSoftBorder: Color,
    val accentOnSolid: Color,

    val danger: Color,
    val dangerSoftBg: Color,
    val dangerOnSolid: Color,
    val warning: Color,
    val warningSoftBg: Color,
    val warningOnSolid: Color,
    val success: Color,
    val successSoftBg: Color,
    val successOnSolid: Color,

    val checkboxUncheckedBg: Color,
    val checkboxUncheckedBorder: Color,
    val checkboxChecked: Color,
    val checkboxCheckmark: Color,
    val checkboxStrikethrough: Color,

    val onboardingAccentBtnText: Color,

    val closeRed: Color,
    val closeRedPressed: Color,
    val closeRedFg: Color,
    val logoMark: Color,
    val modalScrim: Color,
    val pillScrim: Color,
)

fun darkAppColorScheme(accent: AppAccent = AppAccent.Blue): AppColorScheme {
    /**
     * Dark backgrounds take the bright variant of the accent. The pressed and soft colours below
     * are all derived from it.
     */
    val tone = accent.brightTone()
    /**
     * Each lerp fraction is the share taken from the second colour. For example, accentPressed is
     * 84% tone and 16% white, channel by channel.
     */
    return AppColorScheme(
        isDark = true,
        background = Palette.ink950,
        backgroundElevated = Palette.ink900,
        surface = Palette.ink850,
        surfaceElevated = Palette.ink800,
        surfaceBorder = Palette.ink700,
        surfaceInput = Palette.ink800,
        textPrimary = Palette.ink50,
        textSecondary = Palette.ink300,
        textTertiary = Palette.ink400,
        accent = tone,
        accentPressed = lerp(tone, Palette.white, 0.16f),
        accentSoftBg = lerp(tone, Palette.ink950, 0.16f),
        accentSoftBorder = tone.copy(alpha = 0.16f),
        accentOnSolid = Palette.ink950,
        danger = Palette.redBright,
        dangerSoftBg = Palette.redBright.copy(alpha = 0.16f),
        dangerOnSolid = Palette.ink950,
        warning = Palette.amberBright,
        warningSoftBg = Palette.amberBright.copy(alpha = 0.16f),
        warningOnSolid = Palette.ink950,
        success = Palette.emeraldBright,
        successSoftBg = Palette.emeraldBright.copy(alpha = 0.16f),
        successOnSolid = Palette.ink950,
        checkboxUncheckedBg = Palette.ink850,
        checkboxUncheckedBorder = Palette.ink900,
        checkboxChecked = Palette.ink100,
        checkboxCheckmark = Palette.ink400,
        checkboxStrikethrough = Palette.white.copy(alpha = 0.09f),
        onboardingAccentBtnText = Palette.white.copy(alpha = 0.16f),
        closeRed = Palette.closeRed,
        closeRedPressed = Palette.closeRedPressed,
        closeRedFg = Palette.white,
        logoMark = tone,
        modalScrim = Palette.ink950.copy(alpha = 0.64f),
        pillScrim = Palette.ink950.copy(alpha = 0.62f),
    )
}

/**
 * Unlike the dark builder, this has no default accent, so callers must always pass one.
 */
fun lightAppColorScheme(accent: AppAccent): AppColorScheme {
    // Light backgrounds take the deep variant of the accent, so the same AppAccent yields
    // different colours per theme.
    val tone = accent.deepTone()
    return AppColorScheme(
        isDark = false,
        background = Palette.paper,
        backgroundElevated = Palette.white,
        surface = Palette.ink50,
        surfaceElevated = Palette.white,
        surfaceBorder = Palette.ink150,
        surfaceInput = Palette.ink100,
        textPrimary = Palette.ink900,
        textSecondary = Palette.ink500,
        textTertiary = Palette.ink400,
        accent = tone,
        accentPressed = lerp(tone, Palette.ink950, 0.16f),
        accentSoftBg = lerp(tone, Palette.ink950, 0.28f),
        accentSoftBorder = tone.copy(alpha = 0.12f),
        accentOnSolid = Palette.white,
        danger = Palette.redDeep,
        dangerSoftBg = Palette.redDeep.copy(alpha = 0.12f),
        dangerOnSolid = Palette.white,
        warning = Palette.amberDeep,
        warningSoftBg = Palette.amberDeep.copy(alpha = 0.12f),
        warningOnSolid = Palette.white,
        success = Palette.emeraldDeep,
        successSoftBg = Palette.emeraldDeep.copy(alpha = 0.12f),
        successOnSolid = Palette.white,
        checkboxUncheckedBg = Palette.ink100,
        checkboxUncheckedBorder = Palette.ink50,
        checkboxChecked = Palette.ink900,
        checkboxCheckmark = Palette.ink400,
        checkboxStrikethrough = Palette.ink950.copy(alpha = 0.07f),
        onboardingAccentBtnText = Palette.ink950.copy(alpha = 0.14f),
        closeRed = Palette.closeRed,
        closeRedPressed = Palette.closeRedPressed,
        closeRedFg = Palette.white,
        logoMark = tone,
        modalScrim = Palette.ink950.copy(alpha = 0.4f),
        pillScrim = Palette.white.copy(alpha = 0.82f),
    )
}

/**
 * This is a static local, so providing a different scheme recomposes the whole subtree under the
 * provider. Where no provider exists, reads fall back to the dark scheme with the Blue accent.
 */
val LocalAppColorScheme: ProvidableCompositionLocal<AppColorScheme> = staticCompositionLocalOf { darkAppColorScheme() }

/**
 * The when has no else branch, so a new AppAccent value will not compile until it is mapped here
 * and in deepTone.
 */
private fun AppAccent.brightTone(): Color = when (this) {
    AppAccent.Blue -> Palette.blueBright
    AppAccent.Violet -> Palette.violetBright
    AppAccent.Emerald -> Palette.emeraldBright
    AppAccent.Amber -> Palette.amberBright
    AppAccent.Rose -> Palette.roseBright
}

private fun AppAccent.deepTone(): Color = when (this) {
    AppAccent.Blue -> Palette.blueDeep
    AppAccent.Violet -> Palette.violetDeep
    AppAccent.Emerald -> Palette.emeraldDeep
    AppAccent.Amber -> Palette.amberDeep
    AppAccent.Rose -> Palette.roseDeep
}
