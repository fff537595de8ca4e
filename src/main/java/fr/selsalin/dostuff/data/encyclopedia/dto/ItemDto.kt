/*
 * Serializable record of one item: ids, level, weight, set link, criteria text, optional weapon
 * casting stats, localized name, description and slug, effect lists and an optional type.
 */
package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that omits a key still decodes: weapon-only stats and
 * type stay null, and itemSetId falls back to -1.
 */
@Serializable
data class ItemDto(
    val id: Int = 0,
    val typeId: Int = 0,
    val iconId: Int = 0,
    val level: Int = 0,
    val realWeight: Int = 0,
    val itemSetId: Int = -1,
    val criterions: String = "",
    val twoHanded: Boolean = false,
    val apCost: Int? = null,
    val minRange: Int? = null,
    val range: Int? = null,
    val criticalHitProbability: Int? = null,
    val criticalHitBonus: Int? = null,
    val maxCastPerTurn: Int? = null,
    val castInLine: Boolean? = null,
    val castInDiagonal: Boolean? = null,
    val castTestLos: Boolean? = null,
    val name: LocalizedTextDto = LocalizedTextDto(),
    val description: LocalizedTextDto = LocalizedTextDto(),
    val slug: LocalizedTextDto = LocalizedTextDto(),
    val effects: List<ItemEffectDto> = emptyList(),
    val possibleEffects: List<SpellEffectDto> = emptyList(),
    val type: ItemTypeDto? = null
)
