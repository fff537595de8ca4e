package fr.selsalin.dostuff

import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.ItemEffect
import fr.selsalin.dostuff.domain.model.WeaponProfile

/** A catalogue item with only what the rules read. */
fun item(
    id: Int,
    slot: EquipmentSlot = EquipmentSlot.HAT,
    effects: List<ItemEffect> = emptyList(),
    setId: Int? = null,
    typeId: Int = 16,
    typeName: String = "Chapeau",
    level: Int = 200,
    weapon: WeaponProfile? = null,
) = EquipmentItem(
    id = id, name = "Objet $id", description = "", slot = slot, typeName = typeName, level = level,
    weight = 0, iconId = id, setId = setId, effects = effects, condition = null, weapon = weapon,
    isGameMasterOnly = false, typeId = typeId,
)

/** A stat line rolling [min]..[max] of characteristic [id]. */
fun stat(id: Int, min: Int, max: Int? = null, effectId: Int = 100 + id) =
    ItemEffect(characteristicId = id, effectId = effectId, element = null, minimum = min, maximum = max)
