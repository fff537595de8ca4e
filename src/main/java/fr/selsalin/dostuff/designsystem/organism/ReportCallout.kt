package fr.selsalin.dostuff.designsystem.organism

import fr.selsalin.dostuff.designsystem.molecule.StatusTone

/** A report note with a tone and an optional [title]. */
data class ReportCallout(
    val text: String,
    val tone: StatusTone,
    val title: String? = null,
)
