package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.domain.model.ResourceType

/** Charge les types de ressources depuis la base de [EncyclopediaRepositoryImpl]. */
class ResourceTypesLoader(private val repository: EncyclopediaRepositoryImpl) {
    /**
     * One entry per countByType row, in query order; unlike equipment slots, no row is filtered.
     */
    suspend operator fun invoke(): List<ResourceType> =
        repository.database.resourceQueries
            .countByType().executeAsList()
            .map { ResourceType(it.typeId.toInt(), it.typeNameFr, it.itemCount.toInt()) }
}
