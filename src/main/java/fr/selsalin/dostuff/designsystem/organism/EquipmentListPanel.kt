/*
 * Lays out a filtered equipment list as a header bar, a divider, an optional warning notice and a
 * body picked from three cases: empty message, caller-supplied content or a built-in lazy list.
 * The caller owns the entries, the selection and the filters, and each user action comes back
 * through a callback: selecting a row, removing one filter, clearing all filters or choosing a
 * context-menu action. The only state kept here is scroll state, one for the horizontal chip strip
 * and one for the lazy list, which the list, its veil and its scrollbar share.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.EquipmentRow
import fr.selsalin.dostuff.designsystem.molecule.FilterChip
import fr.selsalin.dostuff.designsystem.molecule.SlotAction
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Panneau de liste d'équipement : compteur « n sur total », chips des filtres actifs suivis du
 * lien « Effacer », divider, avis optionnel, puis le contenu (liste lazy d'[EquipmentRow], ou
 * [listContent] pour une liste au rendu spécifique). Liste vide = [emptyMessage].
 */
@Composable
fun EquipmentListPanel(
    entries: List<EquipmentListEntry>,
    totalCount: Int,
    selectedId: Int?,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    emptyMessage: String = "Aucun item ne correspond à ces filtres.",
    activeFilters: List<ActiveFilter> = emptyList(),
    onRemoveFilter: (String) -> Unit = {},
    onClearFilters: () -> Unit = {},
    notice: String? = null,
    itemActions: (Int) -> List<SlotAction> = { emptyList() },
    listContent: (@Composable () -> Unit)? = null
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(32.dp).padding(horizontal = spacing.large),
            horizontalArrangement = Arrangement.spacedBy(spacing.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The left number is entries.size and the right one is totalCount as passed in, so 12
            // shown out of 340 reads "12 sur 340"; nothing checks that the first is at most the
            // second.
            AppText("${entries.size} sur $totalCount", style = AppTheme.typography.labelSmall, color = colors.contentSubtle, maxLines = 1)
            // The separator, chips and "Effacer" link appear only when at least one filter is
            // active; with none, the header shows just the counter.
            if (activeFilters.isNotEmpty()) {
                // Séparateur d'1dp centré verticalement sur le contenu (32 - 14)/2 = 9dp en haut,
                // même marge en bas.
                Box(Modifier.width(1.dp).height(14.dp).background(colors.outline))
                // One ScrollState feeds both scrollVeil and horizontalScroll so the veil tracks
                // the offset the scroll applies; it is remembered only inside this branch, so it
                // starts again at the left edge when filters come back after being cleared.
                val chipsScroll = rememberScrollState()
                // weight(1f) gives the chips only the width left after the counter, the separator
                // and the link, so extra chips scroll sideways instead of pushing "Effacer" out of
                // the bar.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .scrollVeil(chipsScroll, Orientation.Horizontal)
                        .horizontalScroll(chipsScroll),
                    horizontalArrangement = Arrangement.spacedBy(spacing.extraSmall),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each chip's remove action reports the filter's id string, not its label, to
                    // onRemoveFilter.
                    activeFilters.forEach { f ->
                        FilterChip(
                            label = f.label,
                            onRemove = { onRemoveFilter(f.id) },
                            value = f.value,
                            iconBytes = f.iconBytes,
                            isWarning = f.isWarning,
                        )
                    }
                }
                // clip comes before clickable so the press feedback stays inside the small shape,
                // and padding comes after it so the padded area is part of the click target.
                AppText(
                    text = "Effacer",
                    modifier = Modifier
                        .clip(AppTheme.shapes.extraSmall)
                        .clickable(onClick = onClearFilters)
                        .padding(horizontal = spacing.extraSmall, vertical = 2.dp),
                    style = AppTheme.typography.labelSmall,
                    color = colors.contentSubtle,
                    maxLines = 1
                )
            }
        }
        AppDivider()
        // With a null notice, neither the text nor its trailing divider is drawn.
        notice?.let {
            AppText(
                text = it,
                modifier = Modifier.fillMaxWidth().padding(horizontal = spacing.large, vertical = spacing.small),
                style = AppTheme.typography.bodySmall,
                color = colors.warning
            )
            AppDivider()
        }
        // The empty check runs before the listContent check, so emptyMessage is shown even when
        // custom content is supplied.
        if (entries.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(spacing.extraLarge),
                contentAlignment = Alignment.TopCenter
            ) {
                AppText(text = emptyMessage, color = colors.contentSubtle, style = AppTheme.typography.bodyMedium)
            }
        } else if (listContent != null) {
            // selectedId, onSelect and itemActions are not passed to the custom content.
            listContent()
        } else {
            // Réinitialise la position de scroll quand la liste change réellement de contenu,
            // plutôt que de rester calée sur une position de l'ancienne liste.
            val listState = remember(entries.firstOrNull()?.id, entries.size) { LazyListState() }
            // The Box lets the scrollbar sit over the list's right edge instead of taking width
            // from it.
            Box(modifier = Modifier.fillMaxSize()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().scrollVeil(listState),
                    state = listState
                ) {
                    // Rows are keyed by id so each row keeps its identity when entries reorder;
                    // ids must be unique within entries, since LazyColumn throws on duplicate
                    // keys.
                    items(entries, key = { it.id }) { entry ->
                        ContextMenuArea(items = { itemActions(entry.id).map { ContextMenuItem(it.label, it.onChosen) } }) {
                            // itemActions is called inside the menu's items lambda, so actions are
                            // built when the menu opens; an empty list gives a menu with no items.
                            EquipmentRow(
                                name = entry.name,
                                typeName = entry.typeName,
                                setName = entry.setName,
                                level = entry.level,
                                iconBytes = entry.iconBytes,
                                restrictionLabel = entry.restrictionLabel,
                                selected = selectedId != null && entry.id == selectedId,
                                onClick = { onSelect(entry.id) }
                            )
                        }
                    }
                }
                // The scrollbar reads the same listState as the LazyColumn and its veil, so all
                // three stay in step.
                AppScrollbar(listState, modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            }
        }
    }
}
