package fr.selsalin.dostuff.domain.model.prices

/** Price sync and capture state, in one read. */
data class PriceStatus(
    val sync: PriceSyncState,
    val capture: CaptureState,
)
