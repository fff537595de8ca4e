package fr.selsalin.dostuff.domain.model.character

/**
 * L'état du personnage, construit à partir des observations successives.
 */
data class CharacterState(
    /** Métiers indexés par leur identifiant de métier. */
    val jobs: Map<Int, CharacterJob> = emptyMap(),
    val currentPods: Int? = null,
    val maxPods: Int? = null,
    val updatedAtEpochMilli: Long? = null,
) {
    /**
     * A Jobs observation replaces entries sharing a jobId and keeps the others. Every observation
     * sets updatedAtEpochMilli, even an empty job list.
     */
    fun applying(observation: CharacterObservation, atEpochMilli: Long): CharacterState = when (observation) {
        is CharacterObservation.Jobs -> copy(
            jobs = jobs + observation.jobs.associateBy { it.jobId },
            updatedAtEpochMilli = atEpochMilli,
        )
        is CharacterObservation.Pods -> copy(
            currentPods = observation.current,
            maxPods = observation.max,
            updatedAtEpochMilli = atEpochMilli,
        )
    }
}
