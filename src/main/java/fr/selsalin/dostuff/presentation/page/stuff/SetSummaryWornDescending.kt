/*
 * Sorts set summaries by worn, highest first.
 */
package fr.selsalin.dostuff.presentation.page.stuff

import fr.selsalin.dostuff.designsystem.organism.SetSummary

object SetSummaryWornDescending : Comparator<SetSummary> {
    /**
     * Swapping b and a reverses compareValues, so worn 3 precedes worn 1.
     */
    override fun compare(
        a: SetSummary,
        b: SetSummary,
    ): Int =
        compareValues(b.worn, a.worn)
}
