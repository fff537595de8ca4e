package fr.selsalin.dostuff.designsystem.organism

/** One forgemagic entry: characteristic label + current value. */
data class ForgemagicEntry(
    val characteristicId: Int,
    val label: String,
    val value: Int = 0,
)
