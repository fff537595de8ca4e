package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// Stats and set section side by side when there is room and a set, stacked otherwise.
@Composable
private fun DetailBody(detail: EquipmentDetailModel, sideBySide: Boolean) {
    val spacing = AppTheme.spacing
    // A wide layout with no set ladder still falls through to the stacked column, since there
    // would be nothing to put beside the stats.
    if (sideBySide && detail.setLadder != null) {
        // Sizes the row to its columns' intrinsic height, so the divider between them gets a
        // definite height to fill.
        Row(Modifier.height(IntrinsicSize.Min)) {
            Column(
                Modifier
                    .width(330.dp)
                    .padding(horizontal = spacing.large, vertical = spacing.medium),
                verticalArrangement = Arrangement.spacedBy(spacing.medium),
                horizontalAlignment = Alignment.Start,
            ) { StatColumn(detail) }
            AppVerticalDivider()
            // The stats column keeps a fixed 330dp and the set section takes whatever width
            // remains.
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = spacing.large, vertical = spacing.medium),
                verticalArrangement = Arrangement.spacedBy(spacing.medium),
                horizontalAlignment = Alignment.Start,
            ) { SetSection(detail.setLadder) }
        }
    } else {
        Column(
            Modifier.padding(horizontal = spacing.large, vertical = spacing.medium),
            verticalArrangement = Arrangement.spacedBy(spacing.medium),
            horizontalAlignment = Alignment.Start,
        ) {
            StatColumn(detail)
            detail.setLadder?.let { SetSection(it) }
        }
    }
}
