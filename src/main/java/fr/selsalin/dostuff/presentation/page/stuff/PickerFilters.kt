package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.domain.model.EquipmentSlot

/**
 * Filtres du picker : plage de niveau, seuils de stat et types d'équipement
 * sélectionnés par slot.
 */
@Immutable
data class PickerFilters(
    val levels: IntRange? = null,
    val thresholds: Map<Int, Int> = emptyMap(),
    val typesBySlot: Map<EquipmentSlot, Set<String>> = emptyMap(),
) {
    fun typesFor(slot: EquipmentSlot): Set<String> = typesBySlot[slot] ?: emptySet()

    /** (dé)coche un type pour un slot ; un slot sans type sélectionné est retiré. */
    fun togglingType(slot: EquipmentSlot, type: String): PickerFilters {
        val current = typesFor(slot)
        // Toggling the same type twice restores the original set.
        val next = if (type in current) current - type else current + type
        // Removing an emptied slot keeps typesBySlot free of empty sets; typesFor still returns an
        // empty set for it.
        return copy(
            typesBySlot = if (next.isEmpty()) typesBySlot - slot else typesBySlot + (slot to next),
        )
    }
}
