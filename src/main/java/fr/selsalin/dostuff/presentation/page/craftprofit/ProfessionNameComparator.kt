/*
 * Compares two professions only by name, in the natural order of the name's type.
 */
package fr.selsalin.dostuff.presentation.page.craftprofit

import fr.selsalin.dostuff.domain.model.jobxp.Profession

// Orders professions by name.
internal class ProfessionNameComparator : Comparator<Profession> {
    override fun compare(a: Profession, b: Profession) = compareValues(a.name, b.name)
}
