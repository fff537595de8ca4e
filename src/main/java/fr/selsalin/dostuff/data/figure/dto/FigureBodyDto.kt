/*
 * Serializable body data whose breed and gender select mask rules.
 */
package fr.selsalin.dostuff.data.figure.dto

import kotlinx.serialization.Serializable

@Serializable
data class FigureBodyDto(val breed: Int, val gender: Int)
