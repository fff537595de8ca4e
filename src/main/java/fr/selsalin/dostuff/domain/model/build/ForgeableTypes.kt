package fr.selsalin.dostuff.domain.model.build

import androidx.compose.runtime.internal.StabilityInferred

/**
 * The item type ids that can be forged.
 */
@StabilityInferred(parameters = 1)
object ForgeableTypes {

    private val Ids = setOf(
        6, 19, 7, 8, 5, 22, 271,
        2, 4, 3,
        10, 11,
        16, 17,
        9, 1,
        82,
    )

    /**
     * Any id outside the set, negative ids included, is not forgeable.
     */
    operator fun contains(typeId: Int): Boolean = typeId in Ids
}
