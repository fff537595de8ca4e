package fr.selsalin.dostuff.domain.model.prices.wire

import fr.selsalin.dostuff.domain.model.prices.ObservedOffer
import fr.selsalin.dostuff.domain.model.prices.PriceObservation
import fr.selsalin.dostuff.domain.model.prices.StatValue

/**
 * Stage 3: turn a decoded [AnyMessage] into a [PriceObservation] when it carries
 * market data, or `null` for anything else.
 *
 * Two shapes, distinguished by body size:
 * - a **full catalogue** (≥ [CATALOGUE_MIN_BYTES] bytes) → [PriceObservation.Catalogue];
 * - a **consultation** (smaller bodies) → [PriceObservation.Listing], either
 *   fungible resources (per-item lots) or equipment (per-offer priced/statted
 *   rows) — discriminated by whether any offer carries stats.
 *
 * The recognizer keys on field number + wire type and validates value ranges.
 * **Strict by design:** the wrong wire type or an out-of-range value → `null`
 * (abstain) rather than a wrong price.
 */
internal object PriceRecognizer {

    fun recognize(message: AnyMessage, observedAtEpochMilli: Long): PriceObservation? = when {
        // Routing is by size alone, so a body of 20_000 bytes or more that fails as a catalogue is
        // never retried as a listing and yields null.
        message.payload.size >= CATALOGUE_MIN_BYTES ->
            catalogue(message.payload, observedAtEpochMilli)
        else -> listing(message.payload, observedAtEpochMilli)
    }

    // ── Full market catalogue ────────────────────────────────────────────────
    // entries: repeated (f1) { item: varint (f3), average: varint (f5) }
    private fun catalogue(payload: ByteArray, observedAtEpochMilli: Long): PriceObservation.Catalogue? {
        val root = Protobuf.fields(payload) ?: return null
        val averages = HashMap<Int, Long>(root.size)
        for (field in root) {
            // Any root field that is not a field-1 sub-message rejects the whole body.
            if (field.number != 1 || !field.isBytes) return null
            val entry = Protobuf.fields(field.bytes) ?: return null
            val item = entry.firstOrNull { it.number == 3 && it.isVarint }?.value ?: return null
            // The bound keeps item ids within Int range, so the toInt() below is exact.
            if (item !in 1L..MAX_ITEM_ID) return null
            // A priceless entry is skipped but still counts in root.size, so it helps reach the
            // minimum entry count.
            val average = entry.firstOrNull { it.number == 5 && it.isVarint }?.value
                ?: continue // an entry with no price (field 5 absent)
            if (average !in 0L..MAX_AVERAGE_KAMAS) return null
            // A repeated item id keeps the last entry's average.
            averages[item.toInt()] = average
        }
        // Demand a floor of entries so a small list can't pass as the catalogue.
        if (root.size < CATALOGUE_MIN_ENTRIES) return null
        return PriceObservation.Catalogue(averages, observedAtEpochMilli)
    }

    // ── One-item consultation ────────────────────────────────────────────────
    // { item: varint (f1), mode: varint (f3), offers: repeated offer (f2), … }
    private fun listing(payload: ByteArray, observedAtEpochMilli: Long): PriceObservation.Listing? {
        val root = Protobuf.fields(payload) ?: return null
        val item = root.firstOrNull { it.number == 1 && it.isVarint }?.value ?: return null
        if (item !in 1L..MAX_ITEM_ID) return null
        if (root.none { it.number == 3 && it.isVarint }) return null // mode is required
        val offerFields = root.filter { it.number == 2 && it.isBytes }
        if (offerFields.isEmpty()) return null
        // The return inside this lambda exits listing itself, so one unparseable offer rejects the
        // whole listing.
        val offers = offerFields.map { Protobuf.fields(it.bytes) ?: return null }

        // Equipment offers carry their stats inline (field 1, sub-messages);
        // fungible ones don't.
        return when {
            // If any offer carries a stat block, every offer is read as equipment; an offer with
            // none gets an empty stat list.
            offers.any { it.any { f -> f.number == 1 && f.isBytes } } ->
                equipmentListing(item.toInt(), offers, observedAtEpochMilli)
            else -> {
                // Only the first offer's lots are read; any further offers are ignored.
                val lots = resourceLots(offers.first()) ?: return null
                PriceObservation.Listing(item.toInt(), lots, observedAtEpochMilli)
            }
        }
    }

    private fun equipmentListing(
        itemId: Int,
        offers: List<List<Protobuf.Field>>,
        observedAtEpochMilli: Long,
    ): PriceObservation.Listing? {
        val observed = ArrayList<ObservedOffer>(offers.size)
        for (offer in offers) {
            // One offer without a valid unit price rejects the whole listing.
            val unitPrice = unitPriceOf(offer) ?: return null
            val stats = offer
                .filter { it.number == 1 && it.isBytes }
                // Stat blocks that don't parse or are out of range are skipped.
                .mapNotNull { statOf(it) }
            observed.add(ObservedOffer(unitPrice, stats))
        }
        // The cheapest offer's unit price is the listing's price.
        val cheapest = observed.minOf { it.unitPrice }
        return PriceObservation.Listing(
            itemId = itemId,
            lots = listOf(cheapest, 0L, 0L, 0L),
            observedAtEpochMilli = observedAtEpochMilli,
            offers = observed,
        )
    }

    /**
     * Unit price of one equipment offer: the first packed varint of its field 6
     * block, or `null` when missing or out of range.
     */
    private fun unitPriceOf(offer: List<Protobuf.Field>): Long? {
        val block = offer.firstOrNull { it.number == 6 && it.isBytes }?.bytes ?: return null
        // Any packed values after the first are ignored.
        val unit = Protobuf.packedVarints(block)?.firstOrNull() ?: return null
        // A price of 0 is rejected here, while resource lots allow 0.
        return unit.takeIf { it in 1L..MAX_AVERAGE_KAMAS }
    }

    private fun statOf(field: Protobuf.Field): StatValue? {
        val stat = Protobuf.fields(field.bytes) ?: return null
        val effectId = stat.firstOrNull { it.number == 1 && it.isVarint }?.value ?: return null
        // Effect id 0 is rejected but a stat value of 0 is kept; both bounds keep toInt() exact.
        if (effectId !in 1L..1_000_000L) return null
        val value = stat.firstOrNull { it.number == 10 && it.isVarint }?.value ?: return null
        if (value !in 0L..1_000_000L) return null
        return StatValue(effectId.toInt(), value.toInt())
    }

    private fun resourceLots(offer: List<Protobuf.Field>): List<Long>? {
        val pack = offer.firstOrNull { it.number == 6 && it.isBytes }?.bytes ?: return null
        val values = Protobuf.packedVarints(pack) ?: return null
        // Exactly four lots are required; three or five reject the offer.
        if (values.size != 4 || values.any { it !in 0L..MAX_AVERAGE_KAMAS }) return null
        return values
    }

    // Bodies at least this large are read as the full catalogue.
    private const val CATALOGUE_MIN_BYTES = 20_000

    // Minimum number of entries for a body to count as the catalogue.
    private const val CATALOGUE_MIN_ENTRIES = 1_000

    // Sanity bounds on item ids and kama prices that reject wire noise without
    // hard-coding the game's catalogue.
    private const val MAX_ITEM_ID = 1_000_000L
    private const val MAX_AVERAGE_KAMAS = 2_000_000_000L
}
