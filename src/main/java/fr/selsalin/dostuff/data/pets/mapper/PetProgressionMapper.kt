package fr.selsalin.dostuff.data.pets.mapper

import fr.selsalin.dostuff.data.pets.dto.PetProgressionDto
import fr.selsalin.dostuff.domain.model.build.LevelProgression
import fr.selsalin.dostuff.domain.model.build.LevelStep
import fr.selsalin.dostuff.domain.model.build.PetProgression
import fr.selsalin.dostuff.domain.model.build.PetProgressions

/**
 * Maps the wire document (item id → level bounds and effect segments) to the domain
 * [PetProgressions]. A pet, effect or segment that cannot be read is skipped rather than thrown.
 */
object PetProgressionMapper {

    fun toDomain(document: Map<String, PetProgressionDto>): PetProgressions = PetProgressions(
        document.mapNotNull { (idKey, dto) ->
            val itemId = idKey.toIntOrNull() ?: return@mapNotNull null
            // Only the first two level entries are read, as minimum then maximum; extra entries
            // are ignored.
            val minLevel = dto.levels.getOrNull(0) ?: return@mapNotNull null
            val maxLevel = dto.levels.getOrNull(1) ?: return@mapNotNull null
            val byEffect = dto.effects.mapNotNull { (effectKey, segments) ->
                val effectId = effectKey.toIntOrNull() ?: return@mapNotNull null
                // A segment with fewer than two values is dropped; later values are ignored.
                effectId to LevelProgression(
                    segments.mapNotNull { segment ->
                        LevelStep(
                            segment.getOrNull(0) ?: return@mapNotNull null,
                            segment.getOrNull(1) ?: return@mapNotNull null,
                        )
                    },
                )
            }.toMap()
            // Keys like "7" and "07" parse to one id; toMap keeps the later entry.
            itemId to PetProgression(minLevel, maxLevel, byEffect)
        }.toMap(),
    )
}
