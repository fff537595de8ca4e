/*
 * Supplies SliderTokens.Default to any reader with no provider above.
 */
@file:JvmName("SliderTokensKt")

package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalSliderTokens =
    staticCompositionLocalOf { SliderTokens.Default }
