package fr.selsalin.dostuff.domain.model.prices.wire

/**
 * Reassembles the length-prefixed `Any` envelopes of a byte stream, robust to:
 *
 * - an envelope arriving in pieces across reads (nothing is emitted until it is whole);
 * - several envelopes concatenated in one read;
 * - a discontinuity in the stream (`gap`), after which alignment restarts.
 *
 * Not thread-safe.
 */
class FrameBuffer(
    /** Bounds memory against a stream that never completes a frame. */
    private val maximumBufferedBytes: Int = 1_048_576,
) {
    private var buffer: ByteArray = ByteArray(0)

    /** Whether the current alignment has produced a complete frame. */
    private var locked = false

    /**
     * Ingests a chunk. When [gap] is set, whatever was buffered is contiguous with nothing now,
     * so it is dropped and alignment restarts.
     */
    fun feed(bytes: ByteArray, gap: Boolean): List<AnyMessage> {
        if (gap) {
            buffer = ByteArray(0)
            locked = false
        }
        // Copied so that later changes to the caller's array cannot alter the buffered bytes.
        buffer = if (buffer.isEmpty()) bytes.copyOf() else buffer + bytes

        val messages = ArrayList<AnyMessage>()
        var offset = 0
        while (offset < buffer.size) {
            val frame = frameAt(offset)
            if (frame != null) {
                messages.add(frame.message)
                offset = frame.end
                // Locking lets the frames that follow be read back to back, without searching for
                // the marker again.
                locked = true
                continue
            }
            if (locked) {
                // While locked, an incomplete frame is waited for; anything else loses the
                // alignment and the search moves on by one byte.
                if (!incomplete) {
                    locked = false
                    offset++
                    continue
                }
                break
            }
            val prefix = indexOfMarker(offset)
            if (prefix < 0) {
                // A marker can straddle the end of the current buffer, so its last
                // MARKER.size - 1 bytes cannot be dropped yet.
                offset = maxOf(offset, buffer.size - MARKER.size + 1)
                break
            }
            // An unlocked parser commits only to a start whose fields walk exactly to this
            // `type.ankama.com/` field, so marker bytes inside unrelated data do not align it.
            val candidate = candidateBefore(prefix, offset)
            // No plausible start precedes this marker, so step past its first byte and search
            // again.
            if (candidate < 0) {
                offset = prefix + 1
                continue
            }
            // When the candidate holds a whole frame, the next pass reads it through frameAt and
            // locks.
            offset = candidate
            // The frame at the candidate is not whole yet: keep it and wait for more bytes.
            if (incomplete) {
                break
            }
        }
        // Consumed bytes are dropped. What remains is a partial frame or a possible marker tail.
        buffer = if (offset == 0) buffer else buffer.copyOfRange(offset, buffer.size)
        if (buffer.size > maximumBufferedBytes) {
            // Keep only the newest bytes and restart alignment.
            buffer = buffer.copyOfRange(buffer.size - maximumBufferedBytes, buffer.size)
            locked = false
        }
        return messages
    }

    /**
     * The first start within 24 bytes before [prefix] (and not before [floor]) that structurally
     * walks to the marker and either holds a complete frame or is still incomplete; `-1` when
     * there is none.
     */
    private fun candidateBefore(prefix: Int, floor: Int): Int {
        // The earliest qualifying start wins. Bytes before [floor] were already consumed or
        // skipped.
        for (start in maxOf(floor, prefix - 24) until prefix) {
            if (leadsToMarker(start, prefix)) {
                if (frameAt(start) != null || incomplete) return start
            }
        }
        return -1
    }

    /**
     * Whether the frame whose length prefix sits at [start] walks field by field to [stop],
     * skipping length-delimited fields except one that runs to the frame's end, which is
     * descended into. [stop] must begin the contents of a field 1 that is exactly 19 bytes long,
     * and no nested length may extend beyond the frame.
     */
    private fun leadsToMarker(start: Int, stop: Int): Boolean {
        val outer = Protobuf.varint(buffer, start) ?: return false
        // A length of zero or above 8,388,608 rules out this start.
        if (outer.value <= 0 || outer.value > 8_388_608L) return false
        val outerEnd = outer.end + outer.value
        var offset = outer.end
        while (offset < stop) {
            val tag = Protobuf.varint(buffer, offset) ?: return false
            offset = tag.end
            // The wire type is in the low three bits. Group and unknown types reject the start.
            when ((tag.value and 7L).toInt()) {
                0 -> offset = Protobuf.varint(buffer, offset)?.end ?: return false
                1 -> offset += 8
                5 -> offset += 4
                2 -> {
                    val length = Protobuf.varint(buffer, offset) ?: return false
                    offset = length.end
                    val end = offset + length.value
                    if (end > outerEnd) return false
                    if (offset == stop) {
                        return (tag.value ushr 3) == 1L && length.value == 19L
                    }
                    // A field running exactly to the frame end is entered rather than skipped,
                    // which is how the walk reaches an envelope nested in wrappers.
                    if (end != outerEnd) offset = end.toInt()
                }
                else -> return false
            }
        }
        // Passing [stop] means the marker lies inside a fixed-width value or a skipped field.
        return false
    }

    /**
     * The complete frame starting at [offset], `null` when it is not that yet. Sets [incomplete]
     * so alignment search can wait rather than drop bytes it may need.
     */
    private fun frameAt(offset: Int): CompleteFrame? {
        incomplete = false
        val outerLength = Protobuf.varint(buffer, offset)
        if (outerLength == null) {
            // Fewer than five bytes left may still complete the length prefix.
            incomplete = buffer.size - offset < 5
            return null
        }
        if (outerLength.value <= 0 || outerLength.value > 8_388_608L) return null
        val frameEnd = outerLength.end + outerLength.value.toInt()
        if (frameEnd > buffer.size) {
            // Once locked, any declared length is waited for. Unlocked, only lengths up to 262,144
            // are, so a false start claiming a huge length cannot stall the search.
            incomplete = locked || outerLength.value <= 262_144
            return null
        }
        // A body with no envelope is not a frame. [incomplete] stays false, so a locked search
        // drops its alignment.
        val message = AnyEnvelope.unwrap(buffer.copyOfRange(outerLength.end, frameEnd))
            ?: return null
        return CompleteFrame(message, frameEnd)
    }

    /**
     * Written by every frameAt call and valid only for the most recent one.
     */
    private var incomplete = false

    private fun indexOfMarker(from: Int): Int {
        val last = buffer.size - MARKER.size
        // When the buffer is shorter than the marker the range is empty, so -1 is returned.
        for (i in from..last) {
            var match = true
            for (j in MARKER.indices) {
                if (buffer[i + j] != MARKER[j]) {
                    match = false
                    break
                }
            }
            if (match) return i
        }
        return -1
    }

    private class CompleteFrame(val message: AnyMessage, val end: Int)

    companion object {
        private val MARKER: ByteArray = "type.ankama.com/".encodeToByteArray()
    }
}
