package fr.selsalin.dostuff.designsystem.organism

/** A titled group of characteristic rows on the character sheet. */
data class SheetGroup(
    val title: String,
    val rows: List<SheetRow>,
)
