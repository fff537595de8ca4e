@file:JvmName("ItemEffectKt")

package fr.selsalin.dostuff.domain.model

/** Identifiants des effets de vol de points. */
internal val POINT_THEFT_EFFECTS = setOf(77, 84, 320, 440, 441)
