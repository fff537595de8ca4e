package fr.selsalin.dostuff.designsystem.organism

/**
 * A null ceiling means the row never counts as wasted.
 */
data class SheetRow(
    val characteristicId: Int,
    val label: String,
    val value: Int,
    val delta: Int? = null,
    val ceiling: Int? = null,
    val note: String? = null,
) {
    /** True when a ceiling is set and the value goes past it. */
    val isWasted: Boolean get() = ceiling != null && value > ceiling
}
