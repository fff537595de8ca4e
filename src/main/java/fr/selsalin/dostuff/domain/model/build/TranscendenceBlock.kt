/*
 * Enumerates the three kinds of transcendence block.
 */
package fr.selsalin.dostuff.domain.model.build

enum class TranscendenceBlock { FORGED, ITEM_LEVEL, WEIGHT }
