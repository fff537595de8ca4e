package fr.selsalin.dostuff.data.optimize.export.dto

import kotlinx.serialization.Serializable

/** Objectif de dégâts — la source des dégâts. */
@Serializable
data class DamageObjectiveDto(
    val source: DamageSourceDto,
)
