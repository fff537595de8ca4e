/*
 * Finds the first appearance with the given id, or null when none matches.
 */
package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.domain.model.AppearanceItem

internal suspend fun EncyclopediaRepositoryImpl.findAppearance(id: Int): AppearanceItem? =
    appearance().firstOrNull { it.id == id }
