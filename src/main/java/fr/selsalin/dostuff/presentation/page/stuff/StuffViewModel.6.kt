package fr.selsalin.dostuff.presentation.page.stuff

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSet
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.TranscendenceRune
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import kotlinx.coroutines.launch

class StuffViewModel(
    private val loadAsset: LoadGameAssetUseCase
) : MviViewModel<StuffUiState, StuffUiIntent>(StuffUiState()) {

    private fun confirmTranscendence() {
        val current = state.value
        val editor = current.transcendenceEditor ?: return
        val selected = editor.selected
        // Only a selected rune with no blocking reason is applied; otherwise the editor simply
        // closes.
        if (selected != null && current.transcendenceBlockOf(selected) == null) {
            replaceBuild { build ->
                val slot = runeSlot(editor.rarityIndex) ?: return@replaceBuild build
                build.copy(
                    transcendences = (build.transcendences - slot) + (slot to selected),
                    pendingReset = build.pendingReset + StuffLabels.transcendenceResetLabel(selected)
                )
            }
        }
        // The editor closes whether or not the rune was applied.
        updateState { it.copy(transcendenceEditor = null) }
    }

    private suspend fun loadSetMemberIcons(sets: List<EquipmentSet>) = loadIcons(sets.flatMap { it.memberIconIds })

    private fun loadTypeIcons(slot: EquipmentSlot) {
        viewModelScope.launch {
            val missing = state.value.slotTypes
                .filter { it.slot == slot }
                .mapNotNull { StuffLabels.TYPE_ICONS[it.name] }
                .distinct()
                .filter { it !in state.value.itemIcons }
            if (missing.isEmpty()) return@launch

            // Icons that fail to load are left out, so a later call asks for them again.
            val bytes = missing.mapNotNull { iconId ->
                loadAsset(GameAsset.item(iconId)).getOrNull()?.let { iconId to it }
            }
            if (bytes.isNotEmpty()) updateState { it.copy(itemIcons = it.itemIcons + bytes) }
        }
    }

    suspend fun loadItemIcons(items: List<EquipmentItem>) = loadIcons(items.map { it.iconId })

    private suspend fun loadRuneIcons(build: BuildDefinition) = loadIcons(build.transcendences.values.map { it.iconId })

    /**
     * Ids already in itemIcons are skipped; 200 missing ids load as batches of 96, 96 and 8.
     */
    private suspend fun loadIcons(iconIds: List<Int>) {
        val missing = iconIds.distinct().filter { it !in state.value.itemIcons }
        // Icons are fetched in batches of 96, publishing each batch as soon as it is loaded.
        missing.chunked(96).forEach { chunk ->
            val bytes = chunk.mapNotNull { iconId ->
                loadAsset(GameAsset.item(iconId)).getOrNull()?.let { iconId to it }
            }
            if (bytes.isNotEmpty()) updateState { it.copy(itemIcons = it.itemIcons + bytes) }
        }
    }
}
