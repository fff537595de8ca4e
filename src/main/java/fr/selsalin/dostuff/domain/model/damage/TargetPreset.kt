package fr.selsalin.dostuff.domain.model.damage

import fr.selsalin.dostuff.domain.model.Element

/** Ready-made [TargetProfile]s. */
enum class TargetPreset {
    /** A player with mid percent resistances. */
    GEARED_PLAYER,

    /** A player with higher percent resistances, flat resistances and extra characteristics. */
    RESISTANT_PLAYER,

    /** A common monster with low percent resistances. */
    COMMON_MONSTER;

    /**
     * Each call builds a new profile and new value maps.
     */
    fun profile(): TargetProfile = when (this) {
        GEARED_PLAYER -> TargetProfile(
            isPlayer = true,
            values = elemental(20, 20, 20, 20, 20),
        )

        // Map plus keeps the right-hand value on a duplicate key, so later entries win if an id
        // repeats.
        RESISTANT_PLAYER -> TargetProfile(
            isPlayer = true,
            values = elemental(30, 30, 30, 30, 30) +
                flat(20, 20, 20, 20, 20) +
                mapOf(
                    87 to 100,
                    85 to 70,
                ),
        )

        COMMON_MONSTER -> TargetProfile(
            isPlayer = false,
            values = elemental(10, 10, 5, 10, 15),
        )
    }

    /**
     * mapOf keeps the last pair for a duplicate key. If the identifier gives two schools the same
     * id, the earlier school's value is dropped.
     */
    private companion object {
        /** Fills the five elemental *percent* resistances (earth, fire, water, air, neutral). */
        fun elemental(earth: Int, fire: Int, water: Int, air: Int, neutral: Int): Map<Int, Int> = bySchool(
            earth, fire, water, air, neutral,
        ) { ElementalStatistics.of(it).percentResistanceId }

        /** Fills the five elemental *flat* resistances (earth, fire, water, air, neutral). */
        fun flat(earth: Int, fire: Int, water: Int, air: Int, neutral: Int): Map<Int, Int> = bySchool(
            earth, fire, water, air, neutral,
        ) { ElementalStatistics.of(it).flatResistanceId }

        /** Builds a five-school characteristic map using [identifier] for each school. */
        fun bySchool(
            earth: Int,
            fire: Int,
            water: Int,
            air: Int,
            neutral: Int,
            identifier: (Element) -> Int,
        ): Map<Int, Int> = mapOf(
            identifier(Element.EARTH) to earth,
            identifier(Element.FIRE) to fire,
            identifier(Element.WATER) to water,
            identifier(Element.AIR) to air,
            identifier(Element.NEUTRAL) to neutral,
        )
    }
}
