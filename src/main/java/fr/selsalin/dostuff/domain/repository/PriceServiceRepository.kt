package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.prices.CatalogueVersion
import fr.selsalin.dostuff.domain.model.prices.ContributionReceipt
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.PriceCatalogue
import fr.selsalin.dostuff.domain.model.prices.PriceContribution

/** Retrieves the shared catalogue and submits client-authored price contributions. */
interface PriceServiceRepository {

    /**
     * Fetches only the version, so callers can skip fetching an unchanged catalogue.
     */
    suspend fun fetchVersion(server: GameServer): Outcome<CatalogueVersion>

    /**
     * [knownVersion] may be null when no version is held locally. A null value means the
     * catalogue has not changed since [knownVersion].
     */
    suspend fun fetchCatalogue(server: GameServer, knownVersion: String?): Outcome<PriceCatalogue?>

    /**
     * Submits one contribution and returns its receipt.
     */
    suspend fun contribute(contribution: PriceContribution): Outcome<ContributionReceipt>

    /** Retries contributions that could not be sent earlier; does nothing by default. */
    suspend fun flushPending() {}
}
