package fr.selsalin.dostuff.data.prices.dto

import kotlinx.serialization.Serializable

/** A game server, identified by id, with an optional name. */
@Serializable
data class GameServerDto(val id: Int, val name: String = "")
