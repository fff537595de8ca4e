/*
 * Defines every user action the encyclopedia screen can emit, as one sealed UiAction hierarchy so
 * a handler can match them exhaustively with `when`. The actions cover the page lifecycle (Shown,
 * and Hidden, which HiddenOnDispose sends when the page leaves composition), search and filter
 * edits, opening and closing a detail view, the watchlist, sync and dismissing an error.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameMasterVisibility
import fr.selsalin.dostuff.domain.model.ItemFamily
import fr.selsalin.dostuff.presentation.mvi.UiAction

/**
 * Actions utilisateur sur l'écran Encyclopédie.
 */
sealed interface EncyclopediaAction : UiAction {

    /**
     * Shown and Hidden form a pair; Hidden is emitted from HiddenOnDispose.dispose().
     */
    data object Shown : EncyclopediaAction

    data object Hidden : EncyclopediaAction
    data class SearchTextChanged(
        val text: String,
    ) : EncyclopediaAction

    /**
     * Carries the target state in selected, whereas ResourceTypeToggled and AppearanceTypeToggled
     * carry only an id.
     */
    data class FamilyToggled(
        val family: ItemFamily,
        val selected: Boolean,
    ) : EncyclopediaAction

    data class SlotToggled(
        val slot: EquipmentSlot,
        val selected: Boolean,
    ) : EncyclopediaAction

    /**
     * Identifies the type by its name String within one slot, unlike resource and appearance
     * types, which use Int ids.
     */
    data class SlotTypeToggled(
        val slot: EquipmentSlot,
        val typeName: String,
    ) : EncyclopediaAction

    data class SlotWidened(
        val slot: EquipmentSlot,
    ) : EncyclopediaAction

    data class ResourceTypeToggled(
        val typeId: Int,
    ) : EncyclopediaAction

    data object ResourceTypesAllSelected : EncyclopediaAction

    data object ResourceTypesNoneSelected : EncyclopediaAction

    data class AppearanceTypeToggled(
        val typeId: Int,
    ) : EncyclopediaAction

    data object AppearanceTypesAllSelected : EncyclopediaAction

    data object AppearanceTypesNoneSelected : EncyclopediaAction

    data class GameMasterVisibilityChanged(
        val visibility: GameMasterVisibility,
    ) : EncyclopediaAction

    /**
     * Thresholds are keyed by characteristicId; ThresholdCleared needs only that id to remove one.
     */
    data class ThresholdSet(
        val characteristicId: Int,
        val minimum: Int,
    ) : EncyclopediaAction

    data class ThresholdCleared(
        val characteristicId: Int,
    ) : EncyclopediaAction

    data object FiltersCleared : EncyclopediaAction

    /**
     * ItemSelected, ResourceSelected and AppearanceSelected all carry an itemId Int and differ
     * only in the kind of entry selected.
     */
    data class ItemSelected(
        val itemId: Int,
    ) : EncyclopediaAction

    data class ResourceSelected(
        val itemId: Int,
    ) : EncyclopediaAction

    data class AppearanceSelected(
        val itemId: Int,
    ) : EncyclopediaAction

    data object DetailClosed : EncyclopediaAction

    /** Affichage de la liste « À suivre ». */
    data object WatchlistShown : EncyclopediaAction

    /** Bascule l'affichage de toutes les catégories. */
    data class BrowseAll(
        val all: Boolean,
    ) : EncyclopediaAction

    /** Coche/décoche un item dans la liste "À suivre". */
    data class SetFollowed(
        val itemId: Int,
        val followed: Boolean,
    ) : EncyclopediaAction

    data object SyncRequested : EncyclopediaAction

    data object ErrorDismissed : EncyclopediaAction
}
