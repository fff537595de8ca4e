package fr.selsalin.dostuff.domain.model.figure

/**
 * Which idle clip a character plays: the explosive idle for bone 1, otherwise the plain stance.
 */
object FigureAnimations {
    /**
     * Only bone 1 gets the explosive clip; every other bone plays the stance.
     */
    fun idleOf(look: FigureLook): String =
        if (look.bone == 1) "AnimStatiqueExplo0_1" else "AnimStatique_1"
}
