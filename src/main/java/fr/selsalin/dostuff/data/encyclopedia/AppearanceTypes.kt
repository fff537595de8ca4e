/*
 * Lists appearance types with their item counts, turning each grouped database row's Long fields
 * into Int.
 */
package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.domain.model.AppearanceType

internal fun EncyclopediaRepositoryImpl.appearanceTypesList(): List<AppearanceType> =
    database.appearanceQueries.countByType().executeAsList()
        .map { row -> AppearanceType(row.typeId.toInt(), row.typeNameFr, row.itemCount.toInt()) }
