/*
 * Display data for one craft job row, where levelText may be null.
 */
package fr.selsalin.dostuff.designsystem.organism

data class CraftJobEntry(
    private val id: Int,
    val name: String,
    val icon: ByteArray?,
    val levelText: String?,
    val meta: String,
    val isActive: Boolean,
)
