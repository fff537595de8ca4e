package fr.selsalin.dostuff.domain.model.build

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.Base64

/**
 * Builds the DofusBook import URL: a MessagePack payload, Base64-encoded and
 * URL-encoded into the `stuff` parameter.
 */
object DofusBookLink {
    /** The ten equipment groups, in the payload's group order. */
    val GROUPS: List<String> = listOf("ca", "ch", "ce", "bo", "am", "an", "do", "br", "ar", "fa")

    /** Groups that hold more than one item, with their capacity. */
    val GROUP_CAPACITY: Map<String, Int> = mapOf("an" to 2, "do" to 6)

    /** Characteristic ids in the order of the payload's statistic positions. */
    val STATISTICS: List<Int> = listOf(
        11, 12, 10, 15, 13, 14, 1, 23, 44, 48,
        19, 26, 82, 27, 83, 28, 18, 49, 79, 78,
        16, 25, 86, 40, 92, 88, 89, 90, 91, 50,
        69, 70, 84, 123, 122, 125, 120, 37, 58, 33,
        54, 34, 55, 35, 56, 36, 57, 87, 85, 121,
        124,
    )

    /** Flag bit per characteristic id. */
    val FLAG_BITS: Map<Int, Int> = mapOf(1 to 4, 23 to 2, 19 to 1)

    /** The position of [characteristicId] in [STATISTICS], or null when it has none. */
    fun positionOf(characteristicId: Int): Int? =
        STATISTICS.indexOf(characteristicId).takeIf { it >= 0 }

    /** The totals of a character at [level] with nothing equipped, by statistic position. */
    fun nakedTotals(level: Int): Map<Int, Int> = mapOf(
        0 to (level - 1) * 5 + 55,
        6 to if (level < 100) 6 else 7,
        7 to 3,
        9 to 100,
        11 to 1,
        23 to 1000,
    )

    fun url(payload: DofusBookPayload, language: String = "fr"): String {
        // Standard Base64 can emit `+`, `/` and `=`, which is why the result is URL-encoded next.
        val encoded = Base64.getEncoder().encodeToString(pack(payload))
        return "https://www.dofusbook.net/desktop/$language/equipement/dofus-stuffer/objets?stuff=" +
            URLEncoder.encode(encoded, Charsets.UTF_8)
    }

    /**
     * Encodes [payload] as a six-element MessagePack array: totals, points,
     * level, flags, the item count per group and the flattened item ids.
     */
    fun pack(payload: DofusBookPayload): ByteArray {
        val out = ByteArrayOutputStream()
        // This count must match the six values written below, in this order.
        out.array(6)
        out.array(payload.totals.size)
        payload.totals.forEach { out.int(it) }
        out.array(payload.points.size)
        payload.points.forEach { out.int(it) }
        out.int(payload.level)
        out.int(payload.flags)
        out.array(payload.groups.size)
        // The per-group counts come before the flattened ids, so a reader splits the ids by these
        // counts. Group order must therefore match the order of the ids.
        payload.groups.forEach { out.int(it.size) }
        val ids = payload.groups.flatten()
        out.array(ids.size)
        ids.forEach { out.int(it) }
        return out.toByteArray()
    }

    /** Writes a MessagePack array header (fixarray or array16). */
    private fun ByteArrayOutputStream.array(size: Int) {
        // A fixarray holds 0 to 15 elements. Larger sizes use array16, written big-endian, which
        // holds up to 65535.
        if (size <= 15) {
            write(0x90 or size)
        } else {
            write(0xdc)
            write(size ushr 8 and 0xff)
            write(size and 0xff)
        }
    }

    /** Writes [value] as the smallest fitting MessagePack integer. */
    private fun ByteArrayOutputStream.int(value: Int) {
        // Branch order matters: each range test relies on the earlier branches having taken the
        // smaller non-negative values. From the `value >= -32` branch on, only negatives remain.
        when {
            // A positive fixint is one byte, e.g. 100 becomes 0x64.
            value in 0..127 -> write(value)
            value in 0..255 -> {
                write(0xcc)
                write(value)
            }
            // For example, 300 becomes cd 01 2c.
            value in 0..65535 -> {
                write(0xcd)
                write(value ushr 8 and 0xff)
                write(value and 0xff)
            }
            value >= 0 -> {
                write(0xce)
                for (shift in intArrayOf(24, 16, 8, 0)) write(value ushr shift and 0xff)
            }
            // A negative fixint is one byte in 0xe0..0xff, e.g. -1 becomes 0xff.
            value >= -32 -> write(value and 0xff)
            // For example, -100 becomes d0 9c.
            value >= -128 -> {
                write(0xd0)
                write(value and 0xff)
            }
            value >= -32768 -> {
                write(0xd1)
                write(value ushr 8 and 0xff)
                write(value and 0xff)
            }
            else -> {
                write(0xd2)
                for (shift in intArrayOf(24, 16, 8, 0)) write(value ushr shift and 0xff)
            }
        }
    }
}
