package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

/** Item set data. */
@Serializable
data class ItemSetDto(
    val id: Int = 0,
    val level: Int = 0,
    val name: LocalizedTextDto = LocalizedTextDto(),
    val items: List<SetMemberDto> = emptyList(),
    val effects: List<List<ItemEffectDto>> = emptyList(),
)
