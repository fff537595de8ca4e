/*
 * Translates numeric ids from encyclopedia reference data into domain values: super-type ids into
 * equipment slots or resource and appearance family checks, element ids into elements, and
 * item-spell type ids into spell families. Each lookup is a fixed table that returns null for any
 * id it does not cover.
 */
package fr.selsalin.dostuff.data.encyclopedia.mapper

import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.spell.ItemSpellFamily

internal object EncyclopediaMapper {

    /** Equipment slot of a super-type id, null for non equipment categories. */
    fun slotOf(superTypeId: Int): EquipmentSlot? = when (superTypeId) {
        1 -> EquipmentSlot.AMULET
        2 -> EquipmentSlot.WEAPON
        3 -> EquipmentSlot.RING
        4 -> EquipmentSlot.BELT
        5 -> EquipmentSlot.BOOTS
        7 -> EquipmentSlot.SHIELD
        10 -> EquipmentSlot.HAT
        11 -> EquipmentSlot.CAPE
        12 -> EquipmentSlot.PET
        13 -> EquipmentSlot.DOFUS
        else -> null
    }

    fun isResourceFamily(superTypeId: Int): Boolean = superTypeId == 9

    fun isAppearanceFamily(superTypeId: Int): Boolean = superTypeId == 22

    /** Projects a reference-data element id onto the domain element. */
    fun elementOf(elementId: Int): Element? = when (elementId) {
        0 -> Element.NEUTRAL
        1 -> Element.EARTH
        2 -> Element.FIRE
        3 -> Element.WATER
        4 -> Element.AIR
        else -> null
    }

    /**
     * Lists the same three type ids that itemSpellFamilyOf maps, so a caller can query by them and
     * then classify each result; keep both tables in step.
     */
    fun getItemSpellTypeIds(): List<Int> =
        listOf(
            732,
            339,
            4259
        )

    fun itemSpellFamilyOf(typeId: Int): ItemSpellFamily? =
        when (typeId) {
            732 -> ItemSpellFamily.DOFUS
            339 -> ItemSpellFamily.LEGENDARY_ITEM
            4259 -> ItemSpellFamily.LEGENDARY_ITEM_TRIGGERED
            else -> null
        }


}
