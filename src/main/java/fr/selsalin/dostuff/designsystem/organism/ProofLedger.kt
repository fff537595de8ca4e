/*
 * Renders a titled ledger that sets, for each row, an asked value beside an obtained value, and
 * colors the obtained text as success when the row is exact. The composable reads the theme colors
 * once. It draws a divider and the title, then one FlowRow per row, with dividers between rows.
 * Each FlowRow holds a name cell with an optional icon, then the asked and obtained texts in code
 * style. These wrap under the name when the width runs out.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * The name cell never shrinks below this width, so on a narrow screen the value columns move to
 * the next line instead of squeezing the name.
 */
private val NameWidth = 140.dp
private val DemandWidth = 116.dp
private val RowIcon = 15.dp

/** Colonnes de la preuve technique d'un craft : demandé | obtenu, la valeur obtenue mise en évidence quand elle est exacte. */
@Composable
fun ProofLedger(
    title: String,
    rows: List<ProofLedgerRow>,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors

    Column(modifier.fillMaxWidth()) {
        AppDivider()
        AppText(
            text = title,
            modifier = Modifier.padding(
                top = AppTheme.spacing.small,
                bottom = AppTheme.spacing.extraSmall,
            ),
            style = AppTheme.typography.labelSmall,
            color = colors.contentSubtle,
        )

        // Dividers go only between rows, because the header divider already sits above the first
        // row. An empty list shows just the divider and the title.
        rows.forEachIndexed { index, row ->
            if (index > 0) AppDivider()

            // FlowRow : les colonnes se replacent sous le nom sur écran étroit.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = AppTheme.spacing.extraSmall),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .widthIn(min = NameWidth),
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed-size box keeps the icon slot even when the icon is null, so names
                    // with and without icons line up at the same offset.
                    Box(Modifier.size(RowIcon), contentAlignment = Alignment.Center) {
                        row.icon?.let { AppGameImage(it, null, RowIcon) }
                    }
                    AppText(
                        text = row.name,
                        style = AppTheme.typography.bodySmall,
                        color = colors.content,
                    )
                }
                // The minimum width gives the asked column a steady width when it shares a line
                // with the obtained value.
                AppText(
                    text = row.asked,
                    modifier = Modifier.widthIn(min = DemandWidth),
                    style = AppTheme.typography.code,
                    color = colors.contentMuted,
                    maxLines = 1,
                )
                // The obtained value is the only text whose color depends on the row, which is
                // what makes exact matches stand out from the muted asked column.
                AppText(
                    text = row.obtained,
                    style = AppTheme.typography.code,
                    color = if (row.isExact) colors.success else colors.content,
                    maxLines = 1,
                )
            }
        }
    }
}
