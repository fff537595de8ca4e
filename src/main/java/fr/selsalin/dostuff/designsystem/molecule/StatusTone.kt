package fr.selsalin.dostuff.designsystem.molecule

/** Semantic tone for [StatusMessage]. */
enum class StatusTone { Info, Success, Warning, Error }
