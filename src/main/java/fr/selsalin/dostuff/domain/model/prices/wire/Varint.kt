/*
 * Holds a decoded varint and the offset just past its last byte.
 */
package fr.selsalin.dostuff.domain.model.prices.wire

data class Varint(val value: Long, val end: Int)
