/*
 * Draws a fixed-width side panel with a segmented sort control above a lazily scrolled list of
 * rows and a scrollbar overlaid on the right edge. The panel keeps only the list scroll state.
 * That state is shared by the LazyColumn, the scrollVeil modifier and AppScrollbar, so all three
 * follow the same position. Each row is drawn by GapRow, which gets its icon bytes by id, shows as
 * highlighted when its key equals selectedKey, and reports taps through onSelect with that key.
 * Neither the sort choice nor the selection is stored here: onOrder and onSelect report changes,
 * and the caller passes the new orderIndex, selectedKey and rows back in.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Width of the whole panel, so the sort row and the list share it.
 */
private val GapListWidth = 320.dp
/**
 * A fixed rank column with end-aligned text keeps the icons and names lined up whatever the rank
 * text's length.
 */
private val RankWidth = 22.dp
/**
 * Shared by the game image and the empty-row frame, so empty rows take the same space as filled
 * ones.
 */
private val RowIconSize = 36.dp

/**
 * Le panneau des trous : segmented de tri puis liste scrollable. Tout arrive en params (rows, icones
 * pre-decodees, selection, libelles de tri et leur index, callbacks).
 */
@Composable
fun GapList(
    rows: List<GapRowModel>,
    icons: Map<Int, ByteArray>,
    selectedKey: String?,
    onSelect: (String) -> Unit,
    orderLabels: List<String>,
    orderIndex: Int,
    onOrder: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the scroll position survives recomposition, and passed to the list, the veil
    // and the scrollbar.
    val listState = rememberLazyListState()
    Column(
        modifier
            .width(GapListWidth)
            .fillMaxHeight(),
    ) {
        // For example, with three labels an orderIndex of 5 becomes 2 and -1 becomes 0. With no
        // labels the range is 0..0, so the index becomes 0.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = AppTheme.spacing.medium, vertical = AppTheme.spacing.small),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Index hors bornes ramene dans la plage des libelles.
            SegmentedControl(
                options = orderLabels.indices.toList(),
                selected = orderIndex.coerceIn(0, (orderLabels.size - 1).coerceAtLeast(0)),
                onSelect = onOrder,
                label = { orderLabels.getOrElse(it) { "" } },
            )
        }
        // Children of the Box stack in order, so the list fills the area and the scrollbar is
        // drawn over it.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .scrollVeil(listState),
                state = listState,
                contentPadding = PaddingValues(
                    start = AppTheme.spacing.small,
                    end = AppTheme.spacing.medium,
                    bottom = AppTheme.spacing.small,
                ),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
            ) {
                // Keys must be unique across rows, since LazyColumn rejects duplicate keys. The
                // same key drives selection and keeps item state across reordering. A null iconId,
                // or one missing from icons, passes a null icon.
                items(rows, key = { it.key }) { row ->
                    GapRow(
                        row = row,
                        icon = row.iconId?.let { icons[it] },
                        isSelected = row.key == selectedKey,
                        onSelect = onSelect,
                    )
                }
            }
            // Aligned to the end and stretched to full height so it runs along the right side of
            // the list.
            AppScrollbar(listState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }
}

/**
 * Une ligne trou : rang, icone pre-decodee, nom+slot, pill de score.
 * Selection = accentMuted/accent. Cliquable sauf ligne vide.
 */
@Composable
private fun GapRow(
    row: GapRowModel,
    icon: ByteArray?,
    isSelected: Boolean,
    onSelect: (String) -> Unit,
) {
    // The same small shape clips the row, draws its border and outlines the empty icon frame.
    val colors = AppTheme.colors
    val shape = AppTheme.shapes.small
    // Clipping comes before the background and click handling so both stay inside the rounded
    // shape. Padding comes last so it lies inside the clickable and bordered area. An unselected
    // row draws its 1dp border in the surface colour, so the border cannot be seen, yet the row
    // keeps the same size when selection toggles. An empty row gets no click handler, so it can
    // never call onSelect.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (isSelected) colors.accentMuted else colors.surface)
            .border(1.dp, if (isSelected) colors.accent else colors.surface, shape)
            .then(if (row.isEmpty) Modifier else Modifier.clickable { onSelect(row.key) })
            .semantics { contentDescription = "${row.slot} : ${row.name}" }
            .padding(horizontal = AppTheme.spacing.small, vertical = AppTheme.spacing.extraSmall),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rang du trou.
        AppText(
            row.rank,
            Modifier.width(RankWidth),
            style = AppTheme.typography.labelSmall,
            color = colors.contentSubtle,
            textAlign = TextAlign.End,
        )

        // Icone pre-decodee ; cadre vide pour une ligne vide.
        if (row.isEmpty) {
            // A bordered empty box stands in for the icon so an empty row keeps the column layout.
            Box(
                Modifier
                    .size(RowIconSize)
                    .border(1.dp, colors.outlineVariant, shape),
            )
        } else {
            // The icon can be null when iconId is null or is not in the icons map.
            AppGameImage(bytes = icon, contentDescription = null, size = RowIconSize)
        }

        // The weight lets the text column take whatever width is left after the rank, icon and
        // pill. A long name is cut to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            AppText(
                row.name,
                style = AppTheme.typography.bodySmall,
                color = if (row.isEmpty) colors.contentMuted else colors.content,
                fontWeight = if (row.isEmpty) null else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The slot is also limited to one line, but with no overflow set.
            AppText(
                row.slot,
                style = AppTheme.typography.labelSmall,
                color = colors.contentSubtle,
                maxLines = 1,
            )
        }

        // No pill is drawn for an empty score text, and the text column then widens to fill its
        // place.
        if (row.scoreText.isNotEmpty()) {
            GapPill(row.scoreText, row.tone)
        }
    }
}
