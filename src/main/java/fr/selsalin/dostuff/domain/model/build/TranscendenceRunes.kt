/*
 * Holds a fixed catalogue of Transcendence runes and decides whether a given rune may be applied
 * to an item. When the object initialises, the `all` builder calls `tiered` once per
 * characteristic. Each call turns up to three `RuneSpec` values into `TranscendenceRune`s, and
 * each display name is looked up by icon id in `names`. `statistics` is then derived from `all`.
 * `blockOn` checks a rune against forging state, item level and a weight budget built from the
 * item's natural value, a per-characteristic weight from `ForgeWeights` and the tier cost;
 * `isPlaceableOn` runs the same check with forging treated as false.
 */
package fr.selsalin.dostuff.domain.model.build

import kotlin.math.max

/** Every Transcendence rune, per characteristic and tier. */
object TranscendenceRunes {

    /**
     * Keyed by icon id. It must stay declared above `all`, because properties of an object
     * initialise top to bottom and the `all` builder reads this map through `getValue`. Any icon
     * id used there without an entry here throws when the object is first loaded.
     */
    private val names: Map<Int, String> = mapOf(
        78179 to "Rune Ta Ine",
        78180 to "Rune Pata Ine",
        78181 to "Rune Rata Ine",
        78182 to "Rune Ta Fo",
        78183 to "Rune Pata Fo",
        78184 to "Rune Rata Fo",
        78185 to "Rune Ta Age",
        78186 to "Rune Pata Age",
        78187 to "Rune Rata Age",
        78188 to "Rune Ta Cha",
        78189 to "Rune Pata Cha",
        78190 to "Rune Rata Cha",
        78191 to "Rune Ta Pui",
        78192 to "Rune Pata Pui",
        78193 to "Rune Rata Pui",
        78194 to "Rune Ta Ré Pou",
        78195 to "Rune Pata Ré Pou",
        78196 to "Rune Ta Ré Cri",
        78197 to "Rune Pata Ré Cri",
        78198 to "Rune Ta Do Pou",
        78199 to "Rune Pata Do Pou",
        78200 to "Rune Ta Do Cri",
        78201 to "Rune Pata Do Cri",
        78202 to "Rune Ta Do Terre",
        78203 to "Rune Pata Do Terre",
        78204 to "Rune Rata Do Terre",
        78205 to "Rune Ta Do Feu",
        78206 to "Rune Pata Do Feu",
        78207 to "Rune Rata Do Feu",
        78208 to "Rune Ta Do Eau",
        78209 to "Rune Pata Do Eau",
        78210 to "Rune Rata Do Eau",
        78211 to "Rune Ta Do Air",
        78212 to "Rune Pata Do Air",
        78213 to "Rune Rata Do Air",
        78214 to "Rune Ta Do Neutre",
        78215 to "Rune Pata Do Neutre",
        78216 to "Rune Rata Do Neutre",
        78217 to "Rune Ta Ré Per Di",
        78218 to "Rune Ta Ré Per Mé",
        78219 to "Rune Ta Do Per So",
        78220 to "Rune Ta Do Per Ar",
        78221 to "Rune Ta Do Per Di",
        78222 to "Rune Ta Do Per Mé",
        78223 to "Rune Ta Fui",
        78224 to "Rune Pata Fui",
        78225 to "Rune Rata Fui",
        78226 to "Rune Ta Tac",
        78227 to "Rune Pata Tac",
        78228 to "Rune Rata Tac",
        78229 to "Rune Ta Ré Pa",
        78230 to "Rune Pata Ré Pa",
        78231 to "Rune Rata Ré Pa",
        78232 to "Rune Ta Ré Pme",
        78233 to "Rune Pata Ré Pme",
        78234 to "Rune Rata Ré Pme",
        78235 to "Rune Ta Ret Pa",
        78236 to "Rune Pata Ret Pa",
        78237 to "Rune Rata Ret Pa",
        78238 to "Rune Ta Ret Pme",
        78239 to "Rune Pata Ret Pme",
        78240 to "Rune Rata Ret Pme",
        78241 to "Rune Ta Ré Per Terre",
        78242 to "Rune Ta Ré Per Feu",
        78243 to "Rune Ta Ré Per Eau",
        78244 to "Rune Ta Ré Per Air",
        78245 to "Rune Ta Ré Per Neutre",
        78246 to "Rune Ta Cri",
        78247 to "Rune Pata Cri",
        78248 to "Rune Ta So",
        78249 to "Rune Pata So",
        78250 to "Rune Rata So",
        78251 to "Rune Ta Vi",
        78252 to "Rune Pata Vi",
        78253 to "Rune Rata Vi",
        78254 to "Rune Ta Ini",
        78255 to "Rune Pata Ini",
        78256 to "Rune Rata Ini",
        78257 to "Rune Ta Pod",
        78258 to "Rune Pata Pod",
        78259 to "Rune Rata Pod",
    )

    /**
     * Runes are ordered as the `tiered` calls appear below, and within each characteristic as Ta,
     * Pata, Rata; a tier passed as null is simply absent. In `rune(grant, minimumItemLevel,
     * iconId)`, the first number is the amount granted and the second is the lowest item level
     * that accepts the rune.
     */
    val all: List<TranscendenceRune> = buildList {
        // This is the common three-tier pattern: grants of 10, 15 and 20 at minimum levels 104,
        // 126 and 148.
        tiered(
            10,
            ta = rune(10, 104, 78182),
            pata = rune(15, 126, 78183),
            rata = rune(20, 148, 78184),
        )
        tiered(
            11,
            ta = rune(50, 124, 78251),
            pata = rune(75, 146, 78252),
            rata = rune(100, 168, 78253),
        )
        tiered(
            13,
            ta = rune(10, 104, 78188),
            pata = rune(15, 126, 78189),
            rata = rune(20, 148, 78190),
        )
        tiered(
            14,
            ta = rune(10, 104, 78185),
            pata = rune(15, 126, 78186),
            rata = rune(20, 148, 78187),
        )
        tiered(
            15,
            ta = rune(10, 104, 78179),
            pata = rune(15, 126, 78180),
            rata = rune(20, 148, 78181),
        )
        // Only Ta and Rata are given here, so no Pata rune exists for this characteristic.
        tiered(18, ta = rune(1, 164, 78246), rata = rune(2, 188, 78247))
        tiered(
            25,
            ta = rune(6, 124, 78191),
            pata = rune(9, 146, 78192),
            rata = rune(12, 168, 78193),
        )
        tiered(
            27,
            ta = rune(2, 104, 78229),
            pata = rune(4, 126, 78230),
            rata = rune(6, 148, 78231),
        )
        tiered(
            28,
            ta = rune(2, 104, 78232),
            pata = rune(4, 126, 78233),
            rata = rune(6, 148, 78234),
        )
        // Characteristics 33 to 37 each get a single Rata rune that needs item level 188.
        tiered(33, rata = rune(2, 188, 78241))
        tiered(34, rata = rune(2, 188, 78242))
        tiered(35, rata = rune(2, 188, 78243))
        tiered(36, rata = rune(2, 188, 78244))
        tiered(37, rata = rune(2, 188, 78245))
        tiered(40, ta = rune(100, 104, 78257), pata = rune(200, 126, 78258), rata = rune(400, 148, 78259))
        tiered(44, ta = rune(100, 104, 78254), pata = rune(150, 126, 78255), rata = rune(200, 148, 78256))
        tiered(
            49,
            ta = rune(4, 124, 78248),
            pata = rune(7, 146, 78249),
            rata = rune(10, 168, 78250),
        )
        tiered(
            78,
            ta = rune(4, 104, 78223),
            pata = rune(6, 126, 78224),
            rata = rune(8, 148, 78225),
        )
        tiered(
            79,
            ta = rune(4, 104, 78226),
            pata = rune(6, 126, 78227),
            rata = rune(8, 148, 78228),
        )
        tiered(
            82,
            ta = rune(2, 104, 78235),
            pata = rune(3, 126, 78236),
            rata = rune(4, 148, 78237),
        )
        tiered(
            83,
            ta = rune(2, 104, 78238),
            pata = rune(3, 126, 78239),
            rata = rune(4, 148, 78240),
        )
        // These four characteristics have no Ta tier; Pata needs level 166 and Rata needs 188.
        tiered(84, pata = rune(6, 166, 78198), rata = rune(8, 188, 78199))
        tiered(85, pata = rune(9, 166, 78194), rata = rune(12, 188, 78195))
        tiered(86, pata = rune(6, 166, 78200), rata = rune(8, 188, 78201))
        tiered(87, pata = rune(9, 166, 78196), rata = rune(12, 188, 78197))
        tiered(
            88,
            ta = rune(2, 144, 78202),
            pata = rune(4, 166, 78203),
            rata = rune(6, 188, 78204),
        )
        tiered(
            89,
            ta = rune(2, 144, 78205),
            pata = rune(4, 166, 78206),
            rata = rune(6, 188, 78207),
        )
        tiered(
            90,
            ta = rune(2, 144, 78208),
            pata = rune(4, 166, 78209),
            rata = rune(6, 188, 78210),
        )
        tiered(
            91,
            ta = rune(2, 144, 78211),
            pata = rune(4, 166, 78212),
            rata = rune(6, 188, 78213),
        )
        tiered(
            92,
            ta = rune(2, 144, 78214),
            pata = rune(4, 166, 78215),
            rata = rune(6, 188, 78216),
        )
        // Characteristics 120 to 125 each have only a Pata rune, granting 1 and requiring item
        // level 200, the highest minimum in this catalogue.
        tiered(120, pata = rune(1, 200, 78221))
        tiered(121, pata = rune(1, 200, 78217))
        tiered(122, pata = rune(1, 200, 78220))
        tiered(123, pata = rune(1, 200, 78219))
        tiered(124, pata = rune(1, 200, 78218))
        tiered(125, pata = rune(1, 200, 78222))
    }

    /**
     * This short factory lets the table above read as positional triples; the tier and
     * characteristic are attached later by `tiered`.
     */
    private fun rune(grant: Int, minimumItemLevel: Int, iconId: Int): RuneSpec =
        RuneSpec(grant, minimumItemLevel, iconId)

    /**
     * Holds a rune's numbers before its tier is known. The fields are private, so the only way to
     * use them is `toRune`.
     */
    private data class RuneSpec(
        private val grant: Int,
        private val minimumItemLevel: Int,
        private val iconId: Int,
    ) {
        // The name is resolved from `names` by icon id; `getValue` throws NoSuchElementException
        // when there is no entry.
        fun toRune(characteristicId: Int, tier: TranscendenceTier) = TranscendenceRune(
            characteristicId = characteristicId,
            tier = tier,
            grant = grant,
            minimumItemLevel = minimumItemLevel,
            iconId = iconId,
            name = names.getValue(iconId),
        )
    }

    /** Every characteristic that has at least one rune. */
    val statistics: Set<Int> = all.map { it.characteristicId }.toSet()

    /** Whether [rune] can go on an item carrying [naturalValue] at [itemLevel]. */
    fun isPlaceableOn(rune: TranscendenceRune, naturalValue: Int, itemLevel: Int): Boolean =
        blockOn(rune, naturalValue, itemLevel, isForged = false) == null

    /** Why [rune] can't go on at the moment, or null when it can. */
    fun blockOn(rune: TranscendenceRune, naturalValue: Int, itemLevel: Int, isForged: Boolean): TranscendenceBlock? = when {
        // The checks run in this order. A forged item reports FORGED even when level or weight
        // would also fail, and a too-low level reports ITEM_LEVEL before any weight lookup.
        isForged -> TranscendenceBlock.FORGED
        // The comparison is strictly less-than, so an item exactly at the minimum passes; for
        // example, level 104 accepts a Ta rune that needs 104.
        itemLevel < rune.minimumItemLevel -> TranscendenceBlock.ITEM_LEVEL
        else -> {
            // `ForgeWeights.of` may return null, and that case is treated as a block rather than
            // as a weight of zero.
            val weight = ForgeWeights.of(rune.characteristicId)
            when {
                weight == null -> TranscendenceBlock.WEIGHT
                // Natural value times weight, plus the tier cost, must stay within 10100. Negative
                // natural values count as 0, so with any non-null weight every tier fits, since
                // the largest tier cost is 8000. With a weight of 100 and a natural value of 40,
                // Ta gives 4000 + 4000 = 8000 and is allowed, while Rata gives 4000 + 8000 = 12000
                // and is blocked.
                max(naturalValue, 0) * weight + rune.tier.costHundredths > 10100 -> TranscendenceBlock.WEIGHT
                else -> null
            }
        }
    }

    /**
     * An extension on the builder's list, so calls inside `buildList` append directly; each
     * non-null spec becomes one rune for this characteristic.
     */
    private fun MutableList<TranscendenceRune>.tiered(
        characteristicId: Int,
        ta: RuneSpec? = null,
        pata: RuneSpec? = null,
        rata: RuneSpec? = null,
    ) {
        // Runes are added in Ta, Pata, Rata order, which fixes the per-characteristic order of
        // `all`.
        ta?.let { add(it.toRune(characteristicId, TranscendenceTier.TA)) }
        pata?.let { add(it.toRune(characteristicId, TranscendenceTier.PATA)) }
        rata?.let { add(it.toRune(characteristicId, TranscendenceTier.RATA)) }
    }
}
