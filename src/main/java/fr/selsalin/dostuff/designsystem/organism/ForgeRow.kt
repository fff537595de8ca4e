package fr.selsalin.dostuff.designsystem.organism

/**
 * One row of the forgemagic table: the chosen value for one characteristic, with the
 * item's `natural` value and the `maximum` it can be forged to. `isExotic` marks
 * exotic stats.
 */
data class ForgeRow(
    val characteristicId: Int,
    val label: String,
    val value: Int,
    val natural: Int,
    val maximum: Int,
    val isExotic: Boolean = false,
)
