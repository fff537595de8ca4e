/*
 * Loads icon image bytes for characteristics, elements and equipment slots through the asset use
 * case and merges them into the UI state. Each loader turns its source into asset requests, drops
 * any request whose result gives null through getOrNull, and calls updateState only when something
 * loaded. The three loaders share nothing but that state, and each adds only to its own map, so
 * they can run in any order.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.presentation.mvi.MviViewModel

class CalculatorViewModel(
    private val loadAsset: LoadGameAssetUseCase
) : MviViewModel<CalculatorUiState, CalculatorUiEvent>() {
    private companion object {
        /**
         * Element icons are requested as characteristic assets, the same asset kind that
         * loadCharacteristicIcons uses.
         */
        val ELEMENT_ASSETS: Map<Element, String> = mapOf(
            Element.EARTH to "CARAC_TER.png",
            Element.FIRE to "CARAC_FEU.png",
            Element.WATER to "CARAC_EAU.png",
            Element.AIR to "CARAC_AIR.png",
        )

        /**
         * All six Dofus slots point to one image file, so each call to loadSlotIcons requests that
         * file six times, once per slot.
         */
        val SLOT_ASSETS: Map<EquipmentSlot, String> = mapOf(
            EquipmentSlot.HEAD to "slotHead.png",
            EquipmentSlot.AMULET to "slotAmulet.png",
            EquipmentSlot.BACK to "slotBackpack.png",
            EquipmentSlot.RING_LEFT to "slotRingL.png",
            EquipmentSlot.RING_RIGHT to "slotRingR.png",
            EquipmentSlot.CHEST to "slotBody.png",
            EquipmentSlot.BELT to "slotBelt.png",
            EquipmentSlot.WEAPON to "slotWeapon.png",
            EquipmentSlot.LEG to "slotFoot.png",
            EquipmentSlot.PET to "slotPet.png",
            EquipmentSlot.CLOAK to "slotCloak.png",
            EquipmentSlot.BOOTS to "slotShoes.png",
            EquipmentSlot.GIFT to "slotGift.png",
            EquipmentSlot.MOUNT to "slotDragoturkey.png",
            EquipmentSlot.SHIELD to "slotShield.png",
            EquipmentSlot.HAT to "slotHat.png",
            EquipmentSlot.COSTUME to "slotCostume.png",
            EquipmentSlot.PROSPECTOR to "slotProspecting.png",
            EquipmentSlot.DOFUS_1 to "slotDofusSlot.png",
            EquipmentSlot.DOFUS_2 to "slotDofusSlot.png",
            EquipmentSlot.DOFUS_3 to "slotDofusSlot.png",
            EquipmentSlot.DOFUS_4 to "slotDofusSlot.png",
            EquipmentSlot.DOFUS_5 to "slotDofusSlot.png",
            EquipmentSlot.DOFUS_6 to "slotDofusSlot.png",
        )
    }

    private suspend fun loadCharacteristicIcons(
        characteristics: List<Characteristic>
    ) {
        // A failed load skips only that characteristic. If an id repeats in the list, the later
        // pair overwrites the earlier one when the pairs are added to the map.
        val loaded = characteristics.mapNotNull { characteristic ->
            loadAsset(GameAsset.characteristic(characteristic.asset)).getOrNull()?.let { bytes ->
                characteristic.id to bytes
            }
        }
        // When every load fails or the list is empty, no state update happens at all.
        if (loaded.isNotEmpty()) {
            // Adding to the existing map keeps icons from earlier calls, and new bytes replace old
            // ones under the same key.
            updateState { state ->
                state.copy(
                    characteristicIcons = state.characteristicIcons + loaded
                )
            }
        }
    }

    private suspend fun loadElementIcons() {
        val loaded = ELEMENT_ASSETS.mapNotNull { (element, asset) ->
            loadAsset(GameAsset.characteristic(asset)).getOrNull()?.let { bytes ->
                element to bytes
            }
        }

        if (loaded.isNotEmpty()) {
            updateState { state ->
                state.copy(
                    elementIcons = state.elementIcons + loaded
                )
            }
        }
    }

    private suspend fun loadSlotIcons() {
        // Slot images are requested as ui assets rather than characteristic assets.
        val loaded = SLOT_ASSETS.mapNotNull { (slot, asset) ->
            loadAsset(GameAsset.ui(asset)).getOrNull()?.let { bytes ->
                slot to bytes
            }
        }

        if (loaded.isNotEmpty()) {
            updateState { state ->
                state.copy(
                    slotIcons = state.slotIcons + loaded
                )
            }
        }
    }
}
