package fr.selsalin.dostuff.presentation.page.stuff

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import kotlinx.coroutines.launch

class StuffViewModel(
    private val loadAsset: LoadGameAssetUseCase,
) : MviViewModel<StuffUiState, StuffIntent, StuffEvent>(StuffUiState()) {

    /**
     * Charge les portraits de classe (tête seule), indexés par breedId.
     */
    private fun loadClassPortraits() {
        viewModelScope.launch {
            // Gender is read once at launch; the heads follow a gender change only when this runs
            // again.
            val female = state.value.build.gender == Gender.FEMALE
            val loaded = CharacterClass.entries.mapNotNull { c ->
                val parts = loadAsset(GameAsset.classHead(c.breedId, female)).getOrNull()
                parts?.let { c.breedId to it }
            }
            // Replaces the whole map, but only if at least one head loaded; if every load fails,
            // the previous portraits stay.
            if (loaded.isNotEmpty()) updateState { copy(classPortraits = loaded.toMap()) }
        }
    }

    /** Charge la figure centrale : corps entier, repli sur la tête si absent. */
    private fun loadClassFigure() {
        viewModelScope.launch {
            // A single build snapshot keeps class and gender consistent across all three loads.
            val b = state.value.build
            val breed = b.characterClass.breedId
            val female = b.gender == Gender.FEMALE
            // 1) corps entier de la classe ; 2) repli sur la tête si l'asset est absent.
            val figure = loadAsset(GameAsset.classBody(breed, female)).getOrNull()
                ?: loadAsset(GameAsset.classHead(breed, female)).getOrNull()
            // Symbole de la classe.
            val emblem = loadAsset(GameAsset.classSymbol(breed)).getOrNull()
            // Set even when null, so failed loads clear the figure or emblem left from a previous
            // class.
            updateState { copy(figure = figure, emblem = emblem) }
        }
    }

    /** Charge les icônes de slot (assets UI). */
    private suspend fun loadSlotIcons() {
        val loaded = SLOT_ASSETS.mapNotNull { (slot, asset) ->
            loadAsset(GameAsset.ui(asset)).getOrNull()?.let { slot to it }
        }
        // Merged, not replaced: a loaded slot overwrites its icon, and a slot whose load failed
        // keeps its earlier icon.
        if (loaded.isNotEmpty()) updateState { copy(slotIcons = this.slotIcons + loaded) }
    }

    private companion object {
        private val SLOT_ASSETS = mapOf(
            EquipmentSlot.WEAPON to "item_weapon.png",
            EquipmentSlot.HAT to "item_hat.png",
            EquipmentSlot.CAPE to "item_cape.png",
            EquipmentSlot.AMULET_RING to "item_amulet_ring.png",
            EquipmentSlot.BOOTS to "item_boots.png",
            EquipmentSlot.SHIELD to "item_shield.png",
            EquipmentSlot.PET_HOLDER to "item_pet_holder.png",
            EquipmentSlot.MOUNT to "item_mount.png",
        )
    }
}
