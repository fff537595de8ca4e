/*
 * Supplies TitleBarTokens.Default wherever no provider overrides it above.
 */
@file:JvmName("TitleBarTokensKt")

package fr.selsalin.dostuff.designsystem.theme

import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalTitleBarTokens =
    staticCompositionLocalOf { TitleBarTokens.Default }
