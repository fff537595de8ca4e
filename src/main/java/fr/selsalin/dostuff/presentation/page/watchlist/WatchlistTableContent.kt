/*
 * Builds the watchlist's market table from encyclopedia state. Entries whose id is in
 * state.results become equipment rows and the rest become resource rows, each keeping its order
 * within its section. Every row starts with name and type cells, followed by cells from
 * WatchlistLabels. For equipment, WatchlistLabels also receives a function that turns an offer
 * into a detail sheet. Row selection and follow toggles are forwarded unchanged through select and
 * SetFollowed.
 */
package fr.selsalin.dostuff.presentation.page.watchlist

import androidx.compose.runtime.Composable
import fr.selsalin.dostuff.designsystem.organism.EquipmentListEntry
import fr.selsalin.dostuff.designsystem.organism.MarketCell
import fr.selsalin.dostuff.designsystem.organism.MarketColumns
import fr.selsalin.dostuff.designsystem.organism.MarketEntry
import fr.selsalin.dostuff.designsystem.organism.MarketSection
import fr.selsalin.dostuff.designsystem.organism.MarketTable
import fr.selsalin.dostuff.domain.model.EquipmentDetail
import fr.selsalin.dostuff.presentation.page.encyclopedia.EncyclopediaAction
import fr.selsalin.dostuff.presentation.page.encyclopedia.EncyclopediaLabels
import fr.selsalin.dostuff.presentation.page.encyclopedia.EncyclopediaUiState

/**
 * The watchlist's market table: equipment rows with their offers, then resource and appearance
 * rows with their lot prices. Each row starts with the object and its category.
 */
@Composable
fun WatchlistTableContent(
    state: EncyclopediaUiState,
    entries: List<EquipmentListEntry>,
    select: (Int) -> Unit,
    onAction: (EncyclopediaAction) -> Unit,
) {
    // Results indexed by id for the lookups below; if two results share an id, the last one wins.
    val equipment = state.results.associateBy { it.id }
    // partition keeps the input order. For example, entries [A, B, C] with only B in results give
    // gear [B] and others [A, C].
    val (gear, others) = entries.partition { it.id in equipment }
    // The followed flag is read from state.followedItemIds, not from the entry.
    fun row(entry: EquipmentListEntry, cells: List<MarketCell>) = MarketEntry(
        id = entry.id,
        name = entry.name,
        icon = entry.iconBytes,
        followed = entry.id in state.followedItemIds,
        cells = listOf(MarketCell(entry.name), MarketCell(entry.typeName)) + cells,
    )
    // getValue can't miss here, because gear holds only ids found in equipment. The sheet is built
    // once per equipment row and then copied per offer, with only its stats replaced.
    val sections = listOf(
        MarketSection("equipment", MarketColumns.Equipment, gear.map { entry ->
            val item = equipment.getValue(entry.id)
            // An offer's tooltip is the item's sheet with the offer's own stats.
            val sheet = EncyclopediaLabels.toDetailModel(
                EquipmentDetail(item, null), state.characteristics, state.characteristicIcons,
                state.elementIcons, state.itemIcons, state.effectTemplates, state.interfaceIcons,
            )
            row(entry, WatchlistLabels.equipmentCells(
                state.followedPrices[entry.id], state.followedMarkets[entry.id], state.marketNowEpochMilli,
                state.effectTemplates, state.characteristics,
            ) { offer ->
                sheet.copy(stats = EncyclopediaLabels.toOfferModel(
                    offer, state.characteristics, state.characteristicIcons, state.effectTemplates, item.effects,
                ).stats)
            })
        }),
        MarketSection("resources", MarketColumns.Resources, others.map { entry ->
            row(entry, WatchlistLabels.resourceCells(state.followedPrices[entry.id], state.marketNowEpochMilli))
        }),
    )
    // Toggling follow sends the id and the new flag as SetFollowed; selection goes straight to
    // select.
    MarketTable(
        sections = sections,
        selectedId = state.selectedItemId,
        onSelect = select,
        onToggle = { id, followed -> onAction(EncyclopediaAction.SetFollowed(id, followed)) },
    )
}
