package fr.selsalin.dostuff.domain.model.prices.wire

/** A minimal reader for the protobuf wire format. */
object Protobuf {

    /** One encoded field: its number, its wire type and its content. */
    class Field(val number: Int, private val wireType: Int, val value: Long, val bytes: ByteArray) {
        /**
         * Wire type 0 holds its number in value and 2 holds its content in bytes. Types 1 and 5
         * also use value, and bytes stays empty for them.
         */
        val isVarint get() = wireType == 0
        val isBytes get() = wireType == 2
    }

    /** Reads one varint; `null` when the bytes run out or it is longer than ten bytes. */
    fun varint(data: ByteArray, offset: Int): Varint? {
        var result = 0L
        var shift = 0
        var cursor = offset
        // Ten bytes of seven bits cover 64 bits, so a longer run gives null instead of reading on.
        while (cursor < data.size && cursor - offset < 10) {
            val byte = data[cursor].toInt() and 0xff
            // The low seven bits are payload, least significant group first: 0xAC 0x02 gives 0x2C
            // + (2 shl 7) = 300.
            result = result or (((byte and 0x7f)).toLong() shl shift)
            cursor++
            if (byte < 0x80) return Varint(result, cursor)
            shift += 7
        }
        return null
    }

    /** Splits a message into its top-level fields, or `null` if it cannot be read as one. */
    fun fields(data: ByteArray): List<Field>? {
        val result = mutableListOf<Field>()
        var offset = 0
        while (offset < data.size) {
            val key = varint(data, offset) ?: return null
            // The key holds the field number above three wire-type bits: key 0x1A is field 3, type
            // 2.
            val number = key.value ushr 3
            val wireType = (key.value and 0x7).toInt()
            // Field number zero, or one above 2^29 - 1, means the data is not read as a message.
            if (number == 0L || number > 0x1fffffff) return null
            offset = key.end
            when (wireType) {
                0 -> {
                    val value = varint(data, offset) ?: return null
                    result.add(Field(number.toInt(), wireType, value.value, ByteArray(0)))
                    offset = value.end
                }
                1 -> {
                    // A truncated fixed field rejects the whole message, not just this field.
                    if (offset + 8 > data.size) return null
                    result.add(Field(number.toInt(), wireType, littleEndian(data, offset, 8), ByteArray(0)))
                    offset += 8
                }
                2 -> {
                    val length = varint(data, offset) ?: return null
                    val start = length.end
                    // Comparing against the remaining size avoids computing start + length, which
                    // could overflow. A ten-byte varint can come back negative.
                    if (length.value < 0 || length.value > data.size - start) return null
                    val end = start + length.value.toInt()
                    // The content is copied, so the field does not share the input array.
                    result.add(Field(number.toInt(), wireType, 0, data.copyOfRange(start, end)))
                    offset = end
                }
                5 -> {
                    if (offset + 4 > data.size) return null
                    result.add(Field(number.toInt(), wireType, littleEndian(data, offset, 4), ByteArray(0)))
                    offset += 4
                }
                else -> return null
            }
        }
        return result
    }

    /** Reads a packed run of varints; `null` when the content is not one. */
    fun packedVarints(data: ByteArray): List<Long>? {
        val values = mutableListOf<Long>()
        var offset = 0
        while (offset < data.size) {
            // Any truncated varint rejects the whole run. Empty data gives an empty list.
            val value = varint(data, offset) ?: return null
            values.add(value.value)
            offset = value.end
        }
        return values
    }

    private fun littleEndian(data: ByteArray, offset: Int, size: Int): Long {
        var result = 0L
        for (index in size - 1 downTo 0) {
            // The last byte is read first, so the first byte is least significant: 01 00 00 00
            // gives 1.
            result = (result shl 8) or (data[offset + index].toLong() and 0xff)
        }
        return result
    }
}
