package fr.selsalin.dostuff.domain.model.damage

/**
 * What a degree line does to the defender.
 */
enum class LineNature {

    /** A direct hit on the target's life. */
    DIRECT,

    /** Life stolen from the target. */
    LIFE_STEAL,

    /** A heal. */
    HEAL,

    /** A push / pull / displacement. */
    PUSH,

    /** An unmodelled operation. */
    UNSUPPORTED,
}
