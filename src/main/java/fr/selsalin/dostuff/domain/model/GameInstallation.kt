package fr.selsalin.dostuff.domain.model

/** The game client found installed on this machine: the path of its directory. */
data class GameInstallation(
    val path: String,
)
