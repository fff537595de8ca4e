package fr.selsalin.dostuff.domain.model.prices.wire

import fr.selsalin.dostuff.domain.model.prices.GameServer

/**
 * Works out which game server a capture belongs to.
 *
 * Two signals are kept: DNS answers that name a server map their addresses to
 * it, and the server selection the client sends is remembered as the fallback
 * for every other address.
 */
class ServerDetector {

    /**
     * Only DNS answers fill this. An address keeps the server from its latest answer.
     */
    private val serversByAddress = HashMap<String, GameServer>()
    private var selected: GameServer? = null

    /** A DNS answer whose hostname names a server maps all its addresses to that server. */
    fun resolved(hostName: String, addresses: Collection<String>): GameServer? {
        val server = serverOfHost(hostName) ?: return null
        addresses.forEach { serversByAddress[it] = server }
        return server
    }

    /** The server the client selected, if the segment carries that selection. */
    fun selection(segment: TcpSegment): GameServer? {
        val payload = segment.payload
        // Payloads over 32 bytes are never taken as a selection.
        if (payload.size > 32) return null
        // The bound leaves at least one byte after any match, where the id varint starts.
        for (index in 0 until payload.size - SELECTION_PATTERN.size) {
            if (!matchesAt(payload, index)) continue
            // A truncated id returns null instead of trying later positions.
            val id = Protobuf.varint(payload, index + SELECTION_PATTERN.size) ?: return null
            // The first match decides. An id GameServer does not know returns null and keeps the
            // previous selection.
            return GameServer.byId(id.value.toInt())?.also { selected = it }
        }
        return null
    }

    /** The server a connection is attributed to: its own DNS answer, else the last selection. */
    fun serverOf(address: String): GameServer? = serversByAddress[address] ?: selected

    private fun matchesAt(payload: ByteArray, index: Int): Boolean {
        for (offset in SELECTION_PATTERN.indices) {
            if (payload[index + offset] != SELECTION_PATTERN[offset]) return false
        }
        return true
    }

    companion object {
        /** The server a game-server hostname names, matched on the letters and digits of its label. */
        fun serverOfHost(hostName: String): GameServer? {
            // Case is ignored, and the trailing dot of a fully qualified name is dropped.
            val name = hostName.lowercase().trimEnd('.')
            if (!name.startsWith("dofus2-ga-") || !name.endsWith(".ankama-games.com")) return null
            val slug = name.removePrefix("dofus2-ga-").removeSuffix(".ankama-games.com")
            return GameServer.entries.firstOrNull { slugOf(it) == slug }
        }

        /**
         * Spaces and punctuation in a label are ignored, so only lowercased letters and digits
         * must match the hostname.
         */
        private fun slugOf(server: GameServer) =
            server.label.lowercase().filter { it.isLetterOrDigit() }

        private val SELECTION_PATTERN = byteArrayOf(0x22, 0x03, 0x08)
    }
}
