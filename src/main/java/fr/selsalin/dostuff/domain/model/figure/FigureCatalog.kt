package fr.selsalin.dostuff.domain.model.figure

import fr.selsalin.dostuff.domain.model.build.Gender

/**
 * The look lookup tables: the breed colour palettes behind [colorsOf], the item skins, the mount looks and the
 * pet entries, each keyed by id.
 */
data class FigureCatalog(
    private val breedColors: Map<Int, FigureBreedColors>,
    val itemSkins: Map<Int, Int>,
    val mounts: Map<Int, FigureLook> = emptyMap(),
    val pets: Map<Int, Int> = emptyMap(),
) {
    /** The breed's colour palette for a gender, or null if the breed is unknown. */
    fun colorsOf(breedId: Int, gender: Gender): List<Int>? =
        breedColors[breedId]?.let { if (gender == Gender.FEMALE) it.female else it.male }
}
