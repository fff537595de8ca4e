package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Lays out the price card content in a full-width, lightly padded column inside a surface. */
@Composable
private fun priceCardContent(
    content: @Composable ColumnScope.() -> Unit,
    scope: BoxScope,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.spacing.small, vertical = AppTheme.spacing.extraSmall),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** Small muted single-line label for the lots date detail. */
@Composable
private fun lotsDateValue(detail: String) {
    // Capped at one line so a long date detail cannot make the card taller.
    AppText(
        text = detail,
        style = AppTheme.typography.labelSmall,
        color = AppTheme.colors.contentMuted,
        maxLines = 1,
    )
}

@Composable
private fun lotsDateLine(line: @Composable () -> Unit) {
    // Calls the slot once with no wrapping layout, so the caller's column decides where it sits.
    line()
}

@Composable
private fun offerRowPrice(offer: PriceOfferModel) {
    // The fixed 22.dp height with vertical centering keeps every offer row the same height,
    // whatever the price text's line metrics.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Fixed row height.
            .height(22.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            text = offer.price,
            style = AppTheme.typography.code,
            color = AppTheme.colors.success,
            maxLines = 1,
        )
    }
}

@Composable
private fun offerRowTooltip(
    detail: EquipmentDetailModel,
    offer: PriceOfferModel,
) {
    // Stats come from the offer rather than the equipment detail, so each offer's tooltip shows
    // that offer's own stats. Sublines and conditions are always empty here, and the tooltip is
    // never compact or pinned.
    ItemTooltip(
        name = detail.name,
        typeName = detail.typeName,
        level = detail.level,
        iconBytes = detail.iconBytes,
        sublines = emptyList(),
        stats = offer.stats,
        conditions = emptyList(),
        setName = detail.setName,
        footnote = detail.description,
        compact = false,
        pinned = false,
    )
}
