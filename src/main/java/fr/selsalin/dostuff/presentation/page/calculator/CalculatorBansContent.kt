/*
 * Renders the calculator's ban editor: a searchable select that adds an item to the banned set, a
 * clear-all button, and a grid of banned items that can each be removed. The function keeps no
 * state of its own. It reads everything from CalculatorUiState and turns each user input into a
 * CalculatorAction passed to onAction. One enabled flag feeds both the surrounding veil and the
 * grid.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import fr.selsalin.dostuff.designsystem.atom.AppTextButton
import fr.selsalin.dostuff.designsystem.foundation.UnavailableVeil
import fr.selsalin.dostuff.designsystem.organism.RemovableItemEntry
import fr.selsalin.dostuff.designsystem.organism.RemovableItemGrid
import fr.selsalin.dostuff.designsystem.organism.SearchableSelect
import fr.selsalin.dostuff.designsystem.organism.SelectOption
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Each callback is wrapped in remember(onAction), so the lambdas are rebuilt only when onAction
 * changes.
 */
@Composable
internal fun CalculatorBansContent(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // Actif seulement une fois les listes chargées, hors recherche et hors édition des bans.
    val enabled = state.itemListsLoaded && !state.isSearching && !state.isEditingBans
    UnavailableVeil(enabled) {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Option ids are item ids turned into strings. onSelect parses them back with
                // toIntOrNull, so an id that is not numeric sends no action.
                val banOptions = state.banCandidates.map { item ->
                    SelectOption(
                        id = item.id.toString(),
                        name = item.name,
                        detail = item.typeName,
                        iconBytes = state.itemIcons[item.iconId],
                    )
                }
                // La frappe est remontée via SearchBanned.
                SearchableSelect(
                    label = "Objet",
                    selected = null,
                    placeholder = "Rechercher\u2026",
                    options = banOptions,
                    query = state.banQuery,
                    onQueryChange = remember(onAction) { { q -> onAction(CalculatorAction.SearchBanned(q)) } },
                    onSelect = remember(onAction) { { id -> id.toIntOrNull()?.let { onAction(CalculatorAction.SetBanned(it, true)) } } },
                    modifier = Modifier.weight(1f),
                    searchPlaceholder = "Rechercher un équipement…",
                )
                // The button is enabled only while at least one item is banned.
                AppTextButton(
                    text = "Tout vider",
                    onClick = remember(onAction) { { onAction(CalculatorAction.ClearBanned) } },
                    enabled = state.bannedItemIds.isNotEmpty(),
                )
            }
            // The grid is shown only when at least one id is banned.
            if (state.bannedItemIds.isNotEmpty()) {
                // If bannedItems repeats an id, associateBy keeps the last item with that id.
                val byId = state.bannedItems.associateBy { it.id }
                // Entries follow the order of bannedItemIds. An id with no loaded item still
                // shows, with no icon: id 42 becomes "Objet #42".
                val entries = state.bannedItemIds.map { id ->
                    val item = byId[id]
                    RemovableItemEntry(
                        id = id,
                        name = item?.name ?: "Objet #$id",
                        icon = item?.let { state.itemIcons[it.iconId] },
                    )
                }
                // Removing an entry sends SetBanned(id, false).
                RemovableItemGrid(
                    items = entries,
                    onRemove = remember(onAction) { { id -> onAction(CalculatorAction.SetBanned(id, false)) } },
                    enabled = enabled,
                )
            }
        }
    }
}
