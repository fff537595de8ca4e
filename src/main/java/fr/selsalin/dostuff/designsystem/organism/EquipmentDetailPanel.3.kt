package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// Lays out the scrollable description beside a vertical divider and the price block.
@Composable
private fun PricedFoot(
    detail: EquipmentDetailModel,
    price: PriceBlockModel,
    modifier: Modifier = Modifier,
) {
    val spacing = AppTheme.spacing
    Row(modifier) {
        // Weight takes whatever width the fixed 360dp price block leaves, so only the description
        // shrinks on narrow layouts.
        Box(Modifier.weight(1f).fillMaxHeight()) {
            val descriptionScroll = rememberScrollState()
            // The same scroll state drives the veil, the scroll and the scrollbar, so all three
            // follow one offset; the veil sits before verticalScroll so it applies to the visible
            // viewport.
            Column(
                Modifier
                    .fillMaxHeight()
                    .padding(horizontal = spacing.large, vertical = spacing.medium)
                    .scrollVeil(descriptionScroll)
                    .verticalScroll(descriptionScroll),
            ) {
                if (detail.description.isNotEmpty()) {
                    DescriptionText(detail.description)
                }
            }
            // Declared after the column so it draws over its right edge.
            AppScrollbar(descriptionScroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
        AppVerticalDivider()
        PriceBlock(
            price,
            detail,
            true,
            Modifier
                .width(360.dp)
                .fillMaxHeight()
                .padding(horizontal = spacing.large, vertical = spacing.medium),
        )
    }
}
