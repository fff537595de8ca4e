/*
 * Immutable item record; data-class equality compares id, name, icon, level and weight.
 */
package fr.selsalin.dostuff.domain.model.jobxp

data class XpItem(
    val id: Int,
    val name: String,
    val iconId: Int,
    val level: Int,
    val weight: Int,
)
