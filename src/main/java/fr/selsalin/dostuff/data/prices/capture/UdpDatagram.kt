/*
 * Holds a UDP datagram's endpoints and payload. Equality, hashing and text compare the payload by
 * content, which a data class would not do for an array.
 */
package fr.selsalin.dostuff.data.prices.capture

import fr.selsalin.dostuff.domain.model.prices.wire.Endpoint

/**
 * A parsed UDP datagram: its endpoints, and the datagram payload.
 */
class UdpDatagram(
    val source: Endpoint,
    private val destination: Endpoint,
    val payload: ByteArray,
) {
    override fun equals(other: Any?): Boolean =
        other is UdpDatagram &&
            source == other.source &&
            destination == other.destination &&
            payload.contentEquals(other.payload)

    /**
     * It combines the same three fields as equals, the payload by content.
     */
    override fun hashCode(): Int =
        31 * (31 * source.hashCode() + destination.hashCode()) + payload.contentHashCode()

    override fun toString(): String =
        "UdpDatagram(source=$source, destination=$destination, payload=${payload.contentToString()})"
}
