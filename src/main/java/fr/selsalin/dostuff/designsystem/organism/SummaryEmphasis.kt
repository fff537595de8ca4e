package fr.selsalin.dostuff.designsystem.organism

/** Visual weight of a [SummaryLine.value]. */
enum class SummaryEmphasis { PLAIN, BINDING }
