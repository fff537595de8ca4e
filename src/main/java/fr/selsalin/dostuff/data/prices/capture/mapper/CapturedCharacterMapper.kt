/*
 * Converts character observations to a flat record and back. Jobs become a list of job entries,
 * and pods become a current and a max value. The other fields are left at their defaults.
 */
package fr.selsalin.dostuff.data.prices.capture.mapper

import fr.selsalin.dostuff.data.prices.capture.dto.CapturedCharacterDto
import fr.selsalin.dostuff.data.prices.capture.dto.CapturedJobDto
import fr.selsalin.dostuff.domain.model.character.CharacterJob
import fr.selsalin.dostuff.domain.model.character.CharacterObservation

/**
 * Dto ↔ domaine des observations personnage (métiers, pods), sans détenir la moindre logique
 * métier : [toDomain] renvoie `null` pour un dto sans métiers ni pods complets.
 */
object CapturedCharacterMapper {

    fun toDto(observation: CharacterObservation): CapturedCharacterDto = when (observation) {
        is CharacterObservation.Jobs -> CapturedCharacterDto(
            jobs = observation.jobs.map { CapturedJobDto(it.jobId, it.level, it.experience) },
        )
        is CharacterObservation.Pods ->
            CapturedCharacterDto(podsCurrent = observation.current, podsMax = observation.max)
    }

    /**
     * Jobs win: a record with both jobs and pods set reads back as jobs only. A record with only
     * `podsMax` reads back as `null`.
     */
    fun toDomain(dto: CapturedCharacterDto): CharacterObservation? = when {
        dto.jobs != null -> CharacterObservation.Jobs(
            dto.jobs.map { CharacterJob(it.jobId, it.level, it.experience) },
        )
        dto.podsMax != null && dto.podsCurrent != null ->
            CharacterObservation.Pods(current = dto.podsCurrent, max = dto.podsMax)
        else -> null
    }
}
