/*
 * Holds one TCP segment as a value whose equality and hash compare the payload by content, so two
 * segments carrying the same bytes at the same sequence count as equal.
 */
package fr.selsalin.dostuff.domain.model.prices.wire

/** One TCP segment, out of whatever encapsulation carried it. */
class TcpSegment(
    val source: Endpoint,
    val destination: Endpoint,
    val sequence: Long,
    val payload: ByteArray,
    val isSyn: Boolean = false,
) {
    /**
     * Each read builds a fresh key, and a reply segment yields the opposite direction's key
     * because source and destination swap.
     */
    val direction get() = StreamKey(source, destination)

    override fun equals(other: Any?) =
        other is TcpSegment && source == other.source && destination == other.destination &&
            sequence == other.sequence && isSyn == other.isSyn && payload.contentEquals(other.payload)

    override fun hashCode(): Int {
        var result = source.hashCode()
        result = 31 * result + destination.hashCode()
        result = 31 * result + sequence.hashCode()
        result = 31 * result + isSyn.hashCode()
        result = 31 * result + payload.contentHashCode()
        return result
    }

    override fun toString() =
        "TcpSegment(source=$source, destination=$destination, sequence=$sequence, " +
            "payload=${payload.contentToString()}, isSyn=$isSyn)"
}
