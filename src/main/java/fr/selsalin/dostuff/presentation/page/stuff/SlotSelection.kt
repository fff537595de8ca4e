package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot

/**
 * The slot dialog's state: which [slot] is open, and [pendingItem] holds the pick the player has
 * chosen and not yet confirmed, or null.
 */
@Immutable
data class SlotSelection(
    val slot: EquipmentSlot,
    val pendingItem: EquipmentItem? = null,
)
