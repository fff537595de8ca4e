package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.jobxp.PlanIngredient
import fr.selsalin.dostuff.domain.model.jobxp.PlanSegment
import fr.selsalin.dostuff.domain.model.jobxp.TripCraft

/** Surface commune d’une carte du pas à pas (fond, bord, coins arrondis). */
@Composable
private fun CardSurface(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    AppSurface(
        modifier = modifier,
        color = AppTheme.colors.surface,
        shape = AppTheme.shapes.small,
        borderColor = AppTheme.colors.outline,
        content = { cardSurfaceContent(content, this) },
    )
}

/** Prix total d’un ingrédient avec une icône de fiabilité, ou « à relever » sans prix unitaire. */
@Composable
private fun PriceTag(ingredient: PlanIngredient) {
    // A null unitPrice means no total can be shown, so a warning label replaces the price row.
    if (ingredient.unitPrice == null) {
        AppText(
            "à relever",
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.warning,
        )
    } else {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
        ) {
            // Only the average-price case gets a content description, so screen readers announce
            // "prix moyen" there; the reliable check icon stays decorative with a null
            // description.
            AppIcon(
                if (ingredient.reliable) AppIcons.check else AppIcons.info,
                contentDescription = if (ingredient.reliable) null else "prix moyen",
                size = AppTheme.spacing.medium,
                tint = if (ingredient.reliable) AppTheme.colors.success else AppTheme.colors.contentMuted,
            )
            // The text colour follows the same reliability flag as the icon.
            AppText(
                XpMetierLabels.kamas(ingredient.totalPrice),
                style = AppTheme.typography.code,
                color = if (ingredient.reliable) AppTheme.colors.success else AppTheme.colors.contentSubtle,
            )
        }
    }
}

/** Carte d’une étape du plan, titrée par le nom de l’objet produit. */
@Composable
private fun SegmentCard(segment: PlanSegment, state: XpMetierUiState, modifier: Modifier = Modifier) {
    // An id missing from itemsById yields an empty name, so the card still renders with a blank
    // title instead of failing.
    val name = state.itemsById[segment.resultId]?.name.orEmpty()
    CardSurface(modifier) {
        segmentCardContent(segment, state, name, this)
    }
}

/** Carte d’un craft du voyage, titrée par le nom de l’objet produit. */
@Composable
private fun TripCraftCard(craft: TripCraft, state: XpMetierUiState, modifier: Modifier = Modifier) {
    // Same fallback as the segment card: an unknown resultId gives an empty title.
    val name = state.itemsById[craft.resultId]?.name.orEmpty()
    CardSurface(modifier) {
        tripCraftCardContent(craft, state, name, this)
    }
}
