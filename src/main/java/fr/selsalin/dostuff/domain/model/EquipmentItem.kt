package fr.selsalin.dostuff.domain.model

import fr.selsalin.dostuff.domain.model.spell.SpellModifier

data class EquipmentItem(
    val id: Int,
    val name: String,
    val description: String,
    val slot: EquipmentSlot,
    val typeName: String,
    val level: Int,
    val weight: Int,
    val iconId: Int,
    val setId: Int?,
    val effects: List<ItemEffect>,
    val condition: EquipCondition?,
    val weapon: WeaponProfile?,
    val isGameMasterOnly: Boolean,
    /** Identifiant du type d'objet. */
    val typeId: Int = 0,
    /** Ajustements ou sous-effets de sort activés par cet objet. */
    val spellModifiers: List<SpellModifier> = emptyList(),
    /**
     * `true` si la liste ci-dessus est connue ; sinon une liste vide ne signifie pas
     * « aucun boost de sort ».
     */
    val spellModifiersKnown: Boolean = true,
) {
    /**
     * Matching effects add up, so duplicates count twice: best values 10 and 5 give 15. No
     * matching effect gives 0.
     */
    fun bestValueOf(characteristicId: Int): Int =
        effects.filter { it.characteristicId == characteristicId }.sumOf { it.bestValue }
}
