/*
 * Finds one resource by its id in the repository's resource list.
 */
package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.domain.model.ResourceItem

/** Cherche une ressource par identifiant dans [EncyclopediaRepositoryImpl]. */
class ResourceItemFinder(
    private val repository: EncyclopediaRepositoryImpl,
    private val id: Int
) {
    /**
     * Scans the list in order; null when no id matches.
     */
    suspend operator fun invoke(): ResourceItem? = repository.resources().firstOrNull { it.id == id }
}
