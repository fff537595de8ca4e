/*
 * Parses the wire format of a DNS response into host-to-IPv4-address resolutions. parse checks the
 * 12-byte header, skips past the question names while keeping them, then reads each answer record,
 * collecting A addresses per owner name and CNAME targets per alias. build then follows each
 * name's CNAME chain to the addresses at its end. A truncated or malformed answer record stops the
 * reading, and the records read before it are still resolved.
 */
package fr.selsalin.dostuff.data.prices.capture

import java.net.InetAddress

/**
 * Parses DNS answer sections to build a host <-> address map.
 */
object DnsAnswerParser {

    /**
     * hostName is lowercase and may be a question name, a CNAME alias or an A record owner;
     * addresses keep answer order and are never empty.
     */
    data class Resolution(
        val hostName: String,
        val addresses: List<String>,
    )

    /** Returns the DNS answers found in [payload], or an empty list if it isn't a usable response. */
    fun parse(payload: ByteArray): List<Resolution> {
        /**
         * The header is 12 bytes; the flags start at offset 2, and their top bit set marks a
         * response.
         */
        if (payload.size < 12) return emptyList()
        if (payload[2].toInt() and 0x80 == 0) return emptyList() // QR bit: not a response

        /**
         * The question and answer counts sit at offsets 4 and 6.
         */
        val questionCount = readU16(payload, 4)
        val answerCount = readU16(payload, 6)

        var pos = 12
        val questionNames = mutableListOf<String>()
        repeat(questionCount) {
            // A broken question name leaves pos unknown, so nothing is read; build with empty maps
            // returns an empty list.
            val name = readName(payload, pos) ?: return build(emptyMap(), emptyMap(), questionNames)
            questionNames += name.value
            pos = name.after + 4 // qtype + qclass
        }

        val cnames = mutableMapOf<String, String>()
        val addresses = linkedMapOf<String, MutableList<String>>()

        repeat(answerCount) {
            val owner = readName(payload, pos) ?: return build(cnames, addresses, questionNames)
            pos = owner.after
            // Each record has a 10-byte fixed part after its name: type, class, a 4-byte TTL, then
            // the 2-byte rdata length at offset 8.
            if (pos + 10 > payload.size) return build(cnames, addresses, questionNames)
            val type = readU16(payload, pos)
            val rdLength = readU16(payload, pos + 8)
            val rdata = pos + 10
            pos = rdata + rdLength
            if (pos > payload.size) return build(cnames, addresses, questionNames)

            when (type) {
                // Type 1 is an A record; only 4-byte rdata is taken, and other types such as IPv6
                // records are ignored.
                1 -> if (rdLength == 4) {
                    addresses.getOrPut(owner.value) { mutableListOf() }.add(address(payload, rdata))
                }
                // Type 5 is a CNAME; a second CNAME for the same owner replaces the first.
                5 -> readName(payload, rdata)?.let { cnames[owner.value] = it.value }
            }
        }

        return build(cnames, addresses, questionNames)
    }

    /**
     * Builds the answers by following CNAME chains.
     */
    private fun build(
        cnames: Map<String, String>,
        addresses: Map<String, List<String>>,
        questionNames: List<String>,
    ): List<Resolution> {
        val hosts = linkedSetOf<String>().apply {
            addAll(questionNames)
            addAll(cnames.keys)
            addAll(addresses.keys)
        }
        return hosts.mapNotNull { host ->
            var current = host
            var hops = 0
            // The 16-hop cap ends CNAME loops, such as a to b to a.
            while (cnames.containsKey(current) && hops < 16) {
                current = cnames.getValue(current)
                hops++
            }
            val resolved = addresses[current].orEmpty()
            if (resolved.isEmpty()) null else Resolution(host, resolved)
        }
    }

    // A domain name read from DNS wire format, with [after] the offset just past it in the message
    private class Name(val value: String, val after: Int)

    /** Reads a DNS [Name], or null if [data] is malformed. */
    private fun readName(data: ByteArray, start: Int): Name? {
        val labels = mutableListOf<String>()
        var pos = start
        var after = -1
        var jumps = 0
        while (pos in data.indices) {
            val length = data[pos].toInt() and 0xFF
            when {
                // A zero byte ends the name; after is set here only if no pointer was followed.
                length == 0 -> {
                    if (after == -1) after = pos + 1
                    return Name(labels.joinToString(".").lowercase(), after)
                }

                // Top two bits set mark a compression pointer: the low 14 bits plus the next byte
                // give the offset to continue at, and the name in place ends after these 2 bytes.
                length and 0xC0 == 0xC0 -> {
                    if (pos + 1 >= data.size) return null
                    if (after == -1) after = pos + 2
                    pos = ((length and 0x3F) shl 8) or (data[pos + 1].toInt() and 0xFF)
                    // More than 32 jumps means the pointers loop.
                    if (++jumps > 32) return null // malformed message
                }

                // The other label types, with a top-bit pattern of 01 or 10, are rejected.
                length and 0xC0 != 0 -> return null
                else -> {
                    val end = pos + 1 + length
                    if (end > data.size) return null
                    // ISO-8859-1 turns each byte into exactly one character.
                    labels += String(data, pos + 1, length, Charsets.ISO_8859_1)
                    pos = end
                }
            }
        }
        /**
         * Running off the end of the data without a terminator gives null.
         */
        return null
    }

    private fun address(data: ByteArray, offset: Int): String =
        InetAddress.getByAddress(data.copyOfRange(offset, offset + 4)).hostAddress

    /**
     * Big-endian, as in all DNS fields.
     */
    private fun readU16(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
}
