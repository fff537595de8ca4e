/*
 * Converts a finished search export into its serializable DTO by flattening the request and
 * copying the solver's result fields next to a timestamp the caller supplies. Enums become their
 * names. Maps keyed by domain objects are rekeyed by characteristic id or key. Damage objectives
 * go through DamageObjectiveMapper.
 */
package fr.selsalin.dostuff.data.optimize.export.mapper

import fr.selsalin.dostuff.data.optimize.export.dto.ObjectiveLineDto
import fr.selsalin.dostuff.data.optimize.export.dto.SearchExportDto
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.optimize.SearchExport

/**
 * Mapping vers le [SearchExportDto] sérialisé.
 */
internal object SearchExportMapper {
    /**
     * The timestamp comes from the caller instead of a clock, so the same export and timestamp
     * always give an equal DTO.
     */
    fun toDto(export: SearchExport, exportedAtEpochMilli: Long): SearchExportDto {
        val req = export.request
        // Substitutions and excluded ids are sorted so that the output order does not depend on
        // the source collection order. Gender becomes a boolean: any value other than FEMALE gives
        // false. With mapKeys, if two keys share an id, the last one wins. A null damage objective
        // stays null.
        return SearchExportDto(
            exportedAt = exportedAtEpochMilli,
            objective = req.objective.map { ObjectiveLineDto(it.characteristicId, it.weight) },
            strategy = req.strategy.name,
            minimums = req.minimums,
            substitutions = req.substitutions.map { it.name }.sorted(),
            level = req.level,
            breedId = req.characterClass.breedId,
            female = req.gender == Gender.FEMALE,
            scrolled = req.scrolled.mapKeys { it.key.characteristicId },
            allocationMode = req.allocationMode.name,
            allocated = req.allocated.mapKeys { it.key.characteristicId },
            assumeExternalSatisfied = req.assumeExternalSatisfied,
            forgeEnabled = req.forge.isEnabled,
            forgeMaximumWeight = req.forge.maximumWeight,
            damage = req.damage?.let { DamageObjectiveMapper.toDto(it) },
            attacks = req.attacks.map { DamageObjectiveMapper.toDto(it) },
            forgeTieBreak = req.forge.tieBreak.name,
            forgeWeighting = req.forge.weighting.name,
            transcendenceEnabled = req.transcendence.isEnabled,
            excludedItemIds = req.excludedItemIds.sorted(),
            pinned = req.pinnedItemIds.mapKeys { it.key.key }.mapValues { it.value.toInt() },
            objectiveValue = export.objectiveValue,
            isProven = export.isProven,
            solveMillis = export.solveMillis,
            candidateCount = export.candidateCount,
        )
    }
}
