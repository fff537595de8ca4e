package fr.selsalin.dostuff.data.prices.capture

import fr.selsalin.dostuff.domain.model.prices.wire.Endpoint
import fr.selsalin.dostuff.domain.model.prices.wire.TcpSegment
import java.net.InetAddress

private const val PROTO_TCP = 6
private const val PROTO_UDP = 17
private const val NULL_LOOPBACK_HEADER = 4
private const val VLAN_TAG_LIMIT = 2
private const val ETHERTYPE_IPV4 = 0x0800
private const val ETHERTYPE_IPV6 = 0x86DD
private const val ETHERTYPE_VLAN = 0x8100
private const val ETHERTYPE_QINQ = 0x88A8
private const val LINUX_COOKED_HEADER_LENGTH = 16
private const val IPV4_MIN_HEADER_LENGTH = 20
private const val IPV6_HEADER_LENGTH = 40
private const val TCP_MIN_HEADER_LENGTH = 20
private const val UDP_HEADER_LENGTH = 8
private const val FLAG_SYN = 0x02

/**
 * Extracts TCP segments and UDP datagrams from captured link-layer packets.
 */
object LinkLayerParser {

    // IPv6 extension headers skipped on the way to the transport header
    private val skippableExtensions = setOf(0, 43, 60)

    /** Parses [packet] into a TCP segment, or null if it isn't a well-formed TCP packet. */
    fun parse(packet: ByteArray, linkLayer: LinkLayer): TcpSegment? =
        datagramOf(packet, linkLayer)
            ?.takeIf { it.protocol == PROTO_TCP }
            ?.let { tcp(packet, it) }

    /** Parses [packet] into a UDP datagram, or null if it isn't a well-formed UDP packet. */
    fun parseUdp(packet: ByteArray, linkLayer: LinkLayer): UdpDatagram? =
        datagramOf(packet, linkLayer)
            ?.takeIf { it.protocol == PROTO_UDP }
            ?.let { udp(packet, it) }

    /** Strips the link-layer header from [packet] and reads the IP header behind it. */
    private fun datagramOf(packet: ByteArray, linkLayer: LinkLayer): Datagram? {
        val network = when (linkLayer) {
            LinkLayer.ETHERNET -> afterEthernet(packet)
            LinkLayer.LINUX_COOKED -> afterLinuxCooked(packet)
            // The loopback header is a fixed 4 bytes, and none of its fields are checked.
            LinkLayer.NULL_LOOPBACK -> NULL_LOOPBACK_HEADER
            LinkLayer.RAW_IP -> 0
        } ?: return null

        return when (versionAt(packet, network)) {
            4 -> ipv4(packet, network)
            6 -> ipv6(packet, network)
            else -> null // not IPv4 or IPv6
        }
    }

    /** The offset of the IP header behind an Ethernet header, or null for a non-IP frame. */
    private fun afterEthernet(packet: ByteArray): Int? {
        var offset = 12 // the EtherType follows the two MAC addresses
        var tags = 0
        while (packet.size >= offset + 2) {
            when (readU16(packet, offset)) {
                ETHERTYPE_VLAN, ETHERTYPE_QINQ -> {
                    // Each VLAN or QinQ tag adds 4 bytes; a third tag rejects the frame.
                    if (++tags > VLAN_TAG_LIMIT) return null
                    offset += 4
                }
                ETHERTYPE_IPV4, ETHERTYPE_IPV6 -> return offset + 2
                else -> return null // not an IP frame
            }
        }
        return null
    }

    private fun afterLinuxCooked(packet: ByteArray): Int? {
        if (packet.size < LINUX_COOKED_HEADER_LENGTH) return null
        // The protocol type is the last two bytes of the 16-byte cooked header.
        return when (readU16(packet, 14)) {
            ETHERTYPE_IPV4, ETHERTYPE_IPV6 -> LINUX_COOKED_HEADER_LENGTH
            else -> null
        }
    }

    /** The IP version nibble at [offset], or null once past the end of the data. */
    private fun versionAt(packet: ByteArray, offset: Int): Int? =
        if (offset < packet.size) readU8(packet, offset) ushr 4 else null

    /** Parses the IPv4 header starting at [start]. */
    private fun ipv4(packet: ByteArray, start: Int): Datagram? {
        if (packet.size < start + IPV4_MIN_HEADER_LENGTH) return null
        // The header length nibble counts 32-bit words; 5 gives 20 bytes.
        val headerLength = (readU8(packet, start) and 0x0F) * 4
        if (headerLength < IPV4_MIN_HEADER_LENGTH) return null

        val totalLength = readU16(packet, start + 2)
        // The end comes from the IP total length, not the array size, so trailing link padding is
        // excluded.
        val end = start + totalLength
        if (totalLength < headerLength || end > packet.size) return null

        // Only the low 13 bits are the fragment offset; the flag bits above are masked off. A
        // first fragment still passes.
        val fragmentOffset = readU16(packet, start + 6) and 0x1FFF
        if (fragmentOffset != 0) return null // a non-first fragment continues another datagram

        return Datagram(
            source = address(packet, start + 12, 4),
            destination = address(packet, start + 16, 4),
            protocol = readU8(packet, start + 9),
            transportStart = start + headerLength,
            end = end,
        )
    }

    /** Parses the IPv6 header starting at [start]. */
    private fun ipv6(packet: ByteArray, start: Int): Datagram? {
        if (packet.size < start + IPV6_HEADER_LENGTH) return null
        val payloadLength = readU16(packet, start + 4)
        // The IPv6 payload length excludes the 40-byte fixed header.
        val end = start + IPV6_HEADER_LENGTH + payloadLength
        if (payloadLength == 0 || end > packet.size) return null

        var protocol = readU8(packet, start + 6)
        var transportStart = start + IPV6_HEADER_LENGTH
        // Extension lengths count 8-byte units beyond the first 8, so a length byte of 1 skips 16
        // bytes; each pass advances at least 8, so the loop ends.
        while (protocol in skippableExtensions) {
            if (transportStart + 2 > end) return null
            val next = readU8(packet, transportStart)
            transportStart += (readU8(packet, transportStart + 1) + 1) * 8
            if (transportStart > end) return null
            protocol = next
        }

        return Datagram(
            source = address(packet, start + 8, 16),
            destination = address(packet, start + 24, 16),
            protocol = protocol,
            transportStart = transportStart,
            end = end,
        )
    }

    /** Parses the TCP header starting at [Datagram.transportStart]. */
    private fun tcp(packet: ByteArray, datagram: Datagram): TcpSegment? {
        val start = datagram.transportStart
        if (datagram.end - start < TCP_MIN_HEADER_LENGTH) return null

        // The data offset is the high nibble of byte 12 in 32-bit words; 0x50 gives 20 bytes.
        val headerLength = (readU8(packet, start + 12) ushr 4) * 4
        if (headerLength < TCP_MIN_HEADER_LENGTH || start + headerLength > datagram.end) return null

        val flags = readU8(packet, start + 13)
        val payload = packet.copyOfRange(start + headerLength, datagram.end)

        // An empty SYN is kept so the connection start is still seen.
        val isSyn = flags and FLAG_SYN != 0
        if (payload.isEmpty() && !isSyn) return null // no payload and not a SYN: nothing to decode

        return TcpSegment(
            source = Endpoint(datagram.source, readU16(packet, start)),
            destination = Endpoint(datagram.destination, readU16(packet, start + 2)),
            sequence = readU32(packet, start + 4),
            payload = payload,
            isSyn = isSyn,
        )
    }

    /** Parses the UDP header starting at [Datagram.transportStart]. */
    private fun udp(packet: ByteArray, datagram: Datagram): UdpDatagram? {
        val start = datagram.transportStart
        // The UDP length field is not read; the payload runs to the IP datagram end.
        if (datagram.end - start < UDP_HEADER_LENGTH) return null
        return UdpDatagram(
            source = Endpoint(datagram.source, readU16(packet, start)),
            destination = Endpoint(datagram.destination, readU16(packet, start + 2)),
            payload = packet.copyOfRange(start + UDP_HEADER_LENGTH, datagram.end),
        )
    }

    private fun readU8(packet: ByteArray, offset: Int): Int = packet[offset].toInt() and 0xFF

    private fun readU16(packet: ByteArray, offset: Int): Int =
        (readU8(packet, offset) shl 8) or readU8(packet, offset + 1)

    /**
     * Returned as Long so sequence numbers above 2^31 stay positive.
     */
    private fun readU32(packet: ByteArray, offset: Int): Long =
        (readU16(packet, offset).toLong() shl 16) or readU16(packet, offset + 2).toLong()

    private fun address(packet: ByteArray, offset: Int, length: Int): String =
        InetAddress.getByAddress(packet.copyOfRange(offset, offset + length)).hostAddress

    /** A parsed IP header, with [transportStart] pointing at the transport header. */
    private class Datagram(
        val source: String,
        val destination: String,
        val protocol: Int,
        val transportStart: Int,
        val end: Int,
    )

}
