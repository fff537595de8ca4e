package fr.selsalin.dostuff.domain.model

/** Les deux listes d'objets : bannis et suivis. */
enum class ItemList { BANNED, FOLLOWED }
