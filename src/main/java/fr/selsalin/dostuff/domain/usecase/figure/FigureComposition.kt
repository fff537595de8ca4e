package fr.selsalin.dostuff.domain.usecase.figure

import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.figure.FigureCatalog
import fr.selsalin.dostuff.domain.model.figure.FigureLook
import fr.selsalin.dostuff.domain.model.figure.FigureSubEntity

/**
 * The pure, Android-free rules of how a figure is put together — which articles each
 * playable class wears, and how a mount draws its rider or a character carries its pet.
 */
internal object FigureComposition {

    /**
     * Every playable breed by its identifier: the body and head articles worn by its male and
     * female figures.
     */
    private val APPEARANCES = mapOf(
        1 to BreedAppearance(10, 11, 2012, 2020),
        2 to BreedAppearance(20, 21, 2028, 2036),
        3 to BreedAppearance(30, 31, 2044, 2052),
        4 to BreedAppearance(40, 41, 2060, 2068),
        5 to BreedAppearance(50, 51, 2076, 2084),
        6 to BreedAppearance(60, 61, 2092, 2100),
        7 to BreedAppearance(70, 71, 2108, 2116),
        8 to BreedAppearance(80, 81, 2124, 2132),
        9 to BreedAppearance(90, 91, 2140, 2148),
        10 to BreedAppearance(100, 101, 2156, 2164),
        11 to BreedAppearance(110, 111, 2172, 2180),
        12 to BreedAppearance(120, 121, 2188, 2196),
        13 to BreedAppearance(1405, 1407, 2204, 2212),
        14 to BreedAppearance(1437, 1438, 2220, 2228),
        15 to BreedAppearance(1663, 1664, 2236, 2244),
        16 to BreedAppearance(3179, 3180, 3183, 3191),
        17 to BreedAppearance(3285, 3286, 3289, 3297),
        18 to BreedAppearance(3498, 3499, 3502, 3510),
        20 to BreedAppearance(3221, 3633, 3090, 3106),
    )

    /** The bone a playable character is built on. */
    const val PLAYABLE_BONE = 1

    /** The rider's own bone within the mount's rig. */
    const val RIDER_BONE = 2

    /**
     * Color slots are numbered from 1, so the catalog's third color (index 2) lands in slot 3.
     */
    const val FIRST_COLOR_SLOT = 1

    /** The scale a character figure is drawn at. */
    const val FIGURE_SIZE = 0.55f

    /**
     * Category and index place a sub-entity within its parent's rig; the rider and the pet each
     * take index 0 of their own category.
     */
    const val RIDER_CATEGORY = 2
    const val RIDER_INDEX = 0
    const val PET_CATEGORY = 1
    const val PET_INDEX = 0

    /** A carried pet has no articles of its own and is drawn at full scale. */
    const val PET_SIZE = 1f

    /**
     * Builds a character figure with the body and head first, then the worn articles in the given
     * order.
     */
    fun character(
        breedId: Int,
        gender: Gender,
        catalog: FigureCatalog,
        worn: List<Int>,
    ): FigureLook? {
        // Breeds missing from the table, such as 19, yield no figure.
        val appearance = APPEARANCES[breedId] ?: return null
        val colors = catalog.colorsOf(breedId, gender) ?: return null
        // Any gender other than FEMALE takes the male articles.
        val body = if (gender == Gender.FEMALE) appearance.femaleBody else appearance.maleBody
        val head = if (gender == Gender.FEMALE) appearance.femaleHead else appearance.maleHead
        // ridden later replaces PLAYABLE_BONE with RIDER_BONE, so the id set here applies only to
        // a figure on foot.
        return FigureLook(
            bone = PLAYABLE_BONE,
            skins = listOf(body, head) + worn,
            colors = colors.withIndex().associate { (slot, color) -> FIRST_COLOR_SLOT + slot to color },
            size = FIGURE_SIZE,
        )
    }

    /** Draws the rider riding its mount, as a sub-entity of the mount. */
    fun ridden(mount: FigureLook, rider: FigureLook): FigureLook = mount.copy(
        subEntities = listOf(
            FigureSubEntity(RIDER_CATEGORY, RIDER_INDEX, rider.copy(bone = RIDER_BONE)),
        ),
    )

    /** Draws a pet being carried by the character, as a sub-entity of the character. */
    fun carrying(character: FigureLook, pet: Int): FigureLook = character.copy(
        subEntities = listOf(
            FigureSubEntity(PET_CATEGORY, PET_INDEX, FigureLook(pet, emptyList(), emptyMap(), PET_SIZE)),
        ),
    )

    /**
     * Fields are declared in this order, so each table row reads male body, female body, male
     * head, female head.
     */
    private data class BreedAppearance(
        val maleBody: Int,
        val femaleBody: Int,
        val maleHead: Int,
        val femaleHead: Int,
    )
}
