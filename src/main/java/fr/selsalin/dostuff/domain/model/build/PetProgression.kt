/*
 * Holds per-effect level progressions for one pet; queries clamp the level into
 * minimumLevel..maximumLevel and yield null for effects without a progression.
 */
package fr.selsalin.dostuff.domain.model.build

data class PetProgression(
    val minimumLevel: Int,
    val maximumLevel: Int,
    val byEffect: Map<Int, LevelProgression>,
) {

    val levels: IntRange get() = minimumLevel..maximumLevel

    fun valueAt(effectId: Int, level: Int): Int? =
        byEffect[effectId]?.valueAt(level.coerceIn(levels))
}
