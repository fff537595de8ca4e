package fr.selsalin.dostuff.domain.model

/** Emplacements d'équipement, avec le nombre d'objets que chacun peut recevoir. */
enum class EquipmentSlot(val capacity: Int) {
    AMULET(1), WEAPON(1), RING(2), BELT(1), BOOTS(1),
    HAT(1), CAPE(1), SHIELD(1), PET(1), DOFUS(6);

    companion object {
        /**
         * Sum of all capacities: eight single slots, two rings and six dofus give 16.
         */
        val TotalCapacity: Int = entries.sumOf(EquipmentSlot::capacity)

        /** Ordre d'affichage des emplacements. */
        val DisplayOrder: List<EquipmentSlot> =
            listOf(HAT, AMULET, RING, CAPE, SHIELD, BELT, BOOTS, WEAPON, PET, DOFUS)
    }
}
