package fr.selsalin.dostuff.domain.model.prices

/**
 * Price readings from one server, grouped for upload.
 *
 * @property server The server the observation came from.
 * @property observedAtEpochMilli When the prices were read.
 * @property averages Per-item price averages.
 * @property listings Per-item price lots.
 */
data class PriceContribution(
    val server: GameServer,
    val observedAtEpochMilli: Long,
    val averages: List<ObservedAverage>,
    val listings: List<ObservedListing>,
)
