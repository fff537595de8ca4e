package fr.selsalin.dostuff.data.itemlists.dto

import kotlinx.serialization.Serializable

/** Wire-format root of the item lists: banned and followed item-id sets. */
@Serializable
internal data class ItemListsDto(
    val banned: Set<Int> = emptySet(),
    val followed: Set<Int> = emptySet(),
)
