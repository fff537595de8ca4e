/*
 * Converts character state between the domain model and its DTO in both directions, copying pods
 * and the update time field for field. The domain keeps jobs in a map, the DTO in a list.
 */
package fr.selsalin.dostuff.data.character.mapper

import fr.selsalin.dostuff.data.character.dto.CharacterJobDto
import fr.selsalin.dostuff.data.character.dto.CharacterStateDto
import fr.selsalin.dostuff.domain.model.character.CharacterJob
import fr.selsalin.dostuff.domain.model.character.CharacterState

object CharacterStateMapper {

    /**
     * Only the map's values are written, so a key that differs from its job's own jobId is lost;
     * list order follows the map's iteration order.
     */
    fun toDto(state: CharacterState): CharacterStateDto =
        CharacterStateDto(
            jobs = state.jobs.values.map {
                CharacterJobDto(
                    jobId = it.jobId,
                    level = it.level,
                    experience = it.experience
                )
            },
            currentPods = state.currentPods,
            maxPods = state.maxPods,
            updatedAt = state.updatedAtEpochMilli
        )

    fun toDomain(dto: CharacterStateDto): CharacterState =
        CharacterState(
            jobs = dto.jobs.associate {
                it.jobId to CharacterJob(
                    jobId = it.jobId,
                    level = it.level,
                    experience = it.experience
                )
            },
            currentPods = dto.currentPods,
            maxPods = dto.maxPods,
            updatedAtEpochMilli = dto.updatedAt
        )
}
