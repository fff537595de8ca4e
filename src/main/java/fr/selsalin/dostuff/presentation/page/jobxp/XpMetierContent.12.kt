package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.jobxp.PlanIngredient

// Titled card whose items wrap over as many rows as needed.
@Composable
fun VoyageCard(
    title: String,
    content: @Composable FlowRowScope.() -> Unit,
) {
    AppSurface {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(AppTheme.spacing.small),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            AppText(
                title,
                style = AppTheme.typography.titleSmall,
                color = AppTheme.colors.accent,
            )
            // Full width gives the wrapping the whole card to fill before starting a new row, and
            // the gaps match the spacing between title and items.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                content = content,
            )
        }
    }
}

// Ingredient icon and name, then its quantity and price on one line.
@Composable
private fun IngredientCard(
    state: XpMetierUiState,
    ingredient: PlanIngredient,
    name: String,
) {
    CardSurface {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppGameImage(
                state.iconOf(ingredient.itemId),
                name,
                AppTheme.spacing.huge,
            )
            // Weight lets the name take whatever width the fixed-size icon leaves, and two lines
            // at most keep long names from stretching the card.
            AppText(
                name,
                modifier = Modifier.weight(1f),
                style = AppTheme.typography.bodySmall,
                maxLines = 2,
            )
        }
        // Filling the width with SpaceBetween pins the quantity to the start and the price to the
        // end, whatever their lengths.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                "x" + XpMetierLabels.number(ingredient.quantity),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentMuted,
            )
            PriceTag(ingredient)
        }
    }
}
