/*
 * Holds the immutable screen state for the jets page: catalogue availability, the chosen build
 * with its measured gaps, lookup tables for icons, effect templates and set names, and an error
 * message. Two derived properties turn the private fields into catalogue readiness and the gap to
 * show.
 */
package fr.selsalin.dostuff.presentation.page.jets

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.BuildGaps
import fr.selsalin.dostuff.domain.model.build.ItemGap
import fr.selsalin.dostuff.domain.model.build.PetProgressions
import fr.selsalin.dostuff.presentation.mvi.UiState

/**
 * Compose may skip recomposition because instances never change; each update must produce a new
 * copy.
 */
@Immutable
data class JetsUiState(
    private val availability: EncyclopediaAvailability = EncyclopediaAvailability.Absent,
    private val isLoading: Boolean = false,
    val savedBuilds: List<SavedBuildChoice> = emptyList(),
    val buildQuery: String = "",
    val build: BuildDefinition? = null,
    val buildName: String = "",
    val savedBuildId: String? = null,
    val gaps: BuildGaps? = null,
    val order: GapOrder = GapOrder.WORST_FIRST,
    private val selectedKey: String? = null,
    val characteristics: List<Characteristic> = emptyList(),
    val characteristicIcons: Map<Int, ByteArray> = emptyMap(),
    val itemIcons: Map<Int, ByteArray> = emptyMap(),
    val effectTemplates: Map<Int, EffectTemplate> = emptyMap(),
    val setNames: Map<Int, String> = emptyMap(),
    val progressions: PetProgressions = PetProgressions.empty,
    val errorMessage: String? = null,
) : UiState {
    /**
     * Readiness depends only on availability, so it can be true while isLoading is still set.
     */
    val isCatalogueReady: Boolean get() = availability is EncyclopediaAvailability.Ready

    // The gap matching the selected key, or the worst gap when nothing matches.
    val selected: ItemGap?
        get() {
            // Without measured gaps there is nothing to select, even when selectedKey holds a
            // value.
            val measured = gaps ?: return null
            // If several items share the key, find returns the first one in list order.
            return measured.items.find { it.position.key == selectedKey } ?: measured.worst
        }
}
