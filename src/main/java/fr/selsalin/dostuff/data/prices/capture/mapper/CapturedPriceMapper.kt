package fr.selsalin.dostuff.data.prices.capture.mapper

import fr.selsalin.dostuff.data.prices.capture.dto.CapturedOfferDto
import fr.selsalin.dostuff.data.prices.capture.dto.CapturedPriceDto
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.ObservedOffer
import fr.selsalin.dostuff.domain.model.prices.PriceObservation
import fr.selsalin.dostuff.domain.model.prices.StatValue

/**
 * Dto ↔ domaine des prix capturés (moyennes + lots détaillés via le même canal), sans détenir la
 * moindre logique métier : [toDomain] réémet l'observation détaillée (lots, stats) et renvoie `null`
 * pour un serveur inconnu, un `kind` inconnu ou un champ requis absent.
 */
object CapturedPriceMapper {

    /**
     * Table de dispatch : choisit la forme du dto selon le cas **scellé** de l'observation — la
     * branche `when` est totale (un nouveau cas [PriceObservation] échoue à la compilation).
     *  - [PriceObservation.Catalogue] → une entrée `kind:"average"` par article ; `lots` absent.
     *  - [PriceObservation.Listing] → un dto `kind:"listing"` (lots + stats).
     */
    fun toDtos(server: GameServer, observation: PriceObservation): List<CapturedPriceDto> = when (observation) {
        is PriceObservation.Catalogue -> observation.averagesByItem.map { (itemId, kamas) ->
            CapturedPriceDto(
                server = server.id, kind = "average", id = itemId,
                price = kamas, at = observation.observedAtEpochMilli,
            )
        }
        is PriceObservation.Listing -> listOf(
            CapturedPriceDto(
                server = server.id, kind = "listing", id = observation.itemId,
                lots = observation.lots, at = observation.observedAtEpochMilli,
                // [] normalisé en null ; la relecture rend alors une liste vide
                offers = observation.offers.ifEmpty { null }?.map { offer ->
                    CapturedOfferDto(offer.unitPrice, offer.stats.associate { it.effectId to it.value })
                },
            ),
        )
    }

    /**
     * Returns null for an unknown server, an unknown kind, an average without price or a listing
     * without lots. Each average dto becomes a one-item Catalogue, so a Catalogue of 3 items
     * written by toDtos reads back as 3 separate observations. Absent offers become an empty list,
     * which undoes the write-side null.
     */
    fun toDomain(dto: CapturedPriceDto): Pair<GameServer, PriceObservation>? {
        // The server is resolved before kind, so an unknown server rejects every kind.
        val server = GameServer.byId(dto.server) ?: return null
        val observation: PriceObservation = when (dto.kind) {
            "average" -> PriceObservation.Catalogue(
                averagesByItem = mapOf(dto.id to (dto.price ?: return null)),
                observedAtEpochMilli = dto.at,
            )
            "listing" -> PriceObservation.Listing(
                itemId = dto.id,
                lots = dto.lots ?: return null,
                observedAtEpochMilli = dto.at,
                // stats des lots ramenées dans l'observation
                offers = dto.offers.orEmpty().map { offer ->
                    ObservedOffer(
                        unitPrice = offer.unitPrice,
                        stats = offer.stats.map { (effectId, value) -> StatValue(effectId, value) },
                    )
                },
            )
            else -> return null
        }
        return server to observation
    }
}
