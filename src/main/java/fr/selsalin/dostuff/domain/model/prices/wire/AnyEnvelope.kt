package fr.selsalin.dostuff.domain.model.prices.wire

/**
 * Unwraps the `Any` envelope a game-server payload travels in. The envelope is
 * `{1: type_url, 2: serialized_message}`, with `type_url` a UTF-8 string
 * `type.ankama.com/<message name>`, so an envelope is recognizable byte-for-byte,
 * without needing the contract schemas.
 *
 * [unwrap] finds it by scanning the frame's nested structure rather than assuming it sits at a
 * fixed depth.
 */
object AnyEnvelope {

    /** How many wrapper messages deep to look for the envelope. */
    private const val SEARCH_DEPTH = 4

    /** The byte prefix every `type_url` starts with, ASCII `type.ankama.com/`. */
    private val prefixBytes: ByteArray = "type.ankama.com/".encodeToByteArray()

    /**
     * Finds the `Any` envelope somewhere in [frame] and returns it, `null` when [frame]'s
     * structure cannot be walked consistently or no wrapper within [SEARCH_DEPTH] levels carries
     * one.
     */
    fun unwrap(frame: ByteArray): AnyMessage? = search(frame, SEARCH_DEPTH)

    private fun search(bytes: ByteArray, depth: Int): AnyMessage? {
        val fields = Protobuf.fields(bytes) ?: return null
        var typeUrl: String? = null
        var serialized: ByteArray? = null
        for (field in fields) {
            if (!field.isBytes) continue
            // Field 1 counts only when it carries the prefix, so a bytes field 1 holding anything
            // else never becomes a type name.
            if (field.number == 1 && startsWith(field.bytes, prefixBytes)) {
                typeUrl = field.bytes.decodeToString().removePrefix("type.ankama.com/")
            } else if (field.number == 2 && typeUrl != null) {
                // Field 2 is taken only after a matching field 1 has been seen. A field 2 placed
                // before it is ignored, and a later field 2 replaces an earlier one.
                serialized = field.bytes
            }
        }
        // An envelope without field 2 still matches, with an empty payload.
        typeUrl?.let { return AnyMessage(it, serialized ?: ByteArray(0)) }
        if (depth == 0) return null
        // Children are searched only after this level fails, in field order and depth first, and
        // the first match wins.
        for (field in fields) {
            if (!field.isBytes || field.bytes.isEmpty()) continue
            search(field.bytes, depth - 1)?.let { return it }
        }
        return null
    }

    private fun startsWith(bytes: ByteArray, prefix: ByteArray): Boolean {
        if (bytes.size < prefix.size) return false
        for (i in prefix.indices) if (bytes[i] != prefix[i]) return false
        return true
    }
}
