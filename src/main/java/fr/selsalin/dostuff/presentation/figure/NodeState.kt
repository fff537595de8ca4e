package fr.selsalin.dostuff.presentation.figure

import fr.selsalin.dostuff.domain.model.figure.FigureNodeUpdate

/**
 * A node's state folded from successive [FigureNodeUpdate]s.
 */
internal class NodeState {
    /** Current transform; starts as the identity. */
    var matrix: FloatArray = identityTransform
        private set

    /** Sprite index from the last update that set one; `-1` until then. */
    var spriteIndex: Int = -1
        private set

    /** Customisation index from the last update that set one; `-1` until then. */
    var customisationIndex: Int = -1
        private set

    /** Recursive child count from the last update that set one; `-1` until then. */
    var childrenRecursiveCount: Int = -1
        private set

    /**
     * Multiplicative starts at all ones and additive at all zeros, so an untouched node renders
     * unchanged.
     */
    var multiplicative: FloatArray =
        floatArrayOf(
            1f,
            1f,
            1f,
            1f,
        )
        private set

    var additive: FloatArray =
        floatArrayOf(
            0f,
            0f,
            0f,
            0f,
        )
        private set

    /**
     * 0 marks a plain, unmasked node.
     */
    var maskFlags: Int = 0
        private set

    /**
     * Unlike the other fields, this one is publicly writable and exposed as a plain JVM field.
     */
    @JvmField
    var blendMode: Int = 0

    /**
     * Null means no matrix. Apply never sets it back to null, because an absent field keeps the
     * last value.
     */
    var colorMatrix: FloatArray? = null
        private set

    /**
     * Fold [update] into the accumulated state. Present fields overwrite (a missing field keeps the
     * last value); the colour matrix is replaced whole.
     */
    fun apply(update: FigureNodeUpdate) {
        update.spriteIndex?.let { spriteIndex = it }
        update.customisationIndex?.let { customisationIndex = it }
        update.childrenRecursiveCount?.let { childrenRecursiveCount = it }
        // The update's array is stored itself. No copy is made here, so later writes to it show
        // through.
        update.multiplicativeColor?.let { multiplicative = it }
        update.additiveColor?.let { additive = it }
        update.matrix?.let { matrix = it }
        update.maskFlags?.let { maskFlags = it }
        update.blendMode?.let { blendMode = it }
        update.colorMatrix?.let { colorMatrix = it }
    }
}
