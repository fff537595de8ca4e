/*
 * Serializable spell record holding ids, a list of level numbers, and localized name and
 * description.
 */
package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class SpellDto(
    val id: Int = 0,
    val typeId: Int = 0,
    val iconId: Int = 0,
    val spellLevels: List<Int> = emptyList(),
    val name: LocalizedTextDto = LocalizedTextDto(),
    val description: LocalizedTextDto = LocalizedTextDto(),
)
