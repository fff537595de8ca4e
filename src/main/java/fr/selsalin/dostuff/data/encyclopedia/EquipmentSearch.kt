/*
 * Searches equipment items on the IO dispatcher. The query text is tokenized once, the search
 * index is loaded once, and then every equipment item is filtered by the query check and by its
 * index entry against those tokens.
 */
package fr.selsalin.dostuff.data.encyclopedia

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.SearchText
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.ItemFamily
import fr.selsalin.dostuff.domain.model.ItemQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Equipment items matching [query], filtered against the equipment search index. */
internal suspend fun EncyclopediaRepositoryImpl.search(
    query: ItemQuery,
): Outcome<List<EquipmentItem>> = withContext(Dispatchers.IO) {
    outcomeCatching("encyclopedia.db") {
        if (ItemFamily.EQUIPMENT !in query.families) return@outcomeCatching emptyList()
        val tokens = SearchText.tokens(query.text)
        val index = searchIndex()
        // Because of &&, the index lookup runs only for items that already pass matches; an item
        // with no index entry is checked against an empty value.
        items().filter { item ->
            matches(item, query) && SearchText.matches(index[item.id].orEmpty(), tokens)
        }
    }
}
