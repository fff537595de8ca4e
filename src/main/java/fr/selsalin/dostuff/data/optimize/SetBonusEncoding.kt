package fr.selsalin.dostuff.data.optimize

/** How conditional bonuses are folded into the effect layer. */
enum class SetBonusEncoding {
    /** Worn-count sums channel an "at least k pieces" indicator per rung. */
    ONE_HOT_RUNGS,
}
