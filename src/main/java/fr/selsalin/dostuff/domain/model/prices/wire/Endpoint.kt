package fr.selsalin.dostuff.domain.model.prices.wire

/**
 * A network endpoint, an address and a port.
 */
data class Endpoint(val address: String, val port: Int)
