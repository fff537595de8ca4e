/*
 * Decodes a little-endian binary animation into per-frame lists of node updates. decode reads the
 * frame, node and label counts, steps over the label table, reads one offset per frame, then jumps
 * to each offset and reads nodeCount records through readRecord. Each optional record section
 * exists only when its flag bit is set, and align moves the cursor to 2- or 4-byte boundaries
 * between sections, so the read order must match the byte layout exactly.
 */
package fr.selsalin.dostuff.data.figure

import fr.selsalin.dostuff.domain.model.figure.FigureAnimation
import fr.selsalin.dostuff.domain.model.figure.FigureNodeUpdate

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Little-endian reader decoding a [FigureAnimation] from its bytes,
 * every frame extracted in one pass.
 */
internal object FigureAnimationDecoder {

    fun decode(bytes: ByteArray): FigureAnimation {
        val data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Counts are unsigned 16-bit values, so the 0xFFFF mask turns a raw short of -1 into 65535
        // rather than a negative count.
        val frameCount = data.short.toInt() and 0xFFFF
        val nodeCount = data.short.toInt() and 0xFFFF
        val labelCount = data.short.toInt() and 0xFFFF
        // Skips the remaining header bytes before the labels.
        data.position(8)
        // Each label is a 2-byte field, a 1-byte length and that many text bytes, padded to an
        // even position; a label starting at 8 with length 5 ends at 16.
        repeat(labelCount) {
            data.short
            val length = data.get().toInt() and 0xFF
            data.position(data.position() + length) // label text, not materialised
            align(data, 2)
        }
        align(data, 4)
        val frameOffsets = IntArray(frameCount) { data.int }
        val frames = frameOffsets.map { offset ->
            data.position(offset)
            List(nodeCount) { readRecord(data) }
        }
        return FigureAnimation(frameCount, nodeCount, frames)
    }

    /** Reads one node record of a frame. */
    private fun readRecord(data: ByteBuffer): FigureNodeUpdate {
        val nodeIndex = data.short.toInt()
        val flags = data.get().toInt() and 0xFF
        if (flags and 0x02 != 0) data.get() // one extra byte, skipped
        align(data, 4)
        var spriteIndex: Int? = null
        var customisationIndex: Int? = null
        var childrenRecursiveCount: Int? = null
        // Either bit 0x01 or bit 0x20 brings the three sprite, customisation and child-count
        // shorts.
        if (flags and 0x21 != 0) {
            spriteIndex = data.short.toInt()
            customisationIndex = data.short.toInt()
            childrenRecursiveCount = data.short.toInt()
            align(data, 4)
        }
        val multiplicative = if (flags and 0x04 != 0) readRgba(data) else null
        val additive = if (flags and 0x08 != 0) readRgba(data) else null
        val matrix = if (flags and 0x10 != 0) FloatArray(6) { data.float } else null
        var maskFlags: Int? = null
        if (flags and 0x40 != 0) {
            maskFlags = data.get().toInt() and 0xFF
            data.position(data.position() + 3) // three skipped bytes
        }
        var blendMode: Int? = null
        var colorMatrix: FloatArray? = null
        if (flags and 0x80 != 0) {
            val filterFlags = data.get().toInt() and 0xFF
            blendMode = data.get().toInt() and 0xFF
            data.position(data.position() + 2) // two skipped bytes
            if (filterFlags and 0x40 != 0) colorMatrix = FloatArray(20) { data.float }
            val filterCount = data.get().toInt() and 0xFF
            repeat(filterCount) {
                val kind = data.get().toInt() and 0xFF
                align(data, 4)
                if (kind and 0x01 != 0) data.position(data.position() + 4 + 28)
                if (kind and 0x02 != 0) data.position(data.position() + 12)
                if (kind and 0x04 != 0) data.position(data.position() + 4 + 20)
            }
            align(data, 4)
        }
        return FigureNodeUpdate(
            nodeIndex,
            spriteIndex,
            customisationIndex,
            childrenRecursiveCount,
            multiplicative,
            additive,
            matrix,
            maskFlags,
            blendMode,
            colorMatrix,
        )
    }

    private fun readRgba(data: ByteBuffer): FloatArray =
        FloatArray(4) { data.get() / 127f }

    private fun align(data: ByteBuffer, boundary: Int) {
        // Pads forward to the next multiple of boundary; position 13 with boundary 4 has remainder
        // 1 and moves to 16, while 12 stays put.
        val remainder = data.position() % boundary
        if (remainder != 0) data.position(data.position() + boundary - remainder)
    }
}
