package fr.selsalin.dostuff.data.builds.dto

import kotlinx.serialization.Serializable

/**
 * Forges d'un item, sous forme de deux tables d'entiers : [rolls] et [exotics].
 */
@Serializable
data class ItemForgeDto(
    val rolls: Map<Int, Int> = emptyMap(),
    val exotics: Map<Int, Int> = emptyMap(),
)
