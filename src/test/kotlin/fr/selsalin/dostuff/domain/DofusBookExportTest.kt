/*
 * The test exports a build and decodes the link's `stuff` parameter back to numbers. It
 * URL-decodes the value, decodes it from Base64, then reads it as MessagePack with a minimal
 * unpacker. It checks the omissions list, then the decoded array's fields in order: totals,
 * points, level, flags, per-slot counts and item ids.
 */
package fr.selsalin.dostuff.domain

import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.DofusBookLink
import fr.selsalin.dostuff.domain.model.build.DofusBookOmission
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import fr.selsalin.dostuff.domain.usecase.builds.ExportBuildToDofusBookUseCase
import fr.selsalin.dostuff.item
import fr.selsalin.dostuff.stat
import java.io.DataInputStream
import java.net.URLDecoder
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DofusBookExportTest {

    /** Reads the MessagePack subset the link writes: arrays and integers. */
    private class Unpacker(bytes: ByteArray) {
        private val input = DataInputStream(bytes.inputStream())

        /**
         * Each call reads one header byte and recurses into arrays, so a single call on the outer
         * header returns the whole nested structure. Any header outside the handled integer and
         * array forms fails the test through error.
         */
        fun read(): Any {
            val head = input.readUnsignedByte()
            return when {
                head <= 0x7f -> head
                // A fixarray header (0x90–0x9f) carries its length in the low nibble. Its elements
                // are read in order by recursive calls.
                head and 0xf0 == 0x90 -> List(head and 0x0f) { read() }
                head == 0xdc -> List(input.readUnsignedShort()) { read() }
                head == 0xcc -> input.readUnsignedByte()
                head == 0xcd -> input.readUnsignedShort()
                head == 0xce -> input.readInt()
                // Negative fixints 0xe0..0xff map to −32..−1 by subtracting 256. Example: 0xff
                // becomes −1.
                head >= 0xe0 -> head - 0x100
                head == 0xd0 -> input.readByte().toInt()
                head == 0xd1 -> input.readShort().toInt()
                head == 0xd2 -> input.readInt()
                else -> error("Unexpected MessagePack byte $head")
            }
        }
    }

    @Test
    fun `the export link's stuff payload decodes back to the build's items, points and totals`() {
        val hat = item(11, EquipmentSlot.HAT, listOf(stat(10, 40)))
        val build = BuildDefinition(level = 200)
            .withScroll(PrimaryCharacteristic.STRENGTH, 100)
            .withAllocation(PrimaryCharacteristic.VITALITY, 300)
            .equipping(hat, null)
            .equipping(item(21, EquipmentSlot.RING), null)
            .equipping(item(22, EquipmentSlot.RING), null)
            .equipping(item(31, EquipmentSlot.WEAPON), null)
            .withForge(LoadoutPosition(EquipmentSlot.HAT, 0), ItemForge(rolls = mapOf(10 to 60), exotics = mapOf(1 to 1)))
            .withForgemagic(16, -70_000)

        val export = ExportBuildToDofusBookUseCase()(build)
        // The export cannot carry the class and name, or each item's own forge, and says so in its
        // omissions.
        assertEquals(listOf(DofusBookOmission.CLASS_AND_NAME, DofusBookOmission.PER_ITEM_FORGE), export.omissions)
        val url = export.url
        assertTrue(url.startsWith("https://www.dofusbook.net/"))
        // substringAfter keeps everything after the first "stuff=", so the test expects that
        // parameter to end the URL.
        val stuff = URLDecoder.decode(url.substringAfter("stuff="), Charsets.UTF_8)
        @Suppress("UNCHECKED_CAST")
        val fields = Unpacker(Base64.getDecoder().decode(stuff)).read() as List<Any>

        // Destructuring takes the first four fields. Fields 4 and 5 are read by index because the
        // destructuring stops there.
        val (totals, points, level, flags) = fields
        val counts = fields[4] as List<*>
        val ids = fields[5] as List<*>
        assertEquals(200, level)
        assertEquals(4, flags) // the exotic action point rides on its flag bit
        assertEquals(listOf(300, 0, 0, 0, 0, 0), points)
        totals as List<*>
        assertEquals(DofusBookLink.STATISTICS.size, totals.size)
        assertEquals(1050, totals[0])
        assertEquals(120, totals[2]) // 100 scrolled + the forge's 20 above the natural 40
        // The `!!` fails the test if statistic 16 has no position in the link.
        assertEquals(-70_000, totals[DofusBookLink.positionOf(16)!!])
        // The three non-zero counts sum to 4, matching the hat, the two rings and the weapon.
        assertEquals(listOf(0, 1, 0, 0, 0, 2, 0, 0, 1, 0), counts)
        // Ids come out in the order the pieces were equipped.
        assertEquals(listOf(11, 21, 22, 31), ids)
    }
}
