package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import fr.selsalin.dostuff.domain.model.jobxp.TripCraft

/**
 * Ligne d'un craft : icone du produit + nom + quantite craftee (×N).
 */
@Composable
private fun TripCraftCard(craft: TripCraft, state: XpMetierUiState, modifier: Modifier = Modifier) {
    val product = state.productOf(craft.resultId)
    // When the state has no product for this id, the name falls back to the one carried by the
    // craft.
    val name = product?.name ?: craft.resultName

    CardSurface(modifier = modifier) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            AppGameImage(
                bytes = state.iconOf(craft.resultId),
                contentDescription = name,
                size = AppTheme.spacing.huge,
            )
            AppText(
                text = name,
                modifier = Modifier.weight(1f),
                style = AppTheme.typography.bodySmall,
                maxLines = 2,
            )
        }
        // The count sits below the row as a second line of the card's column.
        AppText(
            text = "x" + XpMetierLabels.number(craft.crafts),
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentMuted,
        )
    }
}

@Composable
private fun CardSurface(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    AppSurface(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(AppTheme.spacing.small),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
            horizontalAlignment = Alignment.Start,
        ) {
            // Children stack vertically with hairline spacing, start-aligned.
            content()
        }
    }
}
