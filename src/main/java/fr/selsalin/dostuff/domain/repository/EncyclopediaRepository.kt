package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.AppearanceItem
import fr.selsalin.dostuff.domain.model.AppearanceType
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.EncyclopediaFacets
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSet
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.model.ResourceItem
import fr.selsalin.dostuff.domain.model.ResourceType
import kotlinx.coroutines.flow.Flow

/** Source-of-truth access to the equipment catalogue. */
interface EncyclopediaRepository {

    /**
     * Live availability of the local catalogue, so collectors react when synchronize() replaces
     * it.
     */
    fun observeAvailability(): Flow<EncyclopediaAvailability>

    /** Downloads the current payload, verifies it, parses it, and replaces the local reference. */
    suspend fun synchronize(): Outcome<Int>

    /**
     * Returns equipment matching [query]. An empty list is a valid success, distinct from a failed
     * Outcome.
     */
    suspend fun search(query: ItemQuery): Outcome<List<EquipmentItem>>

    /** References (resources) search. */
    suspend fun searchResources(query: ItemQuery): Outcome<List<ResourceItem>>

    /** One reference by id, for the resource view. */
    suspend fun resourceById(id: Int): Outcome<ResourceItem>

    /** Reference types, for the resource filter. */
    suspend fun resourceTypes(): Outcome<List<ResourceType>>

    /** Searchable appearance data inside the selected encyclopedia scope. */
    suspend fun searchAppearance(query: ItemQuery): Outcome<List<AppearanceItem>>

    /** One appearance bundle by id. */
    suspend fun appearanceById(id: Int): Outcome<AppearanceItem>

    /** Appearance bundle types for the optional type filter. */
    suspend fun appearanceTypes(): Outcome<List<AppearanceType>>

    /**
     * The result type has no null, so an unknown id cannot produce an empty success.
     */
    suspend fun itemById(id: Int): Outcome<EquipmentItem>

    /**
     * Has the same non-null contract as itemById.
     */
    suspend fun setById(id: Int): Outcome<EquipmentSet>

    /**
     * Set names keyed by integer id.
     */
    suspend fun setNames(): Outcome<Map<Int, String>>

    /**
     * Available filter facets across the catalogue.
     */
    suspend fun facets(): Outcome<EncyclopediaFacets>

    /** Effect templates indexed by game id. */
    suspend fun effectTemplates(): Outcome<Map<Int, EffectTemplate>>

    /** Characteristic definitions, optionally limited to carried ones. */
    suspend fun characteristics(carriedOnly: Boolean): Outcome<List<Characteristic>>
}
