package fr.selsalin.dostuff.domain.model

/** Le contenu des deux listes (voir ItemList pour la sémantique respective). */
data class ItemLists(
    val banned: Set<Int> = emptySet(),
    val followed: Set<Int> = emptySet(),
)
