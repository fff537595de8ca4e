/*
 * Converts price data between three forms: network DTOs, Room rows and domain models, plus the
 * reverse path from a user's price contribution to an outgoing DTO. Timestamps are ISO-8601
 * strings on the wire and epoch milliseconds in the domain, converted by the two helpers at the
 * end. Stored rows become domain prices only when their fields are complete enough, and offer
 * stats are stored as compact text encoded and decoded here.
 */
package fr.selsalin.dostuff.data.prices.mapper

import fr.selsalin.dostuff.data.database.ItemOffer
import fr.selsalin.dostuff.data.database.LocalItemPrice
import fr.selsalin.dostuff.data.prices.dto.ItemPriceDto
import fr.selsalin.dostuff.data.prices.dto.ObservedAverageDto
import fr.selsalin.dostuff.data.prices.dto.ObservedListingDto
import fr.selsalin.dostuff.data.prices.dto.PriceCatalogueDto
import fr.selsalin.dostuff.data.prices.dto.PriceContributionResultDto
import fr.selsalin.dostuff.data.prices.dto.PriceObservationsDto
import fr.selsalin.dostuff.data.prices.dto.PriceVersionDto
import fr.selsalin.dostuff.domain.model.prices.AveragePrice
import fr.selsalin.dostuff.domain.model.prices.CatalogueVersion
import fr.selsalin.dostuff.domain.model.prices.ContributionReceipt
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.ItemPrice
import fr.selsalin.dostuff.domain.model.prices.ListingPrice
import fr.selsalin.dostuff.domain.model.prices.Offer
import fr.selsalin.dostuff.domain.model.prices.PriceCatalogue
import fr.selsalin.dostuff.domain.model.prices.PriceContribution
import fr.selsalin.dostuff.domain.model.prices.StatValue

import java.time.Instant

/**
 * Mapping Retrofit DTO -> modeles metier, et entites Room -> modeles metier.
 */
internal object PriceCatalogueMapper {

    /**
     * If the response's server id is unknown to GameServer.byId, the requested server is used. The
     * fifth argument is the negation of the reset flag, so a reset response passes false.
     */
    fun toDomain(dto: PriceCatalogueDto, requested: GameServer): PriceCatalogue = PriceCatalogue(
        GameServer.byId(dto.server.id) ?: requested,
        dto.version,
        dto.updatedAt?.let(::epochMilliOf),
        dto.items.map { toDomain(it) },
        !dto.reset,
        dto.deleted,
    )

    /**
     * epochMilliOf throws on a malformed timestamp, and that exception escapes the whole catalogue
     * mapping.
     */
    fun toDomain(dto: ItemPriceDto): ItemPrice = ItemPrice(
        dto.id,
        dto.name,
        dto.average?.let { AveragePrice(it.price, epochMilliOf(it.at)) },
        dto.listing?.let {
            ListingPrice(
                it.lots,
                epochMilliOf(it.at),
            )
        },
        epochMilliOf(dto.updatedAt),
    )

    fun toDomain(dto: PriceVersionDto): CatalogueVersion = CatalogueVersion(
        dto.version,
        dto.updatedAt?.let(::epochMilliOf),
        dto.itemCount,
    )

    /**
     * Only the accepted counts and the new version are kept from the result.
     */
    fun toDomain(dto: PriceContributionResultDto): ContributionReceipt = ContributionReceipt(
        dto.accepted.averages,
        dto.accepted.listings,
        dto.version,
    )

    /**
     * Entite persistee + ses offres (lignes brutes) -> modele metier.
     *
     * Quand `offersObservedAtEpochMilli` n'est pas fourni, on retombe sur `listingAt`
     * s'il y a des offres, sinon sur null.
     */
    fun toDomain(
        row: fr.selsalin.dostuff.data.database.ItemPrice,
        offers: List<Offer> = emptyList(),
        offersObservedAtEpochMilli: Long? = if (offers.isNotEmpty()) row.listingAt else null,
    ): ItemPrice {
        val avg = row.averagePrice
        val avgAt = row.averageAt
        // listOfNotNull drops missing lots but keeps the 1, 10, 100, 1000 order. A row whose
        // lot1000 is null gives three values, which fails the size check below.
        val lots = listOfNotNull(row.lot1, row.lot10, row.lot100, row.lot1000)
        val lotsAt = row.listingAt
        return ItemPrice(
            row.itemId.toInt(),
            row.name,
            if (avg != null && avgAt != null) {
                AveragePrice(avg, avgAt)
            } else {
                null
            },
            // Un prix par lot a TOUT, sinon la synthese est incoherente : on la douterait.
            if (lots.size == ListingPrice.LOT_SIZES.size && lotsAt != null) {
                ListingPrice(
                    lots,
                    lotsAt,
                    offers,
                    offersObservedAtEpochMilli,
                )
            } else {
                null
            },
            row.updatedAt,
        )
    }

    /**
     * Entite persistee -> modele metier, sans instant d'observation des offres.
     */
    fun toDomain(
        row: LocalItemPrice,
        offers: List<Offer> = emptyList(),
    ): ItemPrice {
        // Same completeness rules as the overload above. This one passes no offers-observation
        // instant to ListingPrice.
        val avg = row.averagePrice
        val avgAt = row.averageAt
        val lots = listOfNotNull(row.lot1, row.lot10, row.lot100, row.lot1000)
        val lotsAt = row.listingAt
        return ItemPrice(
            row.itemId.toInt(),
            row.name,
            if (avg != null && avgAt != null) {
                AveragePrice(avg, avgAt)
            } else {
                null
            },
            if (lots.size == ListingPrice.LOT_SIZES.size && lotsAt != null) {
                ListingPrice(
                    lots,
                    lotsAt,
                    offers,
                )
            } else {
                null
            },
            row.updatedAt,
        )
    }

    /**
     * Stats come from the stored text via decodeStats, so malformed pairs are silently dropped.
     */
    fun toDomain(row: ItemOffer): Offer = Offer(
        row.unitPrice,
        decodeStats(row.stats),
    )

    /** `"effectId:value,effectId:value"`, par exemple `"118:500,125:1200"`. */
    fun encodeStats(stats: List<StatValue>): String =
        stats.joinToString(",") { "${it.effectId}:${it.value}" }

    fun decodeStats(text: String): List<StatValue> {
        // A blank string means no stats. Without this check, split would yield one empty part,
        // which would then be skipped anyway.
        if (text.isBlank()) return emptyList()
        // Malformed parts are skipped rather than failing. For example, "118:500,x:3,125" gives
        // only StatValue(118, 500). Extra fields are ignored, so "1:2:9" gives (1, 2).
        return text.split(",").mapNotNull { part ->
            val pair = part.split(":")
            val id = pair.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
            val value = pair.getOrNull(1)?.toIntOrNull() ?: return@mapNotNull null
            StatValue(id, value)
        }
    }

    fun toDto(contribution: PriceContribution, client: String): PriceObservationsDto {
        // One batch-level instant is sent. Each entry also carries its own instant, or null when
        // it has none.
        val at = isoOf(contribution.observedAtEpochMilli)
        return PriceObservationsDto(
            client = client,
            observedAt = at,
            averages = contribution.averages.map {
                ObservedAverageDto(
                    id = it.itemId,
                    price = it.kamas,
                    name = it.name,
                    // Chaque brute garde SON instant ; absent, il reste null.
                    at = it.observedAtEpochMilli?.let(::isoOf),
                )
            },
            listings = contribution.listings.map {
                ObservedListingDto(
                    id = it.itemId,
                    lots = it.lots,
                    name = it.name,
                    at = it.observedAtEpochMilli?.let(::isoOf),
                )
            },
        )
    }

    /**
     * Instant.parse throws DateTimeParseException when the text is not a parseable ISO instant.
     */
    fun epochMilliOf(iso: String): Long = Instant.parse(iso).toEpochMilli()

    /**
     * Instant.toString gives ISO-8601 in UTC. For example, 0 becomes "1970-01-01T00:00:00Z".
     */
    fun isoOf(epochMilli: Long): String = Instant.ofEpochMilli(epochMilli).toString()
}
