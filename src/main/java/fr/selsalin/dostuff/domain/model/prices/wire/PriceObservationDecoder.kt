package fr.selsalin.dostuff.domain.model.prices.wire

/**
 * Glues the stateful stages — [StreamAssembler] (TCP bytes → gap-safe chunks),
 * [FrameBuffer] (chunks → `(MSG_ID, payload)` messages), [PriceRecognizer] and
 * [CharacterRecognizer] (message → observation) — behind one call: [feed] one
 * captured [TcpSegment], collect the observations it unlocked.
 *
 * The two directions are distinct TCP streams, so each gets its own assembler +
 * buffer (interleaving one stream's frames into another's buffer would
 * desynchronize framing). Stateful across calls by design — live capture delivers
 * a session as a sequence of per-packet segments.
 *
 * **Port-scoped to [gamePort].** Segments whose source port is not the game's
 * are ignored, so other connections seen in the same capture are never merged
 * into the game streams.
 *
 * Once at least eight streams are tracked, streams idle for longer than
 * [idleMillis] are evicted so a long capture bounds memory.
 */
class PriceObservationDecoder(
    private val gamePort: Int = 5555,
    private val idleMillis: Long = 600_000,
) {

    private val streams = HashMap<StreamKey, Stream>()

    /**
     * Feed one segment, returning what it recognized — prices **and** the current
     * character's stats. Segments from other ports, and segments that deliver no
     * bytes and no gap, yield [DecodedFrames.EMPTY].
     */
    fun feed(segment: TcpSegment, nowEpochMilli: Long): DecodedFrames {
        if (segment.source.port != gamePort) return DecodedFrames.EMPTY
        // Eviction runs before the lookup, so a stream evicted here is recreated by getOrPut with
        // fresh reassembly state.
        evict(nowEpochMilli)

        val stream = streams.getOrPut(segment.direction) { Stream() }
        // The stream is stamped before feeding, so a segment that yields nothing still counts as
        // activity.
        stream.lastSeenEpochMilli = nowEpochMilli

        val result = stream.assembler.feed(
            sequence = segment.sequence,
            payload = segment.payload,
            isSyn = segment.isSyn,
        )
        // A gap with no bytes still reaches the frame buffer, so it is told about the gap.
        if (result.bytes.isEmpty() && !result.gap) return DecodedFrames.EMPTY

        val messages = stream.frames.feed(result.bytes, result.gap)
        val prices = messages.mapNotNull { PriceRecognizer.recognize(it, nowEpochMilli) }
        // The character block is recognized from the very same buffered frames as
        // the prices — same framing, same gap guard, nothing repeated.
        val stats = messages.mapNotNull { CharacterRecognizer.recognize(it) }
        return DecodedFrames(prices, stats)
    }

    private fun evict(nowEpochMilli: Long) {
        // With seven or fewer streams, none is evicted, however long it has been idle.
        if (streams.size < 8) return // cheap early-out; sweep only a real backlog
        // The comparison is strictly greater: with the default, a stream last seen at 0 is kept at
        // 600_000 and evicted at 600_001.
        streams.values.removeIf { nowEpochMilli - it.lastSeenEpochMilli > idleMillis }
    }

    companion object

    /** One TCP direction's reassembly state, plus when it last saw traffic. */
    private class Stream {
        val assembler = StreamAssembler()
        val frames = FrameBuffer()
        var lastSeenEpochMilli: Long = 0
    }
}
