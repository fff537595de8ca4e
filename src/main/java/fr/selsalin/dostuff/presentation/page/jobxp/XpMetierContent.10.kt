package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.jobxp.PlanObjective
import org.jetbrains.compose.resources.DrawableResource

/**
 * En-tête de section : icône + titre.
 */
@Composable
private fun SectionHeader(title: String, icon: DrawableResource) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description marks the icon as decorative, since the title next to it carries the
        // meaning.
        AppIcon(icon, null, tint = AppTheme.colors.contentMuted)
        AppText(text = title, style = AppTheme.typography.titleSmall)
    }
}

/**
 * The when has no else branch, so adding a PlanObjective constant fails to compile until it gets
 * an icon here.
 */
private fun objectiveIcon(objective: PlanObjective): DrawableResource = when (objective) {
    PlanObjective.CHEAPEST -> AppIcons.prices
    PlanObjective.FASTEST -> AppIcons.actionPoints
    PlanObjective.BALANCED -> AppIcons.weight
}

@Composable
private fun CenteredNotice(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier sets the box size; the padding sits inside it, around the text.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        AppText(
            text = text,
            modifier = Modifier.padding(AppTheme.spacing.extraLarge),
            style = AppTheme.typography.bodyMedium,
            color = AppTheme.colors.contentMuted,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Three times the theme's section spacing, so it follows theme changes; for example, 24.dp gives
 * 72.dp.
 */
@Composable
private fun cardWidth(): Dp = AppTheme.spacing.section * 3

/**
 * The RowScope receiver means this can only be called inside a Row; it only dispatches
 * DismissError.
 */
@Composable
private fun RowScope.closeErrorButton(onAction: (XpMetierAction) -> Unit) {
    AppIconButton(
        icon = AppIcons.close,
        contentDescription = "Fermer",
        onClick = { onAction(XpMetierAction.DismissError) },
    )
}

@Composable
private fun controlsSlot(state: XpMetierUiState, onAction: (XpMetierAction) -> Unit) {
    Controls(state, onAction)
}
