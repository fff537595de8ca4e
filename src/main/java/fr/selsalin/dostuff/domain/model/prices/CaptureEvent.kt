package fr.selsalin.dostuff.domain.model.prices

import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.character.CharacterObservation
import fr.selsalin.dostuff.domain.model.prices.wire.TcpSegment

/**
 * One event out of a capture session: raw [Segment]s, decoded observations ([Observed],
 * [Character]), the resolved server address ([Resolved]) or a failure ([Failed]).
 */
sealed interface CaptureEvent {
    /** A captured TCP segment of the game stream. */
    data class Segment(
        val segment: TcpSegment,
        val capturedAtEpochMilli: Long,
    ) : CaptureEvent

    /** A price observation decoded from the game messages. */
    data class Observed(
        val observation: PriceObservation,
        val capturedAtEpochMilli: Long,
        /** The server the game session was connected to, or null when not known. */
        val server: GameServer? = null,
    ) : CaptureEvent

    /** The local character's identity, observed in this session's traffic. */
    data class Character(
        val observation: CharacterObservation,
        private val capturedAtEpochMilli: Long,
    ) : CaptureEvent

    /** The game server's external address was resolved. */
    data class Resolved(
        val hostName: String,
        val addresses: List<String>,
        private val capturedAtEpochMilli: Long,
    ) : CaptureEvent

    /** The capture failed. */
    data class Failed(val error: DomainError) : CaptureEvent
}
