package fr.selsalin.dostuff.domain.usecase.damage

import fr.selsalin.dostuff.domain.model.damage.LineNature

/**
 * Computable = line where a damage range is computed
 * (Direct, LifeSteal, Heal).
 */
private fun LineNature.isComputable(): Boolean =
    this == LineNature.DIRECT || this == LineNature.LIFE_STEAL || this == LineNature.HEAL

/** Element required = every computable nature. */
private val LineNature.needsElement: Boolean get() = isComputable()

/** Actual damage (Direct, LifeSteal) vs heal component. */
private val LineNature.isDamage: Boolean get() = this == LineNature.DIRECT || this == LineNature.LIFE_STEAL
