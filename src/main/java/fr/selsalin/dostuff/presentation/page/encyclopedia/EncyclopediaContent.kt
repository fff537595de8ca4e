/*
 * Renders the encyclopedia page from an EncyclopediaUiState and turns every user gesture into an
 * EncyclopediaAction sent through onAction; the page never changes the state itself.
 * EncyclopediaContent picks one of three screens: a first-sync prompt, a progress view while the
 * catalogue fills, or the catalogue. Catalogue builds list entries, a price block, a detail model
 * and active filters from the state, each cached with remember on the fields it reads. It then
 * lays out a filter bar, a list panel and a detail panel. The type and characteristic popups share
 * one openPanel MutableState owned by Catalogue, so only the panel named by its single value is
 * shown, and dismissing any of them sets it back to null. In watchlist mode the list keeps only
 * followed items unless browseAll is set, a market table replaces the list rows, and a strip of
 * followed prices sits under the list.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppProgressIndicator
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.molecule.CheckableRow
import fr.selsalin.dostuff.designsystem.molecule.PriceLine
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.molecule.SlotAction
import fr.selsalin.dostuff.designsystem.organism.CharacteristicPicker
import fr.selsalin.dostuff.designsystem.organism.EncyclopediaFilterBar
import fr.selsalin.dostuff.designsystem.organism.EquipmentDetailPanel
import fr.selsalin.dostuff.designsystem.organism.EquipmentListEntry
import fr.selsalin.dostuff.designsystem.organism.EquipmentListPanel
import fr.selsalin.dostuff.designsystem.organism.PortraitPlaceholder
import fr.selsalin.dostuff.designsystem.organism.ResourceTypePicker
import fr.selsalin.dostuff.designsystem.organism.SlotOption
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameMasterVisibility
import fr.selsalin.dostuff.domain.model.ItemFamily
import fr.selsalin.dostuff.domain.model.figure.Figure
import fr.selsalin.dostuff.presentation.figure.AnimatedFigure
import fr.selsalin.dostuff.presentation.page.watchlist.WatchlistLabels
import fr.selsalin.dostuff.presentation.page.watchlist.WatchlistTableContent

@Composable
fun EncyclopediaContent(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    modifier: Modifier = Modifier,
    watchlist: Boolean = false,
) {
    // Restarted whenever the watchlist mode changes: switching mode first sends Hidden from the
    // old effect, then Shown or WatchlistShown for the new one. Leaving composition always sends
    // Hidden.
    DisposableEffect(watchlist) {
        onAction(if (watchlist) EncyclopediaAction.WatchlistShown else EncyclopediaAction.Shown)
        HiddenOnDispose(onAction)
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AppTheme.colors.background),
    ) {
        // The branches are checked in order, so needsFirstSync wins over isFilling. Errors have
        // their own banner only in the first-sync branch; the catalogue draws its own error
        // overlay, and the filling view shows none.
        when {
            state.needsFirstSync -> {
                FirstSyncPrompt(onAction)
                // A failed first sync leaves the page empty: its error shows here.
                state.errorMessage?.let { ErrorBanner(it, onAction) }
            }
            // Only the availability is passed on. FillingProgress copes with an availability that
            // is not Filling by showing the generic status text.
            state.isFilling -> FillingProgress(state.availability)
            else -> Catalogue(state, onAction)
        }
    }
}

/**
 * Centred explanation of the one-time download, with a button that sends SyncRequested.
 */
@Composable
private fun FirstSyncPrompt(onAction: (EncyclopediaAction) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(AppTheme.spacing.section),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppText("L'encyclopédie est vide", style = AppTheme.typography.headline)
        AppText(
            "Les items sont récupérés une seule fois depuis DofusDB, puis gardés en local. " +
                "Compte une dizaine de secondes.",
            style = AppTheme.typography.bodyMedium,
            color = AppTheme.colors.contentMuted,
        )
        // Nothing here disables the button while a sync runs, so each tap sends another
        // SyncRequested.
        AppButton(text = "Récupérer les items", onClick = { onAction(EncyclopediaAction.SyncRequested) })
    }
}

/**
 * Slots counted by slotAnchorOffset as widening the filter row; nothing else in this file reads
 * this set.
 */
private val SPLIT_SLOTS = setOf(EquipmentSlot.WEAPON, EquipmentSlot.PET, EquipmentSlot.DOFUS)

/** Approximate left edge (dp) of the slot's chip, the anchor for the types panel;
 *  each split slot before it widens the row. */
private fun slotAnchorOffset(slot: EquipmentSlot): Int {
    // The slot must be in DisplayOrder. If it is not, indexOf returns -1, and take(-1) throws
    // IllegalArgumentException.
    val index = EquipmentSlot.DisplayOrder.indexOf(slot)
    val heightSteps = EquipmentSlot.DisplayOrder.take(index).count { it in SPLIT_SLOTS }
    // Worked example: a slot at index 3 with one split slot before it gives 308 + 3·38 + 1·17 =
    // 439 dp; the first slot gives 308 dp.
    return 308 + index * 38 + heightSteps * 17
}

/**
 * Popup panel placed under its anchor, shifted right by [offsetX] dp. Where that would overflow
 * the right window edge, the popup is pulled back inside it, keeping an 8dp margin on both sides.
 */
@Composable
private fun AnchoredPanel(offsetX: Int, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val density = LocalDensity.current
    val shiftPx = with(density) { offsetX.dp.roundToPx() }
    val marginPx = with(density) { 8.dp.roundToPx() }
    // Keyed on the pixel values, so the provider is rebuilt when density changes those values and
    // is reused on other recompositions.
    val provider = remember(shiftPx, marginPx) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset {
                // fitX is the largest left edge that still leaves marginPx free on the right.
                // Example: window 1000 px, popup 300 px, margin 8 → fitX = 692.
                val fitX = windowSize.width - popupContentSize.width - marginPx
                // The right clamp runs before the left clamp, so the left margin wins. If the
                // popup is wider than the window minus both margins, x becomes marginPx and the
                // popup runs past the right edge. Example: anchor left 100 + shift 700 = 800,
                // clamped to 692.
                val x = (anchorBounds.left + shiftPx).coerceAtMost(fitX).coerceAtLeast(marginPx)
                // The popup's top is the anchor's bottom, with no vertical clamping.
                // layoutDirection is not read, so the shift goes to the right in both directions.
                return IntOffset(x, anchorBounds.bottom)
            }
        }
    }
    // Focusable so a tap outside the popup dismisses the panel instead of reaching what sits underneath.
    Popup(
        popupPositionProvider = provider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) { content() }
}

// Displays the progress of a filling availability: a centred column with a
// progress indicator and a short status line.
@Composable
private fun FillingProgress(availability: EncyclopediaAvailability) {
    // Safe cast: null when the availability is any other kind. The text below then falls back to
    // the generic status line.
    val filling = availability as? EncyclopediaAvailability.Filling
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(AppTheme.spacing.section),
        verticalArrangement = Arrangement.spacedBy(
            AppTheme.spacing.medium,
            Alignment.CenterVertically,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppProgressIndicator()
        // Both a null filling and a null itemsExpected give the generic line. Otherwise the smart
        // cast allows a count such as "120 / 4000 items".
        AppText(
            text = if (filling?.itemsExpected == null) {
                "Récupération en cours…"
            } else {
                "${filling.itemsRead} / ${filling.itemsExpected} items"
            },
            style = AppTheme.typography.bodyMedium,
            color = AppTheme.colors.contentMuted,
        )
    }
}

/**
 * Holds the open-popup state and derives every view model from the state. Each remember lists the
 * state fields its block reads, so a model is rebuilt only when one of those changes.
 */
@Composable
private fun Catalogue(state: EncyclopediaUiState, onAction: (EncyclopediaAction) -> Unit) {
    // Unkeyed and local to Catalogue, so an open panel is forgotten when Catalogue leaves
    // composition, for example when the page switches to the filling view.
    val openPanel = remember { mutableStateOf<OpenPanel?>(null) }
    // No keys: the family options are built once for as long as Catalogue stays composed.
    val familyOptions = remember { EncyclopediaLabels.toFamilyOptions() }
    // Gives an empty list when equipment is not shown. Otherwise one option per slot in
    // DisplayOrder. narrowedCount is the number of kept types for that slot, 0 when the slot is
    // absent from slotSelection; a slot with two kept types gives 2.
    val slotOptions = remember(state.slotIcons, state.slotTypes, state.slotSelection, state.showsEquipment) {
        state.showsEquipment.takeIf { it }?.let {
            EquipmentSlot.DisplayOrder.map { slot ->
                SlotOption(
                    id = slot.name,
                    label = EncyclopediaLabels.slotName(slot),
                    iconBytes = state.slotIcons[slot],
                    hasTypes = state.typesOf(slot).isNotEmpty(),
                    narrowedCount = state.slotSelection[slot]?.size ?: 0,
                )
            }
        } ?: emptyList()
    }
    // Ids kept as sets so onEntryClick can route a click by membership.
    val resourceIds = remember(state.resourceResults) { state.resourceResults.mapTo(LinkedHashSet()) { it.id } }
    val appearanceIds = remember(state.appearanceResults) { state.appearanceResults.mapTo(LinkedHashSet()) { it.id } }
    // Entries are concatenated in the order equipment, resources, appearance. They are kept whole
    // outside the watchlist or when browseAll is set; otherwise only entries whose id is in
    // followedItemIds remain. For example, with followed {5}, only id 5 survives.
    val listEntries = remember(
        state.results, state.resourceResults, state.appearanceResults,
        state.itemIcons, state.setNames, state.followedItemIds, state.isWatchlist, state.browseAll,
    ) {
        val equipment = EncyclopediaLabels.toListEntries(state.results, state.itemIcons, state.setNames)
        val resources = EncyclopediaLabels.toResourceEntries(state.resourceResults, state.itemIcons)
        val appearance = EncyclopediaLabels.toAppearanceEntries(state.appearanceResults, state.itemIcons)
        (equipment + resources + appearance).let { all -> all.takeIf { !state.isWatchlist || state.browseAll } ?: all.filter { it.id in state.followedItemIds } }
    }
    // Null when there is no price offer. The item effects are used only when an equipment detail
    // is loaded, and an empty list is passed otherwise.
    val priceBlock = remember(
        state.price, state.priceReadAtEpochMilli, state.detail,
        state.characteristics, state.characteristicIcons, state.effectTemplates,
    ) {
        state.price?.let { offer ->
            val effects = state.detail?.item?.effects.orEmpty()
            EncyclopediaLabels.toPriceBlock(
                offer, state.priceReadAtEpochMilli, state.detail != null,
                state.characteristics, state.characteristicIcons, state.effectTemplates, effects,
            )
        }
    }
    // Precedence is equipment detail, then resource detail, then appearance detail; the result is
    // null when none is loaded. priceBlock is a key, so a new price rebuilds the model.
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
    // The type filters receive the pool sizes along with the selections. The pool sizes are 0 when
    // the type lists are null.
    val activeFilters = remember(
        state.slotSelection, state.thresholds, state.characteristics, state.gameMasterVisibility,
        state.searchText, state.resourceTypeSelection, state.resourceTypes,
        state.appearanceTypeSelection, state.appearanceTypes,
        state.characteristicIcons, state.slotIcons,
    ) {
        EncyclopediaLabels.toActiveFilters(
            state.slotSelection, state.thresholds, state.characteristics, state.characteristicIcons, state.slotIcons,
            state.gameMasterVisibility,
            state.resourceTypeSelection, state.resourceTypes.orEmpty().size,
            state.appearanceTypeSelection, state.appearanceTypes.orEmpty().size,
        )
    }
    // Recomputed on each composition. They feed the type-button labels in the filter bar.
    val resourceTypePool = state.resourceTypes.orEmpty().size
    val appearanceTypePool = state.appearanceTypes.orEmpty().size
    // Appearance ids are checked first, then resource ids. An id found in neither set is treated
    // as an equipment item, and an id present in both sets routes as an appearance.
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
        // Watchlist header: the followed/catalogue switch, a server label and, when an item is
        // open, a close button.
        if (state.isWatchlist) {
            Row(
                Modifier.fillMaxWidth().padding(AppTheme.spacing.medium),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // false is the followed tab, labelled with the followed count; true is the full
                // catalogue. Picking a tab sends BrowseAll with that value.
                SegmentedControl(
                    options = listOf(false, true),
                    selected = state.browseAll,
                    onSelect = remember(onAction) { { onAction(EncyclopediaAction.BrowseAll(it)) } },
                    label = { if (it) "Catalogue" else "Suivis (${state.followedItemIds.size})" },
                )
                // The server label comes from the first followed price in the map's iteration
                // order, or from null when there are no followed prices.
                AppText(
                    WatchlistLabels.server(state.followedPrices.values.firstOrNull()),
                    Modifier.weight(1f),
                    style = AppTheme.typography.labelSmall,
                    color = AppTheme.colors.contentMuted,
                    maxLines = 1,
                )
                // The close button exists only while an item is selected, and it sends
                // DetailClosed.
                state.selectedItemId?.let {
                    AppIconButton(AppIcons.close, "Fermer la fiche", onClick = remember(onAction) { { onAction(EncyclopediaAction.DetailClosed) } })
                }
            }
            AppDivider()
        }
        // Family and slot ids travel as enum names and are turned back with valueOf, which throws
        // IllegalArgumentException on a name that is not a constant. The slot options here use
        // slot.name. The panel openers write openPanel directly, and remember needs no key for
        // them because openPanel is itself remembered. The characteristics opener is remembered
        // before takeIf is applied, so the remember call runs on every composition while the
        // callback becomes null whenever equipment is not shown.
        EncyclopediaFilterBar(
            searchText = state.searchText,
            onSearchTextChange = remember(onAction) { { onAction(EncyclopediaAction.SearchTextChanged(it)) } },
            families = familyOptions,
            selectedFamilyIds = state.families.mapTo(LinkedHashSet()) { it.name },
            onFamilyToggle = remember(onAction) { { name: String, selected: Boolean -> onAction(EncyclopediaAction.FamilyToggled(ItemFamily.valueOf(name), selected)) } },
            slots = slotOptions,
            selectedSlotIds = state.slotSelection.keys.mapTo(LinkedHashSet()) { it.name },
            onSlotToggle = remember(onAction) { { name: String, selected: Boolean -> onAction(EncyclopediaAction.SlotToggled(EquipmentSlot.valueOf(name), selected)) } },
            onSlotTypesRequested = remember { { name: String -> openPanel.value = OpenPanel.Types(EquipmentSlot.valueOf(name)) } },
            characteristicCount = state.thresholds.size,
            onOpenCharacteristics = remember { { openPanel.value = OpenPanel.Characteristics } }.takeIf { state.showsEquipment },
            resourceTypesLabel = if (state.showsResources) {
                // The label is null when resources are not shown. It combines the kept-type count
                // with the pool size.
                EncyclopediaLabels.resourceTypesLabel(state.getKeptResourceTypeIds().size, resourceTypePool)
            } else null,
            onOpenResourceTypes = remember { { openPanel.value = OpenPanel.ResourceTypes } },
            appearanceTypesLabel = if (state.showsAppearance) {
                // Same pattern for appearance types: the kept count against the pool size, or null
                // when appearance is hidden.
                EncyclopediaLabels.appearanceTypesLabel(state.getKeptAppearanceTypeIds().size, appearanceTypePool)
            } else null,
            onOpenAppearanceTypes = remember { { openPanel.value = OpenPanel.AppearanceTypes } },
            overlay = {
                SlotTypesPopup(state, onAction, openPanel)
                CharacteristicsPopup(state, onAction, openPanel)
            },
            resourceTypesOverlay = { TypesPopup(state, onAction, openPanel) },
            appearanceTypesOverlay = { AppearanceTypesPanel(state, onAction, openPanel) },
        )
        AppDivider()
        Row(Modifier.fillMaxSize()) {
            // In the watchlist the list shares width by weight with the detail panel, 1 to 0.8, so
            // the list takes about 56% of the row when the detail is shown. Elsewhere the list is
            // a fixed 428 dp wide and the detail panel takes the rest.
            Box((if (state.isWatchlist) Modifier.weight(1f) else Modifier.width(428.dp)).fillMaxHeight()) {
                // Only chooses which empty message the list shows.
                val watchlistEmpty = state.isWatchlist && !state.browseAll && state.followedItemIds.isEmpty()
                // On the watchlist the market table stands in for the rows, and the followed
                // prices strip sits under the list.
                Column(Modifier.fillMaxSize()) {
                    // totalCount follows the same rule as listEntries: the state total outside the
                    // followed view, the followed count inside it. The resources-missing notice
                    // takes precedence over the appearance-missing one. Removing a filter maps its
                    // id to an action through EncyclopediaLabels.actionForRemoving, and each row
                    // offers a single follow toggle.
                    EquipmentListPanel(
                        entries = listEntries,
                        totalCount = state.takeIf { !state.isWatchlist || state.browseAll }?.totalCount ?: state.followedItemIds.size,
                        selectedId = state.selectedItemId,
                        onSelect = onEntryClick,
                        modifier = Modifier.weight(1f),
                        emptyMessage = "Aucun objet suivi".takeIf { watchlistEmpty } ?: "Aucun objet ne correspond à ces filtres.",
                        notice = state.takeIf { it.showsResources && it.resourcesMissing }?.let { "Les ressources ne sont pas encore en local : synchronise le catalogue dans les réglages pour les obtenir." }
                            ?: state.takeIf { it.showsAppearance && it.appearanceMissing }?.let { "Les objets d'apparat ne sont pas encore en local : synchronise le catalogue dans les réglages pour les obtenir." },
                        activeFilters = activeFilters,
                        onRemoveFilter = remember(onAction) { { id: String -> removeFromWatchlist(onAction, id) } },
                        onClearFilters = remember(onAction) { { onAction(EncyclopediaAction.FiltersCleared) } },
                        itemActions = { id -> followActions(state, onAction, id) },
                        listContent = if (state.isWatchlist) { { WatchlistTable(state, listEntries, onEntryClick, onAction) } } else null,
                    )
                    // The strip is drawn only on the watchlist, below the list, which keeps weight
                    // 1 for itself.
                    if (state.isWatchlist) FollowedPricesStrip(state, listEntries, onEntryClick, onAction)
                }
            }
            // On the watchlist the detail panel only shows once an item is selected.
            if (!(state.isWatchlist && state.selectedItemId == null)) {
                AppVerticalDivider()
                // figure is null unless a preview figure exists. When it exists, the lambda draws
                // it with the appearance name as its description.
                EquipmentDetailPanel(
                    detail = detailModel,
                    modifier = Modifier.weight(if (state.isWatchlist) 0.8f else 1f),
                    figure = state.previewFigure?.let {
                        {
                            AppearanceFigure(
                                    it,
                                    state,
                                )
                        }
                    },
                )
            }
        }
    }
    // Drawn after the Column inside EncyclopediaContent's Box, so the banner overlays the
    // catalogue at the bottom centre instead of pushing it up.
    state.errorMessage?.let { message ->
        Box(Modifier.fillMaxSize().padding(AppTheme.spacing.large), contentAlignment = Alignment.BottomCenter) {
            AppSurface(color = AppTheme.colors.dangerMuted, shape = AppTheme.shapes.small, borderColor = AppTheme.colors.danger) {
                Row(Modifier.padding(AppTheme.spacing.medium), verticalAlignment = Alignment.CenterVertically) {
                    AppText(message, Modifier.weight(1f), color = AppTheme.colors.danger, maxLines = 2)
                    Spacer(Modifier.width(AppTheme.spacing.small))
                    // Dismissing sends ErrorDismissed. The banner disappears only once the state's
                    // errorMessage becomes null.
                    AppIconButton(AppIcons.close, "Fermer", onClick = remember(onAction) { { onAction(EncyclopediaAction.ErrorDismissed) } })
                }
            }
        }
    }
}

// Popup of the open slot's types, shown only while that panel is open; dismissing closes the panel.
@Composable
private fun SlotTypesPopup(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    openPanel: MutableState<OpenPanel?>,
) {
    (openPanel.value as? OpenPanel.Types)?.let { panel ->
        SlotTypePopup(state, panel.slot, onAction, onDismiss = remember { { openPanel.value = null } })
    }
}

// Popup of characteristic thresholds, shown only while that panel is open.
@Composable
private fun CharacteristicsPopup(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    openPanel: MutableState<OpenPanel?>,
) {
    // Only this exact panel value shows the popup. Any other value, including null, composes
    // nothing.
    if (openPanel.value == OpenPanel.Characteristics) {
        CharacteristicPopup(state, onAction, onDismiss = remember { { openPanel.value = null } })
    }
}

// Popup of resource types, shown only while that panel is open.
@Composable
private fun TypesPopup(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    openPanel: MutableState<OpenPanel?>,
) {
    // Same gate for resource types. Dismissing resets openPanel to null.
    if (openPanel.value == OpenPanel.ResourceTypes) {
        ResourceTypePopup(state, onAction, onDismiss = remember { { openPanel.value = null } })
    }
}

// The followed items under the watchlist, each with its average price: a click opens the item,
// the cross unfollows it.
@Composable
private fun FollowedPricesStrip(
    state: EncyclopediaUiState,
    entries: List<EquipmentListEntry>,
    select: (Int) -> Unit,
    onAction: (EncyclopediaAction) -> Unit,
) {
    // Built from the entries passed in, not from followedItemIds, so a followed id with no entry
    // in that list gets no cell.
    val followed = entries.filter { it.id in state.followedItemIds }
    // When no followed entry is present, neither the divider nor the row is drawn.
    if (followed.isEmpty()) return
    AppDivider()
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(AppTheme.spacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        followed.forEach { entry ->
            // The first cell is the average price, with when it was observed as its hint.
            val average = WatchlistLabels.resourceCells(state.followedPrices[entry.id], state.marketNowEpochMilli).first()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.clickable { select(entry.id) }, verticalAlignment = Alignment.CenterVertically) {
                    AppGameImage(entry.iconBytes, null, 20.dp)
                    PriceLine(label = entry.name, value = average.text, modifier = Modifier.width(220.dp), hint = average.hint)
                }
                // Unfollowing sends SetFollowed(id, false) directly, without selecting the item.
                AppIconButton(AppIcons.close, "Ne plus suivre ${entry.name}", onClick = { onAction(EncyclopediaAction.SetFollowed(entry.id, false)) })
            }
        }
    }
}

// Popup and switch composables that let the user choose slot, resource, appearance and
// characteristic types, and toggle the game-master item visibility.

@Composable
private fun SlotTypePopup(
    state: EncyclopediaUiState,
    slot: EquipmentSlot,
    onAction: (EncyclopediaAction) -> Unit,
    onDismiss: () -> Unit
) {
    // An empty kept set means the slot is not narrowed, which is why the "Tout" row reads as
    // selected in that case.
    val kept = state.slotSelection[slot].orEmpty()
    val types = state.typesOf(slot)
    // Placed under the filter bar at this slot's estimated chip position, clamped inside the
    // window by AnchoredPanel.
    AnchoredPanel(offsetX = slotAnchorOffset(slot), onDismiss = onDismiss) {
        AppSurface(
            modifier = Modifier.width(236.dp),
            color = AppTheme.colors.surfaceElevated,
            shape = AppTheme.shapes.large,
            borderColor = AppTheme.colors.outline,
            elevation = AppTheme.elevation.overlay,
        ) {
            // The "Tout" count is the sum of every type's item count. Types of 12 and 30 items
            // show 42.
            Column(modifier = Modifier.padding(AppTheme.spacing.extraSmall)) {
                // « Tout » = suppression du filtre : tout le monde rentre.
                CheckableRow(
                    label = "Tout : ${EncyclopediaLabels.slotName(slot)}",
                    selected = kept.isEmpty(),
                    onClick = { onAction(EncyclopediaAction.SlotWidened(slot)) },
                    count = types.sumOf { it.itemCount },
                )
                AppDivider(color = AppTheme.colors.outlineVariant)
                // Types are matched against kept by name, and each tap sends SlotTypeToggled with
                // that name.
                types.forEach { type ->
                    CheckableRow(
                        label = type.name,
                        selected = type.name in kept,
                        onClick = { onAction(EncyclopediaAction.SlotTypeToggled(slot, type.name)) },
                        count = type.itemCount,
                    )
                }
            }
        }
    }
}

/**
 * Resource-type picker popup. Select-all and select-none are separate actions rather than a loop
 * of toggles.
 */
@Composable
private fun ResourceTypePopup(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    onDismiss: () -> Unit
) {
    // An absent type list gives empty options, and the picker receives the missing-resources
    // message for that case.
    val options = remember(state.resourceTypes) {
        EncyclopediaLabels.toResourceTypeOptions(state.resourceTypes.orEmpty())
    }
    AnchoredPanel(offsetX = 0, onDismiss = onDismiss) {
        ResourceTypePicker(
            options = options,
            selectedIds = state.resourceTypeSelection,
            onToggle = { onAction(EncyclopediaAction.ResourceTypeToggled(it)) },
            onSelectAll = { onAction(EncyclopediaAction.ResourceTypesAllSelected) },
            onSelectNone = { onAction(EncyclopediaAction.ResourceTypesNoneSelected) },
            emptyMessage = "Les ressources ne sont pas encore en local : " +
                "synchronise le catalogue dans les réglages pour les obtenir.",
        )
    }
}

/**
 * Reuses ResourceTypePicker for appearance types, wired to the appearance actions instead.
 */
@Composable
private fun AppearanceTypePopup(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    onDismiss: () -> Unit
) {
    val options = remember(state.appearanceTypes) {
        EncyclopediaLabels.toAppearanceTypeOptions(state.appearanceTypes.orEmpty())
    }
    AnchoredPanel(offsetX = 0, onDismiss = onDismiss) {
        ResourceTypePicker(
            options = options,
            selectedIds = state.appearanceTypeSelection,
            onToggle = { id -> onAction(EncyclopediaAction.AppearanceTypeToggled(id)) },
            onSelectAll = { onAction(EncyclopediaAction.AppearanceTypesAllSelected) },
            onSelectNone = { onAction(EncyclopediaAction.AppearanceTypesNoneSelected) },
            emptyMessage = "Les objets d'apparat ne sont pas encore en local : synchronise le catalogue dans les réglages pour les obtenir.",
        )
    }
}

/**
 * Characteristic picker with a game-master visibility switch as its footer.
 */
@Composable
private fun CharacteristicPopup(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    onDismiss: () -> Unit
) {
    // Rebuilt only when the characteristics, their item counts or their icons change.
    val options = remember(
        state.characteristics,
        state.itemsPerCharacteristic,
        state.characteristicIcons
    ) {
        EncyclopediaLabels.toCharacteristicOptions(
            characteristics = state.characteristics,
            itemCounts = state.itemsPerCharacteristic,
            icons = state.characteristicIcons
        )
    }
    // Anchored at a fixed 748 dp shift. AnchoredPanel pulls it back inside the window when that
    // shift would overflow.
    AnchoredPanel(offsetX = 748, onDismiss = onDismiss) {
        CharacteristicPicker(
            options = options,
            thresholds = state.thresholds,
            onToggle = { id ->
                if (id in state.thresholds) {
                    onAction(EncyclopediaAction.ThresholdCleared(id))
                } else {
                    // Nouvelle carac : entre à 0, la valeur se fixe ensuite via le stepper.
                    onAction(EncyclopediaAction.ThresholdSet(id, 0))
                }
            },
            onThresholdChange = { id, value -> onAction(EncyclopediaAction.ThresholdSet(id, value)) },
            onClear = {
                state.thresholds.keys.toList().forEach { id -> onAction(EncyclopediaAction.ThresholdCleared(id)) }
            },
            footer = {
                GameMasterSwitch(
                    visibility = state.gameMasterVisibility,
                    onChange = { onAction(EncyclopediaAction.GameMasterVisibilityChanged(it)) },
                )
            },
        )
    }
}

@Composable
private fun GameMasterSwitch(
    visibility: GameMasterVisibility,
    onChange: (GameMasterVisibility) -> Unit
) {
    // Three labels, one per visibility value; the when has no else, so a new enum constant would
    // need a branch here.
    val label = when (visibility) {
        GameMasterVisibility.HIDDEN -> "Afficher les items MJ"
        GameMasterVisibility.INCLUDED -> "Items MJ affichés"
        GameMasterVisibility.ONLY -> "Items MJ uniquement"
    }
    // The box reads checked for both INCLUDED and ONLY, so the next state comes from visibility
    // alone. Tapping a checked row in INCLUDED moves to ONLY
    // instead of clearing it.
    CheckableRow(
        label = label,
        selected = visibility != GameMasterVisibility.HIDDEN,
        // Cycles HIDDEN -> INCLUDED -> ONLY -> HIDDEN
        onClick = {
            onChange(
                when (visibility) {
                    GameMasterVisibility.HIDDEN -> GameMasterVisibility.INCLUDED
                    GameMasterVisibility.INCLUDED -> GameMasterVisibility.ONLY
                    GameMasterVisibility.ONLY -> GameMasterVisibility.HIDDEN
                }
            )
        },
        modifier = Modifier.width(220.dp)
    )
}

// Popup of appearance types, shown only while that panel is open; dismissing closes the panel.
@Composable
private fun AppearanceTypesPanel(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    openPanel: MutableState<OpenPanel?>,
) {
    if (openPanel.value == OpenPanel.AppearanceTypes) {
        AppearanceTypePopup(state, onAction, onDismiss = remember { { openPanel.value = null } })
    }
}

/**
 * Passes its arguments straight through to WatchlistTableContent.
 */
@Composable
private fun WatchlistTable(
    state: EncyclopediaUiState,
    entries: List<EquipmentListEntry>,
    select: (Int) -> Unit,
    onAction: (EncyclopediaAction) -> Unit,
) = WatchlistTableContent(state, entries, select, onAction)

// Dispatches the removal action for the given active-filter id, if there is one.
private fun removeFromWatchlist(
    onAction: (EncyclopediaAction) -> Unit,
    id: String,
) = EncyclopediaLabels.actionForRemoving(id)?.let(onAction) ?: Unit

/**
 * Builds a single row action. The followed flag is read when the list is composed, so the action
 * sends the opposite of the status shown at that moment.
 */
private fun followActions(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    id: Int,
): List<SlotAction> {
    val followed = id in state.followedItemIds
    return listOf(
        SlotAction(
            label = if (followed) "Retirer des objets suivis" else "Ajouter aux objets suivis",
            onChosen = { onAction(EncyclopediaAction.SetFollowed(id, !followed)) },
        ),
    )
}

// Figure of the selected appearance, described by the appearance name for accessibility.
@Composable
private fun AppearanceFigure(
    figure: Figure,
    state: EncyclopediaUiState,
) = AnimatedFigure(
    figure = figure,
    modifier =
        Modifier
            .fillMaxSize()
            .testTag("encyclopedia-appearance-figure")
            .semantics {
                // Falls back to an empty description when no appearance detail is loaded.
                contentDescription = state.appearanceDetail?.name.orEmpty()
            },
    fallback = { PortraitPlaceholder() },
)

// Error banner: the message and a button that dismisses the error.
@Composable
private fun BoxScope.ErrorBanner(
    message: String,
    onAction: (EncyclopediaAction) -> Unit,
) {
    // Shown only above the first-sync prompt. Its close button sends ErrorDismissed, like the
    // catalogue's overlay.
    Row(
        modifier =
            Modifier.padding(
                start = AppTheme.spacing.medium,
                top = AppTheme.spacing.extraSmall,
                end = AppTheme.spacing.extraSmall,
                bottom = AppTheme.spacing.extraSmall,
            ),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            text = message,
            style = AppTheme.typography.bodySmall,
            color = AppTheme.colors.danger,
        )
        AppIconButton(
            icon = AppIcons.close,
            contentDescription = "Masquer l'erreur",
            onClick = remember(onAction) { { onAction(EncyclopediaAction.ErrorDismissed) } },
            tint = AppTheme.colors.danger,
        )
    }
}
