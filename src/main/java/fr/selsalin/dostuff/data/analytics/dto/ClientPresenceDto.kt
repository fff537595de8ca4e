package fr.selsalin.dostuff.data.analytics.dto

import kotlinx.serialization.Serializable

/**
 * Body of the presence report: the client id and the app version.
 *
 * @property clientId Identifier of the client
 * @property version The app version
 */
@Serializable
internal data class ClientPresenceDto(
    val clientId: String,
    val version: String,
)
