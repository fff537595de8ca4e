/*
 * Describes which loadout position and equipment item a transcendence rune is being edited for,
 * and the rune chosen so far.
 */
package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.TranscendenceRune

/**
 * Selected stays null until a rune is picked.
 */
@Immutable
data class TranscendenceEditor(
    val position: LoadoutPosition,
    val item: EquipmentItem,
    val selected: TranscendenceRune? = null,
)
