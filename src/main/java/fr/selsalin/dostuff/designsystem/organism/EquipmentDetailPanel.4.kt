package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// ─── Composables : bloc Description + Prix ────────────────────────────────────

@Composable
private fun DescriptionAndPrices(detail: EquipmentDetailModel) {
    val spacing = AppTheme.spacing

    Column(
        modifier            = Modifier
            .padding(horizontal = spacing.large, vertical = spacing.medium),
        verticalArrangement = Arrangement.spacedBy(spacing.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty description emits no child, so spacedBy adds no gap before the price.
        if (detail.description.isNotEmpty()) DescriptionText(text = detail.description)
        // A null price draws no block; with both absent the column holds only its padding.
        detail.price?.let { PriceBlock(price = it, detail = detail, fillHeight = false) }
    }
}
