/*
 * Draws one row of a market table and the table's header, both built from a list of columns and a
 * matching list of widths. The header and every row take the same ScrollState. Each passes it to
 * horizontalScroll on its inner strip, so all of them scroll sideways together and the columns
 * stay lined up. A 44 dp slot at the right end sits outside the scrolling strip, so it stays in
 * place: the row puts its follow / unfollow button there, and the header leaves an empty text of
 * the same width.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppRichTooltip
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Clicking anywhere on the row calls onSelect, while the trailing button calls onToggle, so
 * selecting and following are separate actions. Cells are laid out by position: cell i reads
 * widths[i] and columns[i], so neither list may be shorter than entry.cells.
 */
@Composable
fun MarketTableRow(
    entry: MarketEntry,
    columns: List<MarketColumn>,
    widths: List<Dp>,
    horizontal: ScrollState,
    selected: Boolean,
    onSelect: () -> Unit,
    onToggle: () -> Unit,
) {
    // The row is 48 dp tall, against 36 dp for the header. A selected row takes the elevated
    // surface colour so it stands out from the plain background.
    Row(
        Modifier
            .background(if (selected) AppTheme.colors.surfaceElevated else AppTheme.colors.background)
            .clickable(onClick = onSelect)
            .fillMaxWidth()
            .height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the scrolling strip all the width except the fixed 44 dp button slot,
        // and the shared ScrollState keeps its offset in step with the header.
        Box(Modifier.weight(1f).horizontalScroll(horizontal)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                for ((index, cell) in entry.cells.withIndex()) {
                    // Each cell has its own rich tooltip. The cell width comes from widths[index],
                    // and the 8 dp padding on each side is taken out of that width, which matches
                    // the header's label width of widths[index] - 16 dp.
                    AppRichTooltip(
                        tooltip = {
                            val item = cell.item
                            if (item != null) {
                                ItemTooltip(
                                    item.name,
                                    item.typeName,
                                    item.level,
                                    item.iconBytes,
                                    item.damageLines,
                                    item.stats,
                                    conditions = item.conditions,
                                    setName = item.setName,
                                    description = item.description,
                                )
                            } else {
                                // bulle de texte simple quand la case n'a pas d'objet
                                AppSurface(
                                    color = AppTheme.colors.surfaceElevated,
                                    shape = AppTheme.shapes.small,
                                    borderColor = AppTheme.colors.outline,
                                ) {
                                    // With no item, the hint text is capped at 440 dp wide, so a
                                    // long hint wraps instead of making a very wide bubble.
                                    AppText(
                                        cell.hint,
                                        Modifier
                                            .widthIn(max = 440.dp)
                                            .padding(AppTheme.spacing.small),
                                        style = AppTheme.typography.bodySmall,
                                    )
                                }
                            }
                        },
                        modifier = Modifier
                            .width(widths[index])
                            .padding(horizontal = 8.dp),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // l'icone de l'entree, sur la premiere colonne
                            if (index == 0) {
                                // The 32 dp icon and the text share the cell through spacedBy(8
                                // dp), and weight(1f) on the text means it gets what is left after
                                // the icon.
                                AppGameImage(entry.icon, null, 32.dp)
                            }
                            // prix en couleur de succes, premiere colonne en couleur de contenu,
                            // le reste attenue ; un prix "-" n'est pas mis en avant
                            AppText(
                                text = cell.text,
                                modifier = Modifier.weight(1f),
                                style = if (cell.price) AppTheme.typography.code else AppTheme.typography.bodySmall,
                                color = when {
                                    // The order of these branches sets which colour wins. A price
                                    // cell in column 0 with text "120" takes the success colour,
                                    // not the content colour. A price cell reading "-" falls
                                    // through to the later checks.
                                    cell.price && cell.text != "-" -> AppTheme.colors.success
                                    index == 0 -> AppTheme.colors.content
                                    cell.emphasized -> AppTheme.colors.contentMuted
                                    else -> AppTheme.colors.contentSubtle
                                },
                                textAlign = if (columns[index].numeric) TextAlign.End else TextAlign.Start,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
        // bouton pour suivre / ne plus suivre l'objet, hors de la zone defilante
        AppTooltip(if (entry.followed) "Ne plus suivre" else "Suivre cet objet", Modifier.width(44.dp)) {
            // The icon, the tooltip text and the content description all follow entry.followed. A
            // followed entry shows the close icon and the unfollow label, which includes
            // entry.name.
            AppIconButton(
                icon = if (entry.followed) AppIcons.close else AppIcons.add,
                contentDescription = if (entry.followed) "Ne plus suivre ${entry.name}"
                else "Suivre ${entry.name}",
                onClick = onToggle,
            )
        }
    }
}

/**
 * The header walks the columns in the same order the rows walk their cells. It reads widths[index]
 * for each column, so widths must be at least as long as columns.
 */
@Composable
fun MarketTableHeader(
    columns: List<MarketColumn>,
    widths: List<Dp>,
    horizontal: ScrollState,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.surfaceElevated)
            .height(36.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This strip is bound to the same ScrollState the rows use, so scrolling the header moves
        // the rows with it, and scrolling a row moves the header.
        Box(Modifier.weight(1f).horizontalScroll(horizontal)) {
            Row(verticalAlignment = Alignment.Top) {
                for ((index, column) in columns.withIndex()) {
                    AppTooltip(
                        column.hint,
                        Modifier
                            .width(widths[index])
                            .padding(horizontal = 8.dp),
                    ) {
                        // The label width is the column width minus the 16 dp of horizontal
                        // padding, so the ellipsis falls inside the cell. Numeric columns are
                        // aligned to the end, the same as their row cells.
                        AppText(
                            text = column.label,
                            modifier = Modifier.width(widths[index] - 16.dp),
                            style = AppTheme.typography.labelSmall,
                            color = if (index == 0) AppTheme.colors.content
                            else AppTheme.colors.contentMuted,
                            textAlign = if (column.numeric) TextAlign.End else TextAlign.Start,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        // la colonne des icones suit / ne plus suivre reste figee a droite
        AppText("", modifier = Modifier.width(44.dp))
    }
}
