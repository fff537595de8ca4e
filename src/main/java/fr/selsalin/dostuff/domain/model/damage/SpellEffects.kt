package fr.selsalin.dostuff.domain.model.damage

object SpellEffects {

    /**
     * An id can be in one nature set and also in a selector or scaling set. For example, 2822 is
     * DIRECT and BEST_ELEMENT, and 82 is LIFE_STEAL and UNSCALED.
     */
    private val DIRECT = setOf(96, 97, 98, 99, 100, 144, 1063, 1064, 1065, 1066, 2822, 2832)
    private val LIFE_STEAL = setOf(82, 91, 92, 93, 94, 95, 2828, 2890)
    private val HEAL = setOf(108, 2998, 2999, 3000, 3001, 3002)
    private val PUSH = setOf(5)
    /**
     * These ids are recognized but read as UNSUPPORTED, unlike unlisted ids, which read as null.
     */
    private val UNCOMPUTABLE = setOf(89, 279, 786, 1013, 1016, 1092, 1109, 1118, 1223, 2020, 2973)

    /** Effects whose school is resolved to the best or worst element. */
    private val BEST_ELEMENT = setOf(2822, 2828, 2829, 2830, 3002)
    /**
     * 2829, 2830, 2891 and 2896 have a selector but no nature set, so natureOf returns null for
     * them.
     */
    private val WORST_ELEMENT = setOf(2832, 2890, 2891, 2896)

    /** Effects whose amount is not scaled. */
    private val UNSCALED = setOf(82, 144, 1063, 1064, 1065, 1066)

    /** Returns the nature of a line for the given effect id, or null if it isn't a handled effect. */
    fun natureOf(effectId: Int): LineNature? = when (effectId) {
        in DIRECT -> LineNature.DIRECT
        in LIFE_STEAL -> LineNature.LIFE_STEAL
        in HEAL -> LineNature.HEAL
        in PUSH -> LineNature.PUSH
        in UNCOMPUTABLE -> LineNature.UNSUPPORTED
        else -> null
    }

    /** Which element best/worst effects resolve to on this line, or None. */
    fun selectorOf(effectId: Int): ElementSelector = when (effectId) {
        in BEST_ELEMENT -> ElementSelector.Best
        in WORST_ELEMENT -> ElementSelector.Worst
        else -> ElementSelector.None
    }

    /** DamageScaling.UNSCALED for unscaled effects, otherwise SCALED. */
    fun scalingOf(effectId: Int): DamageScaling =
        if (effectId in UNSCALED) DamageScaling.UNSCALED else DamageScaling.SCALED
}
