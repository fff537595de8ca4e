/*
 * Searches appearance items on the IO dispatcher. Each item is kept only if it passes the
 * repository's query check and its indexed text matches the query tokens, and the list is returned
 * wrapped as an Outcome.
 */
package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.SearchText
import fr.selsalin.dostuff.domain.model.AppearanceItem
import fr.selsalin.dostuff.domain.model.ItemFamily
import fr.selsalin.dostuff.domain.model.ItemQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Appearance items matching [query], filtered against the appearance search index. */
internal suspend fun EncyclopediaRepositoryImpl.searchAppearance(
    query: ItemQuery,
): Outcome<List<AppearanceItem>> = withContext(Dispatchers.IO) {
    outcomeCatching("encyclopedia.db") {
        // The labelled return leaves only the lambda, so an unrequested family gives an empty list
        // without tokenizing or loading the index.
        if (ItemFamily.APPEARANCE !in query.families) return@outcomeCatching emptyList()
        val tokens = SearchText.tokens(query.text)
        val index = appearanceSearchIndex()
        appearance().filter { item ->
            matches(item, query) && SearchText.matches(index[item.id].orEmpty(), tokens)
        }
    }
}
