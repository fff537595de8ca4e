/*
 * Builds game traffic by hand and checks that each stage of price capture reads it back. The small
 * encoders write protobuf varints, fields and packed lists, and then wrap a message in an
 * Any-style envelope behind a varint length prefix. The ethernet helper puts that payload in a TCP
 * segment inside IPv4 inside an Ethernet frame. The decoder tests push these packets through
 * LinkLayerParser into PriceObservationDecoder, with a fixed timestamp. The last two tests check
 * the helper's JSON-line protocol by round trip, and check that a reader of the captured price log
 * sees each entry once while the writer trims its file.
 */
package fr.selsalin.dostuff.data

import fr.selsalin.dostuff.TestDirectories
import fr.selsalin.dostuff.data.prices.capture.CapturedPriceLog
import fr.selsalin.dostuff.data.prices.capture.LinkLayer
import fr.selsalin.dostuff.data.prices.capture.LinkLayerParser
import fr.selsalin.dostuff.data.prices.capture.helper.HelperProtocol
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.ObservedOffer
import fr.selsalin.dostuff.domain.model.prices.PriceObservation
import fr.selsalin.dostuff.domain.model.prices.StatValue
import fr.selsalin.dostuff.domain.model.prices.wire.DecodedFrames
import fr.selsalin.dostuff.domain.model.prices.wire.PriceObservationDecoder
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Game traffic built byte by byte: protobuf in an `Any` envelope, in TCP, in IPv4, in Ethernet. */
class PriceCaptureTest {
    @TempDir
    lateinit var home: Path


    /**
     * Writes a base-128 varint with the low 7 bits first, setting the high bit on every byte but
     * the last; for example 300 becomes 0xAC 0x02. The tests only ever pass non-negative values.
     */
    private fun varint(value: Long) = ByteArrayOutputStream().apply {
        var rest = value
        while (rest >= 0x80) { write(((rest and 0x7f) or 0x80).toInt()); rest = rest ushr 7 }
        write(rest.toInt())
    }.toByteArray()

    /**
     * A varint field: the tag is the field number shifted left by 3 with wire type 0, so field 1
     * gets the tag byte 0x08.
     */
    private fun number(field: Int, value: Long) = varint((field shl 3).toLong()) + varint(value)
    /**
     * A length-delimited field (wire type 2). Kotlin evaluates infix calls from left to right, so
     * the tag is (field shl 3) or 2, followed by the content's length and then the content.
     */
    private fun bytes(field: Int, content: ByteArray) = varint((field shl 3 or 2).toLong()) + varint(content.size.toLong()) + content
    /**
     * Packs each value as a varint, one after another, inside a single length-delimited field,
     * which is how repeated numbers are laid out here.
     */
    private fun packed(field: Int, vararg values: Long) = bytes(field, values.fold(ByteArray(0)) { all, it -> all + varint(it) })

    /** One length-prefixed frame holding [message] under a 19-byte type url. */
    private fun frame(message: ByteArray): ByteArray {
        // The envelope carries a type url in field 1 and the message bytes in field 2.
        val envelope = bytes(1, "type.ankama.com/iwm".encodeToByteArray()) + bytes(2, message)
        // The frame length counts only the envelope, not the varint in front of it.
        return varint(envelope.size.toLong()) + envelope
    }

    /**
     * The payload and the SYN flag are the only parts a test varies; the addresses and the
     * destination port 40000 are the same in every packet.
     */
    private fun ethernet(sourcePort: Int, sequence: Long, payload: ByteArray, syn: Boolean = false): ByteArray {
        // A 20-byte IPv4 header (0x45 is version 4 with five 32-bit words, protocol 6 is TCP,
        // checksum 0) is followed by a 20-byte TCP header. In that header 0x50 sets a data offset
        // of five words, and the flags are 0x12 (SYN and ACK) or 0x18 (PSH and ACK). The sequence
        // is cut to 32 bits by toInt.
        val ip = ByteBuffer.allocate(40 + payload.size)
            .put(0x45).put(0).putShort((40 + payload.size).toShort()).putInt(0).put(64).put(6).putShort(0)
            .put(byteArrayOf(10, 0, 0, 2)).put(byteArrayOf(10, 0, 0, 1))
            .putShort(sourcePort.toShort()).putShort(40000.toShort()).putInt(sequence.toInt()).putInt(0)
            .put(0x50).put(if (syn) 0x12 else 0x18).putShort(1024).putInt(0)
            .put(payload).array()
        // Twelve zero bytes fill both MAC addresses, and EtherType 0x0800 marks the payload as
        // IPv4.
        return ByteArray(12) + byteArrayOf(0x08, 0x00) + ip
    }

    /**
     * Every observation decoded through this helper carries the timestamp 42. The !! assumes the
     * packet carries a payload or a SYN, since parse returns null otherwise.
     */
    private fun PriceObservationDecoder.feed(packet: ByteArray): DecodedFrames =
        feed(LinkLayerParser.parse(packet, LinkLayer.ETHERNET)!!, nowEpochMilli = 42)

    @Test
    fun `a resource listing split over out-of-order segments decodes to its four lots`() {
        // Item 2000 with field 3 set to 1, and four lots packed under field 6 inside field 2.
        val listing = number(1, 2_000) + number(3, 1) + bytes(2, packed(6, 12, 110, 1_000, 9_500))
        val stream = ByteArray(5) { 7 } + frame(listing) // junk first: the frame is found by its marker
        // Only segments whose source port is 5555 are decoded.
        val decoder = PriceObservationDecoder(gamePort = 5555)

        // The second segment starts 20 bytes later, at 0xFFFFFFF1 + 20 = 0x1_0000_0005, which
        // wraps to 5 once masked to 32 bits.
        val start = 0xFFFF_FFF1L // the sequence numbers wrap past 2^32 inside the frame
        // The SYN takes up sequence number start - 1, so the stream's first byte sits at start.
        decoder.feed(ethernet(5555, start - 1, ByteArray(0), syn = true))
        // The later half arrives first; with its first 20 bytes still missing, nothing can be
        // decoded yet.
        assertEquals(DecodedFrames.EMPTY, decoder.feed(ethernet(5555, (start + 20) and 0xFFFF_FFFFL, stream.copyOfRange(20, stream.size))))
        // Filling the gap lets the decoder join both halves in sequence order and read the whole
        // frame.
        val decoded = decoder.feed(ethernet(5555, start, stream.copyOfRange(0, 20)))

        assertEquals(listOf(PriceObservation.Listing(2_000, listOf(12, 110, 1_000, 9_500), 42)), decoded.prices)
        // Other connections in the same capture are ignored.
        assertEquals(DecodedFrames.EMPTY, decoder.feed(ethernet(443, 5_000, frame(listing))))
    }

    @Test
    fun `an equipment listing keeps each offer's stats and prices the item at its cheapest offer`() {
        // Each offer sits in field 2: a nested field 1 holds one effect (its id in field 1 and its
        // value in field 10), and field 6 packs a single price.
        fun offer(price: Long, effect: Long, value: Long) = bytes(2, bytes(1, number(1, effect) + number(10, value)) + packed(6, price))
        // Item 8000 with two offers, the dearer one listed first.
        val listing = number(1, 8_000) + number(3, 2) + offer(50_000, 125, 300) + offer(42_000, 118, 80)

        val decoded = PriceObservationDecoder().feed(ethernet(5555, 1, frame(listing)))

        val observed = decoded.prices.single() as PriceObservation.Listing
        // Only the first lot is filled, with the lower price of the two offers; the other three
        // are 0.
        assertEquals(listOf(42_000L, 0, 0, 0), observed.lots)
        // The offers keep the order they were received in, each with its own stats.
        assertEquals(listOf(ObservedOffer(50_000, listOf(StatValue(125, 300))), ObservedOffer(42_000, listOf(StatValue(118, 80)))), observed.offers)
        // A listing whose lots are not exactly four is refused rather than misread.
        val three = number(1, 2_000) + number(3, 1) + bytes(2, packed(6, 12, 110, 1_000))
        assertEquals(emptyList(), PriceObservationDecoder().feed(ethernet(5555, 1, frame(three))).prices)
        // A segment with neither payload nor SYN carries nothing to decode.
        assertNull(LinkLayerParser.parse(ethernet(5555, 1, ByteArray(0)), LinkLayer.ETHERNET))
    }

    @Test
    fun `what the capture helper reports, one JSON line each, reads back as the same observation`() {
        // The listing and the catalogue carry different timestamps, 42 and 43, so the round trip
        // must keep each one.
        val listing = PriceObservation.Listing(8_000, listOf(42_000, 0, 0, 0), 42, listOf(ObservedOffer(42_000, listOf(StatValue(118, 80)))))
        val catalogue = PriceObservation.Catalogue(mapOf(100 to 12L, 101 to 7L), 43)
        for (observation in listOf(listing, catalogue)) {
            // Each observation is encoded together with the game server it was seen on.
            val line = HelperProtocol.encode(HelperProtocol.of(observation, GameServer.DRACONIROS))
            assertEquals(false, '\n' in line)
            // Decoding the line and converting it back must give an observation equal to the
            // original.
            assertEquals(observation, HelperProtocol.observationOf(HelperProtocol.decode(line)!!, fallbackEpochMilli = 0))
        }
        // Text that is not JSON decodes to null instead of throwing.
        assertNull(HelperProtocol.decode("not json"))
    }

    @Test
    fun `the capture service's price log hands each observation to the app once, even across a trim`() {
        // The writer keeps at most three lines, while the reader uses the default limit; both work
        // on the same directory.
        val service = CapturedPriceLog(TestDirectories(home).directories, maximumLines = 3)
        val app = CapturedPriceLog(TestDirectories(home).directories)
        // Each id becomes one Listing on the same server, which is one appended line in the log.
        fun capture(vararg ids: Int) = ids.forEach { service.append(GameServer.DRACONIROS, PriceObservation.Listing(it, listOf(10, 0, 0, 0), 42)) }
        // readNew returns only what arrived since the reader's last call, grouped by server; a
        // server with nothing new gives an empty list.
        fun received() = app.readNew()[GameServer.DRACONIROS].orEmpty().map { (it as PriceObservation.Listing).itemId }

        capture(1, 2)
        assertEquals(listOf(1, 2), received())
        capture(3, 4, 5) // past three lines the oldest are dropped
        // All three new entries arrive, and neither 1 nor 2 is handed over a second time.
        assertEquals(listOf(3, 4, 5), received())
        // A read with nothing appended since returns nothing.
        assertEquals(emptyList(), received())
    }
}
