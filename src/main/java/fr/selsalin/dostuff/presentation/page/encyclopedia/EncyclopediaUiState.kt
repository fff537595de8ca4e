package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.domain.model.AppearanceItem
import fr.selsalin.dostuff.domain.model.AppearanceType
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.EquipmentDetail
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameMasterVisibility
import fr.selsalin.dostuff.domain.model.ItemFamily
import fr.selsalin.dostuff.domain.model.ResourceItem
import fr.selsalin.dostuff.domain.model.ResourceType
import fr.selsalin.dostuff.domain.model.SlotType
import fr.selsalin.dostuff.domain.model.figure.Figure
import fr.selsalin.dostuff.domain.model.prices.EquipmentMarket
import fr.selsalin.dostuff.domain.model.prices.ItemPriceLookup
import fr.selsalin.dostuff.presentation.mvi.UiState

/**
 * State for the encyclopedia browser. It holds the search and filter controls, the visible
 * results and the filter reference data, and the selected item's full detail.
 *
 * The [availability] drives the gate: first sync to trigger, or a building state while it fills.
 */
@Immutable
data class EncyclopediaUiState(
    val followedItemIds: Set<Int> = emptySet(),
    val isWatchlist: Boolean = false,
    val browseAll: Boolean = false,
    val isVisible: Boolean = false,
    val followedMarkets: Map<Int, EquipmentMarket> = emptyMap(),
    val followedPrices: Map<Int, ItemPriceLookup> = emptyMap(),
    val marketNowEpochMilli: Long = 0L,

    val availability: EncyclopediaAvailability = EncyclopediaAvailability.Absent,

    val searchText: String = "",
    val families: Set<ItemFamily> = setOf(ItemFamily.EQUIPMENT),
    val slotSelection: Map<EquipmentSlot, Set<String>> = emptyMap(),
    val slotTypes: List<SlotType> = emptyList(),
    /** Synced resource kinds; null while the reference list has not loaded yet. */
    val resourceTypes: List<ResourceType>? = null,
    /** Null means every synced resource type; see [getKeptResourceTypeIds]. */
    val resourceTypeSelection: Set<Int>? = null,
    /** Synced appearance kinds; null while the reference list has not loaded yet. */
    val appearanceTypes: List<AppearanceType>? = null,
    /** Null means every synced appearance type; see [getKeptAppearanceTypeIds]. */
    val appearanceTypeSelection: Set<Int>? = null,
    val itemsPerCharacteristic: Map<Int, Int> = emptyMap(),
    val gameMasterVisibility: GameMasterVisibility = GameMasterVisibility.HIDDEN,
    val thresholds: Map<Int, Int> = emptyMap(),

    val characteristics: List<Characteristic> = emptyList(),
    val setNames: Map<Int, String> = emptyMap(),
    val effectTemplates: Map<Int, EffectTemplate> = emptyMap(),

    /** Current page of equipment hits. */
    val results: List<EquipmentItem> = emptyList(),
    /** Current page of resource hits. */
    val resourceResults: List<ResourceItem> = emptyList(),
    /** Current page of appearance hits. */
    val appearanceResults: List<AppearanceItem> = emptyList(),
    /** Matching-item counts per family. */
    val familyTotals: Map<ItemFamily, Int> = emptyMap(),
    val selectedItemId: Int? = null,
    val detail: EquipmentDetail? = null,
    /** Resource/appearance selection keeps its row view here. */
    val resourceDetail: ResourceItem? = null,
    val appearanceDetail: AppearanceItem? = null,
    val previewFigure: Figure? = null,
    val price: ItemPriceLookup? = null,
    /** When [price] was read. */
    val priceReadAtEpochMilli: Long = 0L,

    /** Game icon bytes for the rows, characteristics, slots, interface and elements. */
    val itemIcons: Map<Int, ByteArray> = emptyMap(),
    val characteristicIcons: Map<String, ByteArray> = emptyMap(),
    val slotIcons: Map<EquipmentSlot, ByteArray> = emptyMap(),
    val interfaceIcons: Map<String, ByteArray> = emptyMap(),
    val elementIcons: Map<Element, ByteArray> = emptyMap(),

    val isSearching: Boolean = false,
    val errorMessage: String? = null,
) : UiState {

    /** No local sync yet — the first item-table sync is still to be triggered. */
    val needsFirstSync: Boolean get() = availability is EncyclopediaAvailability.Absent

    /** The notebook is building. */
    val isFilling: Boolean get() = availability is EncyclopediaAvailability.Filling

    // Each family flag is checked on its own, so several can be true at once. With the default
    // families only showsEquipment is true. totalCount uses the same set, so turning a family off
    // also drops its count from the sum.
    val showsEquipment: Boolean get() = families.contains(ItemFamily.EQUIPMENT)
    val showsResources: Boolean get() = families.contains(ItemFamily.RESOURCE)
    val showsAppearance: Boolean get() = families.contains(ItemFamily.APPEARANCE)

    /** Synced but empty - nothing to filter by. */
    val resourcesMissing: Boolean get() = resourceTypes?.isEmpty() ?: false

    // False while appearanceTypes is null, so a list that has not loaded yet is not reported as
    // missing. True only once the synced list has loaded and is empty.
    val appearanceMissing: Boolean get() = appearanceTypes?.isEmpty() ?: false

    /** Sum of [familyTotals] over the selected families. */
    val totalCount: Int get() = families.sumOf { familyTotals[it] ?: 0 }

    // Scans the full slotTypes list on each call and keeps its order. Returns an empty list for a
    // slot with no types or before slot types load.
    fun typesOf(slot: EquipmentSlot): List<SlotType> = slotTypes.filter { it.slot == slot }

    /** Null selection means "all" - resolving it needs the synced list. */
    fun getKeptResourceTypeIds(): Set<Int> =
        resourceTypeSelection ?: resourceTypes.orEmpty().mapTo(mutableSetOf()) { it.id }

    // Same rule as for resources. A null selection means every synced appearance type, so types 3
    // and 7 give {3, 7}. While the list is still null this returns an empty set. An explicit empty
    // selection stays empty and keeps nothing, which is not the same as null.
    fun getKeptAppearanceTypeIds(): Set<Int> =
        appearanceTypeSelection ?: appearanceTypes.orEmpty().mapTo(mutableSetOf()) { it.id }
}
