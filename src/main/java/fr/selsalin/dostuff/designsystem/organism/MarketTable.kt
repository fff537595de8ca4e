/*
 * Renders market entries as a vertically scrolling table grouped by section, with a pinned header
 * per section and a context menu on each row to follow or unfollow an entry. One width is computed
 * for the whole table, and each section spreads its spare space across its own columns. A single
 * horizontal scroll state is passed to every header and row so they scroll sideways together.
 * Selection and follow changes are only reported through the callbacks; the caller owns that
 * state.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppHorizontalScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
fun MarketTable(sections: List<MarketSection>, selectedId: Int?, onSelect: (Int) -> Unit, onToggle: (Int, Boolean) -> Unit, modifier: Modifier = Modifier) {
    val listState = rememberLazyListState()
    // One horizontal scroll state is shared by all headers and rows, so their columns stay lined
    // up while scrolling sideways.
    val scrollState = rememberScrollState()

    BoxWithConstraints(modifier.fillMaxSize().padding(end = 8.dp)) {
        // The widest section sets the minimum, and the result is 0.0 when there are no sections.
        val minimumTableWidth = sections.maxOfOrNull { section ->
            section.columns.sumOf { it.minimumWidth.value.toDouble() }
        } ?: 0.0
        // Because the minimum comes from the widest section, each section's spare width below is
        // never negative.
        val tableWidth = maxOf(maxWidth, minimumTableWidth.dp + 44.dp)
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                LazyColumn(Modifier.fillMaxSize().testTag("market-table"), listState) {
                    // Sections with no entries are skipped, so no header appears without rows.
                    sections.filter { it.entries.isNotEmpty() }.forEach { section ->
                        val availableWidth = tableWidth - 44.dp - section.columns.sumOf { it.minimumWidth.value.toDouble() }.dp
                        // The first column gets half of the spare width and the other columns
                        // share the rest equally. For example, 200dp spare across three columns
                        // gives +100dp, +50dp and +50dp.
                        val widths = section.columns.mapIndexed { index, column ->
                            column.minimumWidth + if (index == 0) availableWidth * (0.5f) else availableWidth * (0.5f / (section.columns.size - 1))
                        }
                        // Keys are prefixed with the section key, so the same entry id can appear
                        // in more than one section without a key clash.
                        stickyHeader(key = "header-${section.key}") {
                            Column(Modifier.testTag("market-header-${section.key}")) { MarketTableHeader(section.columns, widths, scrollState); AppDivider() }
                        }
                        items(section.entries, key = { "${section.key}-${it.id}" }) { entry ->
                            ContextMenuArea({
                                listOf(
                                    ContextMenuItem(
                                        if (entry.followed) {
                                            "Retirer des objets suivis"
                                        } else {
                                            "Ajouter aux objets suivis"
                                        }
                                    ) {
                                        // The menu label and this call both flip the entry's
                                        // current followed state.
                                        onToggle(entry.id, !entry.followed)
                                    }
                                )
                            }) {
                                Column(Modifier.testTag("market-row-${entry.id}")) {
                                    MarketTableRow(entry, section.columns, widths, scrollState, selectedId == entry.id, { onSelect(entry.id) }, { onToggle(entry.id, !entry.followed) })
                                    AppDivider(color = AppTheme.colors.outlineVariant)
                                }
                            }
                        }
                    }
                }
            }
            // The horizontal scrollbar only shows when the rows are wider than the visible area.
            if (scrollState.maxValue > 0) AppHorizontalScrollbar(scrollState, Modifier.fillMaxWidth().height(8.dp))
        }
        // The vertical scrollbar follows the list state and sits over the table's right edge.
        AppScrollbar(listState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}
