package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.domain.model.EquipmentItem

/**
 * Édition du niveau d'une pièce Compagnon.
 */
@Immutable
data class PetLevelEditor(val item: EquipmentItem, val level: Int)
