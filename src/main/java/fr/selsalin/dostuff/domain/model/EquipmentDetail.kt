/*
 * Pairs an item with its set; the set may be null.
 */
package fr.selsalin.dostuff.domain.model

data class EquipmentDetail(
    val item: EquipmentItem,
    val set: EquipmentSet?,
)
