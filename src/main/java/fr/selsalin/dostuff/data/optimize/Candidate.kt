/*
 * Pairs an equipment item with an optional compiled condition and a flag telling whether an
 * assumption was used.
 */
package fr.selsalin.dostuff.data.optimize

import fr.selsalin.dostuff.domain.model.EquipmentItem

data class Candidate(
    val item: EquipmentItem,
    val condition: CompiledCondition?,
    val usesAssumption: Boolean,
)
