/*
 * Searches resources on the IO dispatcher in the same way as the other families. If RESOURCE is
 * not requested, the result is empty; otherwise each resource must pass both the query check and a
 * token match on its indexed text.
 */
package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.SearchText
import fr.selsalin.dostuff.domain.model.ItemFamily
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.model.ResourceItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resources matching [query], filtered against the resource search index. */
internal suspend fun EncyclopediaRepositoryImpl.searchResources(
    query: ItemQuery,
): Outcome<List<ResourceItem>> = withContext(Dispatchers.IO) {
    outcomeCatching("encyclopedia.db") {
        if (ItemFamily.RESOURCE !in query.families) return@outcomeCatching emptyList()
        val tokens = SearchText.tokens(query.text)
        val index = resourceSearchIndex()
        // The tokens and index are built before the filter, so each item needs only one map lookup
        // and no work is repeated per item.
        resources().filter { item ->
            matches(item, query) && SearchText.matches(index[item.id].orEmpty(), tokens)
        }
    }
}
