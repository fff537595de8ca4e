package fr.selsalin.dostuff.data.database

/** One item belonging to a set. */
data class ItemSetMember (
    val setId: Long,
    val itemId: Long,
)
