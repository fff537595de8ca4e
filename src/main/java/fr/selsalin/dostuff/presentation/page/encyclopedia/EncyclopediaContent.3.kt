package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.organism.EncyclopediaFilterBar
import fr.selsalin.dostuff.designsystem.organism.EquipmentDetailPanel
import fr.selsalin.dostuff.designsystem.organism.EquipmentListPanel
import fr.selsalin.dostuff.designsystem.organism.SlotOption
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.presentation.page.watchlist.WatchlistLabels

@Composable
private fun Catalogue(state: EncyclopediaUiState, onAction: (EncyclopediaAction) -> Unit) {
    // This tracks which popup is open, with null meaning none. It lives in this composition, not
    // in the UI state.
    val openPanel = remember { mutableStateOf<OpenPanel?>(null) }
    val familyOptions = remember { EncyclopediaLabels.toFamilyOptions() }
    // This list is empty unless equipment is shown, so the filter bar gets no slots for other
    // families.
    val slotOptions = remember(state.slotIcons, state.slotTypes, state.slotSelection, state.showsEquipment) {
        state.showsEquipment.takeIf { it }?.let {
            EquipmentSlot.displayOrder.map { slot ->
                SlotOption(
                    name = slot.name,
                    label = EncyclopediaLabels.slotName(slot),
                    icon = state.slotIcons[slot],
                    hasTypes = state.typesOf(slot).isNotEmpty(),
                    selectedCount = state.slotSelection[slot]?.size ?: 0,
                )
            }
        } ?: emptyList()
    }
    // These id sets only route list clicks to the matching selection action.
    val resourceIds = remember(state.resourceResults) { state.resourceResults.mapTo(LinkedHashSet()) { it.id } }
    val appearanceIds = remember(state.appearanceResults) { state.appearanceResults.mapTo(LinkedHashSet()) { it.id } }
    val listEntries = remember(
        state.results, state.resourceResults, state.appearanceResults,
        state.itemIcons, state.setNames, state.followedItemIds, state.isWatchlist, state.browseAll,
    ) {
        val equipment = EncyclopediaLabels.toListEntries(state.results, state.itemIcons, state.setNames)
        val resources = EncyclopediaLabels.toResourceEntries(state.resourceResults, state.itemIcons)
        val appearance = EncyclopediaLabels.toAppearanceEntries(state.appearanceResults, state.itemIcons)
        (equipment + resources + appearance).let { all -> all.takeIf { !state.isWatchlist || state.browseAll } ?: all.filter { it.id in state.followedItemIds } }
    }
    val priceBlock = remember(
        state.price, state.priceReadAtEpochMilli, state.detail,
        state.characteristics, state.characteristicIcons, state.effectTemplates,
    ) {
        // This is null when there is no price. Effects come only from an equipment detail and are
        // empty for resources and appearance.
        state.price?.let { offer ->
            val effects = state.detail?.item?.effects.orEmpty()
            EncyclopediaLabels.toPriceBlock(
                offer, state.priceReadAtEpochMilli, state.detail != null,
                state.characteristics, state.characteristicIcons, state.effectTemplates, effects,
            )
        }
    }
    // Equipment detail wins over resource detail, which wins over appearance detail. This is null
    // when none is loaded. priceBlock is a key, so a price change rebuilds the model.
    val detailModel = remember(
        state.detail, state.resourceDetail, state.appearanceDetail, state.characteristics,
        state.characteristicIcons, state.elementIcons, state.itemIcons,
        state.effectTemplates, state.interfaceIcons, priceBlock,
    ) {
        state.detail?.let {
            EncyclopediaLabels.toDetailModel(
                it, state.characteristics, state.characteristicIcons, state.elementIcons,
                state.itemIcons, state.effectTemplates, state.interfaceIcons, priceBlock,
            )
        } ?: state.resourceDetail?.let { EncyclopediaLabels.toResourceDetailModel(it, state.itemIcons, state.interfaceIcons, priceBlock) }
            ?: state.appearanceDetail?.let { EncyclopediaLabels.toAppearanceDetailModel(it, state.itemIcons, state.interfaceIcons, priceBlock) }
    }
    val activeFilters = remember(
        state.slotSelection, state.thresholds, state.characteristics, state.gameMasterVisibility,
        state.searchText, state.resourceTypeSelection, state.resourceTypes,
        state.appearanceTypeSelection, state.appearanceTypes,
    ) {
        EncyclopediaLabels.toActiveFilters(
            state.slotSelection, state.thresholds, state.characteristics, state.characteristicIcons, state.slotIcons,
            state.gameMasterVisibility,
            state.resourceTypeSelection, state.resourceTypes.orEmpty().size,
            state.appearanceTypeSelection, state.appearanceTypes.orEmpty().size,
        )
    }
    // Missing type lists count as a pool of 0.
    val resourceTypePool = state.resourceTypes.orEmpty().size
    val appearanceTypePool = state.appearanceTypes.orEmpty().size
    // The order of the checks matters: an id in both sets opens as appearance, then resource, and
    // any id in neither is sent as an equipment item.
    val onEntryClick = remember(onAction, appearanceIds, resourceIds) {
        { id: Int ->
            when (id) {
                in appearanceIds -> onAction(EncyclopediaAction.AppearanceSelected(id))
                in resourceIds -> onAction(EncyclopediaAction.ResourceSelected(id))
                else -> onAction(EncyclopediaAction.ItemSelected(id))
            }
        }
    }
    Column(Modifier.fillMaxSize()) {
        if (state.isWatchlist) {
            Row(
                Modifier.fillMaxWidth().padding(AppTheme.spacing.medium),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SegmentedControl(
                    options = listOf(false, true),
                    selected = state.browseAll,
                    onSelect = remember(onAction) { { onAction(EncyclopediaAction.WatchlistScopeToggled(it)) } },
                    label = { if (it) "Catalogue" else "Suivis (${state.followedItemIds.size})" },
                )
                // The server label comes from the first followed price and may get null when
                // nothing is priced yet.
                AppText(
                    WatchlistLabels.server(state.followedPrices.values.firstOrNull()),
                    Modifier.weight(1f),
                    style = AppTheme.typography.labelSmall,
                    color = AppTheme.colors.contentMuted,
                    maxLines = 1,
                )
                // The close button only appears while an item is selected.
                state.selectedItemId?.let {
                    AppIconButton(AppIcons.close, "Fermer la fiche", onClick = remember(onAction) { { onAction(EncyclopediaAction.DetailClosed) } })
                }
            }
            AppDivider()
        }
        EncyclopediaFilterBar(
            searchText = state.searchText,
            onSearchTextChange = remember(onAction) { { onAction(EncyclopediaAction.SearchTextChanged(it)) } },
            families = familyOptions,
            selectedFamilies = state.families.mapTo(LinkedHashSet()) { it.name },
            onFamilyToggle = remember(onAction) { { name, selected -> onAction(EncyclopediaAction.FamilyToggled(name, selected)) } },
            slots = slotOptions,
            selectedSlots = state.slotSelection.keys.mapTo(LinkedHashSet()) { it.name },
            onSlotToggle = remember(onAction) { { name, selected -> onAction(EncyclopediaAction.SlotToggled(name, selected)) } },
            onOpenSlotTypes = remember { { name -> openPanel.value = OpenPanel.SlotTypes(name) } },
            characteristicCount = state.thresholds.size,
            onCharacteristicsClick = remember { { openPanel.value = OpenPanel.Characteristics } }.takeIf { state.showsEquipment },
            resourceTypesLabel = if (state.showsResources) {
                EncyclopediaLabels.resourceTypesLabel(state.keptResourceTypeIds.size, resourceTypePool)
            } else null,
            onResourceTypesClick = remember { { openPanel.value = OpenPanel.ResourceTypes } },
            appearanceTypesLabel = if (state.showsAppearance) {
                EncyclopediaLabels.appearanceTypesLabel(state.keptAppearanceTypeIds.size, appearanceTypePool)
            } else null,
            onAppearanceTypesClick = remember { { openPanel.value = OpenPanel.AppearanceTypes } },
            slotTypesPopup = { SlotTypesPopup(state, onAction, openPanel) },
            characteristicsPopup = { CharacteristicsPopup(state, onAction, openPanel) },
            typesPopup = { TypesPopup(state, onAction, openPanel) },
        )
        AppDivider()
        Row(Modifier.fillMaxSize()) {
            // On the watchlist the list gets weight 1 and the detail panel 0.8, so with both shown
            // the list takes 1/1.8 ≈ 56% of the row. Elsewhere the list is a fixed 428.dp and the
            // detail panel (weight 1) fills the rest.
            Box((if (state.isWatchlist) Modifier.weight(1f) else Modifier.width(428.dp)).fillMaxHeight()) {
                // The "nothing followed" message is used only in the followed scope with an empty
                // follow list. Every other empty list gets the filter message.
                val watchlistEmpty = state.isWatchlist && !state.browseAll && state.followedItemIds.isEmpty()
                EquipmentListPanel(
                    entries = listEntries,
                    totalCount = state.takeIf { !state.isWatchlist || state.browseAll }?.totalCount ?: state.followedItemIds.size,
                    selectedId = state.selectedItemId,
                    onEntryClick = onEntryClick,
                    emptyMessage = "Aucun objet suivi".takeIf { watchlistEmpty } ?: "Aucun objet ne correspond à ces filtres.",
                    bottomContent = if (state.isWatchlist) { { FollowedPricesStrip(state, listEntries, onEntryClick, onAction) } } else null,
                    bannerMessage = state.takeIf { it.showsResources && it.resourcesMissing }?.let { "Les ressources ne sont pas encore en local : synchronise le catalogue dans les réglages pour les obtenir." }
                        ?: state.takeIf { it.showsAppearance && it.appearanceMissing }?.let { "Les objets d'apparat ne sont pas encore en local : synchronise le catalogue dans les réglages pour les obtenir." },
                    filters = activeFilters,
                    onSearchTextChange = remember(onAction) { { onAction(EncyclopediaAction.SearchTextChanged(it)) } },
                    onClearFilters = remember(onAction) { { onAction(EncyclopediaAction.FiltersCleared) } },
                    onSelect = remember(state, onAction) { { id: Int -> state.selectWatchlistEntry(id, onAction) } },
                )
            }
            // On the watchlist the detail panel only shows once an item is selected.
            if (!(state.isWatchlist && state.selectedItemId == null)) {
                AppVerticalDivider()
                EquipmentDetailPanel(
                    item = detailModel,
                    modifier = Modifier.weight(if (state.isWatchlist) 0.8f else 1f),
                    preview = state.previewFigure?.let {
                        {
                            AnyToolkitFigure(
                                    it,
                                    state,
                                    Modifier.size(180.dp),
                                )
                        }
                    },
                )
            }
        }
    }
    // The error box is emitted after the main column and aligned bottom-centre, so the message
    // sits at the bottom of the full area.
    state.errorMessage?.let { message ->
        Box(Modifier.fillMaxSize().padding(AppTheme.spacing.large), contentAlignment = Alignment.BottomCenter) {
            AppSurface(color = AppTheme.colors.dangerMuted, shape = AppTheme.shapes.small, borderColor = AppTheme.colors.danger) {
                Row(Modifier.padding(AppTheme.spacing.medium), verticalAlignment = Alignment.CenterVertically) {
                    AppText(message, Modifier.weight(1f), color = AppTheme.colors.danger, maxLines = 2)
                    Spacer(Modifier.width(AppTheme.spacing.small))
                    AppIconButton(AppIcons.close, "Fermer", onClick = remember(onAction) { { onAction(EncyclopediaAction.ErrorDismissed) } })
                }
            }
        }
    }
}
