/*
 * Builds two Compose pieces for the job XP page: a titled card whose children wrap across lines,
 * and a tile for one plan ingredient. The tile reads the item, its stock and its allocation from
 * XpMetierUiState and draws them stacked in one Box. The allocation figures appear only when some
 * stock is allocated. The needed quantity is always shown.
 */
package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.jobxp.PlanIngredient
import fr.selsalin.dostuff.domain.model.jobxp.PlanTrip

/**
 * The content lambda runs in FlowRowScope, so callers' children wrap onto new lines with
 * extraSmall gaps both horizontally and vertically, below the title.
 */
@Composable
internal fun VoyageCard(title: String, content: @Composable FlowRowScope.() -> Unit) {
    AppSurface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppTheme.shapes.medium,
        color = AppTheme.colors.surface,
        borderColor = AppTheme.colors.outline
    ) {
        Box(Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.medium),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)
            ) {
                Text(title, style = AppTheme.typography.title, color = AppTheme.colors.textPrimary)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                    content = content
                )
            }
        }
    }
}

/**
 * Draws one ingredient tile. The state supplies the item lookup, stock, allocation and the craft
 * count used in the quantity label.
 */
@Composable
private fun IngredientCard(
    ingredient: PlanIngredient,
    state: XpMetierUiState,
    modifier: Modifier = Modifier
) {
    // If the id is missing from itemsById, item is null and orEmpty supplies the name for
    // ItemIcon.
    val item = state.itemsById[ingredient.itemId]
    val name = item?.name.orEmpty()
    CardSurface(modifier) {
        // Both values are read inside the CardSurface content, next to where they are used.
        val inStock = state.getInStockQty(ingredient.itemId)
        val allocated = state.getAllocated(ingredient)
        
        // Children overlap: the icon sits at the start, the allocation is aligned top end, and the
        // quantity bottom end. The 2.dp x offsets push the right-hand text slightly past the Box
        // edge.
        Box(Modifier.fillMaxWidth()) {
            // Icon
            ItemIcon(
                name = name,
                size = 38.dp,
                color = AppTheme.colors.textMuted,
                modifier = Modifier.offset(x = (-2).dp, y = 6.dp)
            )

            // Allocation (top right)
            if (allocated > 0) {
                // Example: inStock 5 and allocated 3 show "-3" and then "2" in success color. At 3
                // and 3, "0" uses textPrimary. At 2 and 3, "-1" is shown, also in textPrimary.
                Column(
                    horizontalAlignment = Alignment.End,
                    modifier = Modifier.align(Alignment.TopEnd).offset(x = 2.dp)
                ) {
                    // The allocated amount is shown as a deduction in danger color.
                    Text(
                        text = "-$allocated",
                        style = AppTheme.typography.caption,
                        color = AppTheme.colors.danger
                    )
                    // Result: {inStock - allocated}
                    Text(
                        text = "${inStock - allocated}",
                        style = AppTheme.typography.title,
                        color = if (inStock - allocated > 0) AppTheme.colors.success else AppTheme.colors.textPrimary
                    )
                }
            }

            // Needed quantity (bottom right)
            Text(
                text = "${ingredient.quantity} x ${state.craftCount}",
                style = AppTheme.typography.caption,
                color = AppTheme.colors.textMuted,
                modifier = Modifier.align(Alignment.BottomEnd).offset(x = 2.dp)
            )
        }
    }
}
