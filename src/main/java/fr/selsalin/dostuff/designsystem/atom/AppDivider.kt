/*
 * Gives the app thin dividers in both directions, drawn in the theme's outlineVariant colour
 * unless the caller supplies another.
 */
package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Filet horizontal de 1dp, en [outlineVariant][fr.selsalin.dostuff.designsystem.theme.AppColorScheme.outlineVariant] par défaut. */
@Composable
fun AppDivider(modifier: Modifier = Modifier, color: Color = AppTheme.colors.outlineVariant) {
    // The thickness is fixed at 1dp. Callers change only the colour and the modifier, so every
    // divider keeps the same weight.
    HorizontalDivider(modifier = modifier, thickness = 1.dp, color = color)
}

/** Filet vertical de 1dp, pendant de [AppDivider]. */
@Composable
fun AppVerticalDivider(modifier: Modifier = Modifier, color: Color = AppTheme.colors.outlineVariant) {
    VerticalDivider(modifier = modifier, thickness = 1.dp, color = color)
}
