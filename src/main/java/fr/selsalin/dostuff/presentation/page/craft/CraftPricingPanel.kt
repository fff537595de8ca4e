package fr.selsalin.dostuff.presentation.page.craft

import androidx.compose.runtime.Composable
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// Icône d'information sur le calcul du coût des ingrédients.
@Composable
internal fun CraftPricingInfoIcon() {
    // Carries a content description so accessibility services can announce what this icon refers
    // to; tinted with the muted content colour.
    AppIcon(
        icon = AppIcons.info,
        contentDescription = "Calcul du coût des ingrédients",
        tint = AppTheme.colors.contentMuted
    )
}
