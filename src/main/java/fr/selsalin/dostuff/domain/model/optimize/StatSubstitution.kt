package fr.selsalin.dostuff.domain.model.optimize

import fr.selsalin.dostuff.domain.model.build.CharacteristicIds
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic

/**
 * A stat that the engine lets the search trade toward.
 *
 * Each entry feeds one characteristic into others (power into the four primaries,
 * trap power into the four primaries, crit damage and trap damage into every elemental
 * branch).
 */
enum class StatSubstitution(
    val sourceCharacteristicId: Int,
    val targetCharacteristicIds: List<Int>,
    /** Trap- or crit-only stats whose effect on the final outcome is conditional. */
    val isConditional: Boolean,
) {
    /** Feed power into each main stat directly. */
    POWER(
        sourceCharacteristicId = 25,
        targetCharacteristicIds =
            listOf(
                PrimaryCharacteristic.STRENGTH.characteristicId,
                PrimaryCharacteristic.INTELLIGENCE.characteristicId,
                PrimaryCharacteristic.CHANCE.characteristicId,
                PrimaryCharacteristic.AGILITY.characteristicId,
            ),
        isConditional = false,
    ),

    /** Feed trap power into each main stat directly. */
    TRAP_POWER(
        sourceCharacteristicId = 69,
        targetCharacteristicIds =
            listOf(
                PrimaryCharacteristic.STRENGTH.characteristicId,
                PrimaryCharacteristic.INTELLIGENCE.characteristicId,
                PrimaryCharacteristic.CHANCE.characteristicId,
                PrimaryCharacteristic.AGILITY.characteristicId,
            ),
        isConditional = true,
    ),

    /**
     * Feed crit damage into the elemental branches.
     */
    CRITICAL_DAMAGE(
        sourceCharacteristicId = 86,
        targetCharacteristicIds = CharacteristicIds.elementalDamage,
        isConditional = true,
    ),

    /**
     * Feed trap damage into the elemental branches.
     */
    TRAP_DAMAGE(
        sourceCharacteristicId = 70,
        targetCharacteristicIds = CharacteristicIds.elementalDamage,
        isConditional = true,
    ),
    /**
     * The semicolon ends the entry list and is required before the companion object's members.
     */
    ;

    /**
     * Both members follow declaration order. Conditional is computed once, when the enum class
     * initialises. In counted, POWER is the only non-conditional entry, so it is always returned;
     * listing it in allowed changes nothing. An empty allowed set yields POWER alone, and a set
     * holding every entry yields all four.
     */
    companion object {
        /**
         * The conditional substitutions (critical and trap).
         */
        val Conditional: List<StatSubstitution> = entries.filter { it.isConditional }

        /** The substitutions actually counted, from the [allowed] user set: all the simple ones plus the allowed conditional. */
        fun counted(allowed: Set<StatSubstitution>): List<StatSubstitution> = entries.filter { !it.isConditional || it in allowed }
    }
}
