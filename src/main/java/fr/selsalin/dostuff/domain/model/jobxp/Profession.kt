/*
 * Holds a profession's id, name, icon and whether it crafts or gathers.
 */
package fr.selsalin.dostuff.domain.model.jobxp

data class Profession(
    val id: Int,
    val name: String,
    val iconId: Int,
    val crafts: Boolean,
    val gathers: Boolean,
)
