package fr.selsalin.dostuff.designsystem.organism

/** An item that can be removed; its [id] is the callback key. */
data class RemovableItemEntry(val id: Int, val name: String, val icon: ByteArray?)
