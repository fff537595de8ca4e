/*
 * Holds one figure bone's settings as a plain record that kotlinx.serialization can encode and
 * decode.
 */
package fr.selsalin.dostuff.data.figure.dto

import kotlinx.serialization.Serializable

/**
 * An animation name may map to null instead of a list of floats.
 */
@Serializable
data class FigureBoneDto(
    val name: String,
    val frameRate: Int,
    val defaultAnimation: String,
    val maxNodeCount: Int,
    val exposed: List<String>,
    val graphics: List<String>,
    val animations: Map<String, List<Float>?>
)
