package fr.selsalin.dostuff.domain.model

/** Where the auto-update pipeline currently stands. */
enum class UpdatePhase { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, READY, INSTALLING, LAUNCHED }
