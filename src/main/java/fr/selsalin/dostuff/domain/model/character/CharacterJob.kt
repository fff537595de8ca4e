package fr.selsalin.dostuff.domain.model.character

/** Un métier connu du personnage. */
data class CharacterJob(
    val jobId: Int,
    val level: Int,
    val experience: Long,
)
