/*
 * Renders a Compose panel of craft ingredients: a header row with a title, a count and an order
 * picker, then either a centered empty message or a lazily scrolled list of rows.
 * CraftIngredientList creates one list state and hands it to the LazyColumn, the edge fade and the
 * scrollbar, so all three track the same scroll position. IngredientRow draws each entry and keeps
 * its own hover state. The chosen order is not stored here: the caller passes selectedOrder and
 * gets the user's choice through onSelectOrder, so it must pass the new value back in.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * ResourceIconSize is 6 dp smaller than ResourceFrameSize, which leaves 3 dp on each side of the
 * centered icon inside the 1 dp bordered frame.
 */
private val PanelPadding = 18.dp
private val ListPadding = 10.dp
private val RowPadding = 4.dp
private val ResourceFrameSize = 32.dp
private val ResourceIconSize = 26.dp
/**
 * Both widths are only minimums through widthIn, so short texts line up across rows and longer
 * texts widen their column instead of being cut.
 */
private val LevelColumnWidth = 66.dp
private val QuantityMinWidth = 38.dp
private val QuantityPadding = 1.dp
private val FrameBorder = 1.dp

// Room for the total cost and the unit price under it.
private val CostColumnWidth = 88.dp

/**
 * The craft ingredients panel: a header with the title, the count and the order segmented control,
 * then the scrollable ingredient list, or [emptyText] when there are no entries.
 */
@Composable
fun CraftIngredientList(
    title: String,
    countText: String,
    orders: List<String>,
    selectedOrder: String,
    onSelectOrder: (String) -> Unit,
    entries: List<CraftIngredientEntry>,
    emptyText: String,
    modifier: Modifier = Modifier,
) {
    // The list below takes weight(1f), so its height is whatever the caller's modifier leaves
    // after the header.
    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = PanelPadding,
                    end = PanelPadding,
                    top = AppTheme.spacing.small,
                    bottom = AppTheme.spacing.extraSmall,
                ),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title is uppercased only for display, so the caller passes it in normal case.
            AppText(
                text = title.uppercase(),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
                maxLines = 1,
            )
            AppText(
                text = countText,
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentSubtle,
                maxLines = 1,
            )
            // The weighted spacer takes the free width, which keeps title and count at the start
            // and pushes the segmented control to the end.
            Spacer(Modifier.weight(1f))
            // label = { it } shows each option string as its own label, so every entry of orders
            // is both the value and the visible text, and selectedOrder should equal one of them.
            SegmentedControl(
                options = orders,
                selected = selectedOrder,
                onSelect = onSelectOrder,
                label = { it },
            )
        }
        // In the empty case no list state, list or scrollbar is created, and the message takes
        // only its own height.
        if (entries.isEmpty()) {
            AppText(
                text = emptyText,
                modifier = Modifier.fillMaxWidth().padding(PanelPadding),
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentSubtle,
                textAlign = TextAlign.Center,
            )
        } else {
            // The state is remembered inside this branch, so when entries become empty and later
            // fill again, the list restarts at the top.
            val listState = rememberLazyListState()
            // weight(1f) so the list fills and scrolls the panel's remaining height.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(
                    state = listState,
                    // scrollVeil fades the rows at the scrolling edges.
                    modifier = Modifier.fillMaxSize().scrollVeil(listState),
                    contentPadding = PaddingValues(ListPadding, AppTheme.spacing.small),
                ) {
                    // Keying by id keeps each row's composition, including its hover source,
                    // attached to the same entry when the order changes; ids must be unique, or
                    // LazyColumn fails at runtime.
                    items(entries, key = { it.id }) { entry -> IngredientRow(entry) }
                }
                // Drawn after the LazyColumn in the same Box, the scrollbar sits over the list's
                // end edge and reads the shared listState.
                AppScrollbar(listState = listState, modifier = Modifier.align(Alignment.CenterEnd))
            }
        }
    }
}

/**
 * One ingredient row: a bordered icon frame, the name over the detail, the level and quantity
 * columns, and an optional cost column behind a tooltip. It tints to surfaceVariant on hover.
 */
@Composable
private fun IngredientRow(entry: CraftIngredientEntry) {
    val c = AppTheme.colors
    // Own the hover so the row tints to surfaceVariant.
    val interactionSource = remember { MutableInteractionSource() }
    // hovered is true only while a pointer is over the row, and it drives the background tint
    // below.
    val hovered by interactionSource.collectIsHoveredAsState()
    // Padding comes last, so the clipped, rounded tint and the hover area cover the padding as
    // well as the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppTheme.shapes.small)
            .background(if (hovered) c.surfaceVariant else Color.Transparent)
            .hoverable(interactionSource)
            .padding(horizontal = AppTheme.spacing.small, vertical = RowPadding),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small + AppTheme.spacing.hairline),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon frame: a rounded, bordered surfaceVariant tile.
        Box(
            modifier = Modifier
                .size(ResourceFrameSize)
                .clip(AppTheme.shapes.extraSmall)
                .background(c.surfaceVariant, AppTheme.shapes.extraSmall)
                .border(FrameBorder, c.outlineVariant, AppTheme.shapes.extraSmall),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description, so screen readers get the row's meaning from
            // the name text beside it.
            AppGameImage(bytes = entry.icon, contentDescription = null, size = ResourceIconSize)
        }
        // Name over detail, both ellipsized to one line.
        Column(modifier = Modifier.weight(1f)) {
            // Name and detail share the weighted width, so they are the parts that get ellipsized
            // when the fixed-minimum columns need room.
            AppText(
                text = entry.name,
                style = AppTheme.typography.bodySmall,
                color = c.content,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            AppText(
                text = entry.detail,
                style = AppTheme.typography.labelSmall,
                color = c.contentSubtle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Level: right-aligned before the quantity, in the same monospace style.
        AppText(
            text = entry.levelText,
            modifier = Modifier.widthIn(min = LevelColumnWidth),
            style = AppTheme.typography.code,
            color = c.contentSubtle,
            maxLines = 1,
            textAlign = TextAlign.End,
        )
        // Quantity bubble: a bordered chip with the monospace count.
        AppText(
            text = entry.quantityText,
            modifier = Modifier
                .clip(AppTheme.shapes.extraSmall)
                .background(c.surfaceVariant, AppTheme.shapes.extraSmall)
                .border(FrameBorder, c.outline, AppTheme.shapes.extraSmall)
                .padding(horizontal = AppTheme.spacing.small, vertical = QuantityPadding)
                .widthIn(min = QuantityMinWidth),
            style = AppTheme.typography.code,
            color = c.content,
            maxLines = 1,
            textAlign = TextAlign.End,
        )
        // Total cost behind a tooltip, in the subtle tone when the price is missing, with the unit
        // price under it when known.
        if (entry.costText != null) {
            // The whole cost column is skipped when costText is null; a null costHint becomes an
            // empty tooltip text.
            AppTooltip(text = entry.costHint.orEmpty()) {
                Column(
                    modifier = Modifier.widthIn(min = CostColumnWidth),
                    horizontalAlignment = Alignment.End,
                ) {
                    // missingPrice only dims the color: costText is still shown as given.
                    AppText(
                        text = entry.costText,
                        style = AppTheme.typography.code,
                        color = if (entry.missingPrice) c.contentSubtle else c.content,
                        maxLines = 1,
                    )
                    // The unit price line is added only when unitPriceText is non-null; otherwise
                    // the column holds just the total.
                    entry.unitPriceText?.let { unit ->
                        AppText(
                            text = unit,
                            style = AppTheme.typography.labelSmall,
                            color = c.contentSubtle,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
