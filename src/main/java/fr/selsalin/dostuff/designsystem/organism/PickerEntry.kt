package fr.selsalin.dostuff.designsystem.organism

/**
 * One selectable row of a picker. [id] identifies the entry.
 */
data class PickerEntry(
    val id: Int,
    val iconId: Int,
    val name: String,
    val level: Int,
)
