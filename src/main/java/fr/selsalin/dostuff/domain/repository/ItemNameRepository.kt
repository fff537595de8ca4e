package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome

/**
 * Takes any Collection, so callers need not convert sets or lists.
 */
interface ItemNameRepository {

    /** The catalogue name of each of [itemIds]. */
    suspend fun namesOf(itemIds: Collection<Int>): Outcome<Map<Int, String>>
}
