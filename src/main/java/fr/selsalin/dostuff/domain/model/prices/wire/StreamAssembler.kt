package fr.selsalin.dostuff.domain.model.prices.wire

import java.util.TreeMap

/**
 * Rebuilds one direction of a byte stream out of the segments it was cut into.
 *
 * Sequence numbers wrap at 2^32 and segments may overlap each other, so only
 * the sequence numbers say where a segment sits.
 */
class StreamAssembler(private val maximumPendingBytes: Int = 256 * 1024) {

    /** One reassembled chunk and whether bytes were lost before it. */
    class Delivery(val bytes: ByteArray, val gap: Boolean)

    /**
     * Null until the first segment. After that it is the next sequence number due, always in 0
     * until 2^32.
     */
    private var expected: Long? = null
    private val pending = TreeMap<Long, ByteArray>()
    private var pendingBytes = 0

    /** Accepts a segment and returns what it made readable, possibly nothing. */
    fun feed(sequence: Long, payload: ByteArray, isSyn: Boolean): Delivery {
        if (isSyn) {
            // Data starts one past the SYN's sequence number, and anything held before it is
            // dropped.
            reset(sequence + 1)
            return Delivery(ByteArray(0), false)
        }
        val next = expected
        if (next == null) {
            // With no SYN seen, the first segment sets where the stream starts.
            reset(sequence)
            return emit(sequence, payload, gap = false)
        }
        val ahead = after(sequence, next)
        return when {
            // Early: keep it until the gap fills or the memory limit is passed.
            ahead > 0 -> hold(sequence, payload, next)
            // Starts at or before the expected position: keep only what is new.
            else -> {
                // Sequence 100, expected 104, six bytes: skip is 4, so two new bytes are emitted.
                // Segments already fully delivered give an empty delivery.
                val skip = after(next, sequence)
                if (skip >= payload.size) Delivery(ByteArray(0), false)
                else emit(next, payload.copyOfRange(skip.toInt(), payload.size), gap = false)
            }
        }
    }

    private fun hold(sequence: Long, payload: ByteArray, next: Long): Delivery {
        // A repeated start position keeps the first copy, so pendingBytes counts each held
        // position only once.
        if (sequence !in pending) {
            pending[sequence] = payload
            pendingBytes += payload.size
        }
        if (pendingBytes <= maximumPendingBytes) return Delivery(ByteArray(0), false)

        // Past the limit the gap is what it is: carry on at the earliest thing held.
        val earliest = pending.keys.minBy { after(it, next) }
        val segment = pending.remove(earliest) ?: ByteArray(0)
        pendingBytes -= segment.size
        // The delivery is flagged as a gap. Bytes between the old expected position and earliest
        // are never delivered.
        expected = earliest
        return emit(earliest, segment, gap = true)
    }

    private fun emit(start: Long, payload: ByteArray, gap: Boolean): Delivery {
        val chunks = ArrayList<ByteArray>()
        chunks.add(payload)
        var current = wrap(start + payload.size)
        // Drains held segments that touch or overlap the delivered end. Overlapping prefixes are
        // trimmed, and segments with nothing new are dropped.
        while (pending.isNotEmpty()) {
            val candidate = pending.keys.minByOrNull { after(it, current) } ?: break
            val ahead = after(candidate, current)
            if (ahead > 0) break
            val segment = pending.remove(candidate) ?: break
            pendingBytes -= segment.size
            val skip = after(current, candidate)
            if (skip >= segment.size) continue
            val usable = if (skip == 0L) segment else segment.copyOfRange(skip.toInt(), segment.size)
            chunks.add(usable)
            current = wrap(current + usable.size)
        }
        expected = current
        return Delivery(join(chunks), gap)
    }

    private fun reset(sequence: Long) {
        expected = wrap(sequence)
        pending.clear()
        pendingBytes = 0
    }

    private fun join(chunks: List<ByteArray>): ByteArray {
        // A single chunk is returned as is, so the delivery can share the caller's payload array.
        if (chunks.size == 1) return chunks[0]
        val result = ByteArray(chunks.sumOf { it.size })
        var position = 0
        for (chunk in chunks) {
            chunk.copyInto(result, position)
            position += chunk.size
        }
        return result
    }

    companion object {
        private fun wrap(sequence: Long) = sequence and 0xffffffffL

        /** Signed distance modulo 2^32, so that sequence numbers keep their order across the wrap. */
        private fun after(sequence: Long, reference: Long): Long {
            // after(5, 0xFFFFFFFB) is 10. A difference of 2^31 or more counts as negative.
            val diff = wrap(sequence - reference)
            return if (diff >= 0x80000000L) diff - 0x100000000L else diff
        }
    }
}
