package fr.selsalin.dostuff.domain.common

/** Un mot d'un texte, prêt à servir de partie de recherche. */
data class SearchWord(val folded: String, val stem: String, val range: IntRange)
