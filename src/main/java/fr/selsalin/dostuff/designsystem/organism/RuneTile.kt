package fr.selsalin.dostuff.designsystem.organism

/** Tuile rune : nom, rang, statistique, poids, niveau, groupe. */
data class RuneTile(
    val key: Int,
    val name: String,
    val rank: String,
    val grant: String,
    val statistic: String,
    val weight: String,
    val level: String,
    val group: String,
    val blocker: String? = null,
)
