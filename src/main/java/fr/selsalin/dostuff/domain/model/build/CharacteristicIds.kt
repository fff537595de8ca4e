package fr.selsalin.dostuff.domain.model.build

internal object CharacteristicIds {
    /** Elemental damage characteristics. */
    val elementalDamage = listOf(92, 88, 89, 90, 91)

    /** The primaries the initiative formula weights, in this order. */
    val initiativeSources = listOf(
        PrimaryCharacteristic.STRENGTH,
        PrimaryCharacteristic.INTELLIGENCE,
        PrimaryCharacteristic.CHANCE,
        PrimaryCharacteristic.AGILITY,
    )

    /**
     * Useful ceilings of the characteristics the build logic uses, by
     * characteristic id. Ids absent from the map have none.
     */
    val usefulCeilings: Map<Int, Int> = buildMap {
        // Ceilings are keyed by characteristic id; a repeated put for the same id would overwrite
        // the earlier value.
        put(1, 12)
        put(23, 6)
        put(19, 6)
        put(26, 6)
        put(18, 100)
        // These five ids share the ceiling of 50.
        listOf(33, 34, 35, 36, 37).forEach { put(it, 50) }
    }
}
