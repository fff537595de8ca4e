package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition

/**
 * Éditeur de Forge : le brouillon de forge d'un item placé à une position du loadout.
 */
@Immutable
data class ForgeEditor(
    val position: LoadoutPosition,
    val item: EquipmentItem,
    val draft: ItemForge,
)
