package fr.selsalin.dostuff.data.prices.capture.helper

/**
 * A readable stream of captured payloads.
 */
interface PacketReader : AutoCloseable {
    /** Human-readable source name. */
    val name: String

    /** Returns the next payload. */
    fun read(): ByteArray?
}
