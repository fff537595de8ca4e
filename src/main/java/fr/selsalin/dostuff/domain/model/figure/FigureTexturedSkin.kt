/*
 * Pairs a skin with its atlas pages, each held as raw bytes.
 */
package fr.selsalin.dostuff.domain.model.figure

class FigureTexturedSkin(val skin: FigureSkin, val atlasPages: List<ByteArray>)
