package fr.selsalin.dostuff.domain.model.prices

/**
 * The mean price, in kamas, for one item and when it was observed.
 */
data class AveragePrice(val kamas: Long, val observedAtEpochMilli: Long)
