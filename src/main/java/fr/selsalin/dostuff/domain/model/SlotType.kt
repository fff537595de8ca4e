package fr.selsalin.dostuff.domain.model

/** A slot and how many items it holds. */
public data class SlotType(
    val slot: EquipmentSlot,
    val name: String,
    val itemCount: Int,
)
