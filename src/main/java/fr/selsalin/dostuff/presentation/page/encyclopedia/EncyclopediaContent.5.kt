/*
 * Renders the encyclopedia screen as a stateless composable: it reads everything from
 * EncyclopediaUiState and sends search, filter, follow and row gestures back through onAction. The
 * only local state is which filter popup is open. Content runs top to bottom through the header,
 * search field, attribute pill, type and position pickers, result list and bottom strip. After the
 * Column, the popup chosen by openPanel is drawn. Setting watchlist to true reuses the same layout
 * with a followed-count subtitle and a browse toggle, and drops the difficulty rail and bottom
 * strip.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.ItemFamily

@Composable
fun EncyclopediaContent(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    modifier: Modifier = Modifier,
    watchlist: Boolean = false
) {
    // Keyed on watchlist, so flipping the flag first disposes the old effect, which sends Hidden,
    // and then sends the new Shown or WatchlistShown. Leaving composition always ends with Hidden.
    DisposableEffect(watchlist) {
        onAction(if (watchlist) EncyclopediaAction.WatchlistShown else EncyclopediaAction.Shown)
        onDispose { onAction(EncyclopediaAction.Hidden) }
    }
    // Field is not a selectable type.
    val selectedTypes = state.selectedFamilies - ItemFamily.Field
    // Each option pairs a display label with the raw family string. That raw string is the id the
    // picker hands back, which the callbacks below turn back into a family with
    // ItemFamily.valueOf.
    val familyOptions = state.validFamilies.map { formatLabel(it.raw) to it.raw }
    // Counts come from selectedTypes, not selectedFamilies. For example, a selection of {Field,
    // one other family} is labelled as one type.
    val displayFamilyLabel = selectedTypes.size.displayCountLabel("type")
    val displaySlotLabel = state.selectedSlots.size.displayCountLabel("position")
    // Any filter change closes the open panel.
    var openPanel by remember(state.selectedFamilies, state.selectedSlots, state.attributeKey) {
        mutableStateOf<OpenPanel?>(null)
    }
    // Appearance and resource results open their own sheets; everything else is an item.
    val appearanceIds = state.appearanceIds
    val resourceIds = state.resourceIds
    // Appearance ids are checked before resource ids, so an id found in both sets opens the
    // appearance sheet. Any id in neither set falls through to an item.
    val onRowClick: (Int) -> Unit = { id ->
        onAction(
            when (id) {
                in appearanceIds -> EncyclopediaAction.AppearanceSelected(id)
                in resourceIds -> EncyclopediaAction.ResourceSelected(id)
                else -> EncyclopediaAction.ItemSelected(id)
            }
        )
    }
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The watchlist shows how many items are followed; the normal screen shows the total from
        // totalObjects.
        if (watchlist) FollowedSubtitle(state.followedItemIds.size) else Headline(totalObjects(state))
        if (watchlist) {
            // The label lambda receives the current browseAll flag. When true it reads "Ajouter
            // des objets"; when false it shows the followed count, for example "Suivis (3)".
            BrowseAllToggle(
                browseAll = state.browseAll,
                onToggle = { onAction(EncyclopediaAction.BrowseAll(it)) },
                label = { if (it) "Ajouter des objets" else "Suivis (${state.followedItemIds.size})" }
            )
        }
        SearchField(
            text = state.searchText,
            onTextChange = { onAction(EncyclopediaAction.SearchTextChanged(it)) }
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted box takes all spare width and right-aligns the pill, keeping it next to
            // the arrow and the auto-filter button.
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                AttributePill(
                    summary = state.attributeSummary,
                    onClear = { onAction(EncyclopediaAction.AttributeRemoved) },
                    onClick = { openPanel = if (openPanel == OpenPanel.Characteristics) null else OpenPanel.Characteristics }
                )
            }
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(18.dp), tint = TextSecondary)
            CircularIconButton(
                imageVector = Icons.Rounded.AutoAwesome,
                contentDescription = "Filtres automatiques",
                selected = state.autoFiltersEnabled,
                onClick = { onAction(EncyclopediaAction.AutoFiltersToggled(!state.autoFiltersEnabled)) }
            )
        }
        // One tri-state picker each for type and position, side by side.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // This picker's open-panel gesture toggles the resource-type popup. The position
            // picker instead opens a popup tied to the tapped slot.
            TriStatePillWithValue(
                label = "Type",
                options = familyOptions,
                selected = selectedTypes.map { it.raw }.toSet(),
                excluded = state.excludedFamilies.map { it.raw }.toSet(),
                onSelectedChange = { id, selected ->
                    openPanel = null
                    onAction(EncyclopediaAction.FamilyToggled(ItemFamily.valueOf(id), selected))
                },
                onExcludedChange = { id, excluded ->
                    openPanel = null
                    onAction(EncyclopediaAction.FamilyExcluded(ItemFamily.valueOf(id), excluded))
                },
                onOpenPanel = { openPanel = if (openPanel == OpenPanel.ResourceTypes) null else OpenPanel.ResourceTypes },
                displayLabel = displayFamilyLabel
            )
            // Ids are enum constant names taken from displayOrder, so EquipmentSlot.valueOf maps
            // each one straight back to its slot.
            TriStatePillWithValue(
                label = "Position",
                options = EquipmentSlot.displayOrder.map { formatLabel(it.name) to it.name },
                selected = state.selectedSlots.map { it.name }.toSet(),
                excluded = state.excludedSlots.map { it.name }.toSet(),
                onSelectedChange = { id, selected ->
                    openPanel = null
                    onAction(EncyclopediaAction.SlotToggled(EquipmentSlot.valueOf(id), selected))
                },
                onExcludedChange = { id, excluded ->
                    openPanel = null
                    onAction(EncyclopediaAction.SlotExcluded(EquipmentSlot.valueOf(id), excluded))
                },
                onOpenPanel = { id -> openPanel = OpenPanel.Types(EquipmentSlot.valueOf(id)) },
                displayLabel = displaySlotLabel
            )
        }
        if (!watchlist) DifficultyRail(state)
        // The weight gives the list all the height left between the filters and the bottom strip.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth().weight(1f)) {
            // When the filter is idle or in error, the list emits nothing but still holds its
            // space, so the bottom strip does not move.
            if (!state.showFilterIdle && !state.showError) {
                // Rows are keyed by id so item state survives reordering. LazyColumn requires
                // these keys to be unique.
                items(state.rows, key = { it.id }) { row ->
                    ResultRow(
                        row = row,
                        fmt = state.formattedNumbers[row.id],
                        difficultyRatio = state.difficultyRatio,
                        followed = row.id in state.followedItemIds,
                        pinned = row.id == state.pinnedItemId,
                        onToggleFollow = { onAction(EncyclopediaAction.FollowToggled(row.id)) },
                        onPin = { onAction(EncyclopediaAction.ItemPinned(row.id)) },
                        onAppearance = { onAction(EncyclopediaAction.AppearanceShown(row.id)) },
                        onMount = { onAction(EncyclopediaAction.MountShown(row.id)) },
                        onClick = { onRowClick(row.id) }
                    )
                }
                // The footer appears only when more results exist beyond the listed rows; zero or
                // a negative count shows nothing.
                if (state.moreCount > 0) {
                    item {
                        Text(
                            "… ${state.moreCount} objets de plus",
                            color = TextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
        // The bottom strip is hidden on the watchlist, as is the difficulty rail.
        if (!watchlist) BottomStrip(state, onAction, Modifier.fillMaxWidth())
    }
    // Popups are composed outside the Column, so they do not take part in its vertical spacing.
    // Each popup's dismissal resets openPanel to null, which removes it.
    when (openPanel) {
        OpenPanel.ResourceTypes -> ResourceTypePopup(
            state,
            onAction,
            onDismiss = { openPanel = null }
        )

        // The appearance filter has no popup of its own.
        OpenPanel.AppearanceTypes -> Unit

        is OpenPanel.Types -> SlotTypePopup(
            state,
            (openPanel as OpenPanel.Types).slot,
            onAction,
            onDismiss = { openPanel = null }
        )

        OpenPanel.Characteristics -> CharacteristicPopup(state, onAction, onDismiss = { openPanel = null })

        null -> Unit
    }
}
/**
 * A fixed set of two slots, shield and cloak, held together for membership checks.
 */
private val SPLIT_SLOTS = setOf(EquipmentSlot.Shield, EquipmentSlot.Cloak)
