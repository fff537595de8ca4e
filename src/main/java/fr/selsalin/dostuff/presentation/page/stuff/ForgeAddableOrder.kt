/*
 * Orders characteristics by ascending displayOrder; equal values compare as 0, so stable sorts
 * keep their input order.
 */
package fr.selsalin.dostuff.presentation.page.stuff

object ForgeAddableOrder : Comparator<fr.selsalin.dostuff.domain.model.Characteristic> {
    override fun compare(
        a: fr.selsalin.dostuff.domain.model.Characteristic,
        b: fr.selsalin.dostuff.domain.model.Characteristic,
    ): Int = compareValues(a.displayOrder, b.displayOrder)
}
