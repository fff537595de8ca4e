package fr.selsalin.dostuff.domain.model.damage

import fr.selsalin.dostuff.domain.model.Element

/**
 * Which element a [DamageSource] tallies its hit on: the best, the worst, none in
 * particular, or a fixed one.
 */
sealed interface ElementSelector {

    /** The best element. */
    data object Best : ElementSelector

    /** The worst element. */
    data object Worst : ElementSelector

    /** No element selection. */
    data object None : ElementSelector

    /** A fixed element. */
    data class Fixed(val element: Element) : ElementSelector
}
