package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppRichTooltip
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
private fun OfferRow(
    detail: EquipmentDetailModel,
    offer: PriceOfferModel,
) {
    // The row content is built once and handed to the tooltip anchor.
    val row: @Composable () -> Unit = { offerRowBody(offer) }
    // The tooltip receives the whole detail as well as the offer, while the anchor draws only the
    // offer row.
    AppRichTooltip(
        tooltip = { offerRowTooltip(detail, offer) },
        anchor = { offerRowAnchor(row) },
    )
}

@Composable
private fun HeaderFact(icon: ByteArray, label: String, tone: Color = AppTheme.colors.contentMuted) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and label use the same tone, so a caller's override recolours both. The label is
        // capped to one line.
        AppGameImage(icon, null, 13.dp, tint = tone)
        AppText(label, style = AppTheme.typography.bodySmall, color = tone, maxLines = 1)
    }
}

@Composable
private fun ColumnScope.StatColumn(detail: EquipmentDetailModel) {
    val colors = AppTheme.colors
    // Each section appears only when its list has entries, so an item with no damage, stats or
    // conditions draws no empty headers. Sections keep the order Dégâts, Effets, Conditions.
    if (detail.damageLines.isNotEmpty()) {
        DetailSection("Dégâts") { statColumnDamageLines(detail) }
    }
    if (detail.stats.isNotEmpty()) {
        DetailSection("Effets") { statColumnEffects(detail) }
    }
    if (detail.conditions.isNotEmpty()) {
        DetailSection("Conditions" ) { statColumnConditions(detail, colors) }
    }
}

@Composable
private fun SetSection(ladder: SetLadder) {
    val colors = AppTheme.colors
    DetailSection(ladder.name) { setSectionBody(ladder, colors) }
}
