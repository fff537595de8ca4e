/*
 * Loads every effect template row into a map keyed by id, converting the database Longs to Int; a
 * repeated id keeps the last row.
 */
package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.domain.model.EffectTemplate

internal fun EncyclopediaRepositoryImpl.effectTemplatesMap(): Map<Int, EffectTemplate> =
    database.effectTemplateQueries.selectAll().executeAsList().associate { r ->
        r.id.toInt() to EffectTemplate(
            id = r.id.toInt(),
            pattern = r.descriptionFr,
            isInPercent = r.inPercent == 1L,
            characteristicId = r.characteristicId.toInt(),
            iconReference = r.iconReference.toInt(),
            isRemoval = r.characteristicOperator == "-",
        )
    }
