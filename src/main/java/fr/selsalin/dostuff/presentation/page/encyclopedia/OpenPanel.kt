/*
 * Lists the panels the encyclopedia page can show; only Types carries data, the equipment slot
 * whose types it lists.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import fr.selsalin.dostuff.domain.model.EquipmentSlot

/** Les panneaux qui peuvent s'afficher. */
sealed interface OpenPanel {
    data class Types(val slot: EquipmentSlot) : OpenPanel
    data object Characteristics : OpenPanel
    data object ResourceTypes : OpenPanel
    data object AppearanceTypes : OpenPanel
}
