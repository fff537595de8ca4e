package fr.selsalin.dostuff.domain.model.prices.wire

/** One direction of a connection: the same client/server pair has two of these. */
data class StreamKey(private val source: Endpoint, private val destination: Endpoint)
