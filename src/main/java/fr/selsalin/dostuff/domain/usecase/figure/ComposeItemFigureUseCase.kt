/*
 * Builds a preview figure for one item id on a mannequin with the default breed and gender: mounts
 * are ridden, pets are carried, and other items are worn as a skin.
 */
package fr.selsalin.dostuff.domain.usecase.figure

import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.figure.FigureCatalog
import fr.selsalin.dostuff.domain.model.figure.FigureLook

class ComposeItemFigureUseCase {

    operator fun invoke(itemId: Int, catalog: FigureCatalog): FigureLook? {
        // Checks run in the order mount, pet, then item skin, so an id that appears in several
        // catalog maps takes the first match.
        catalog.mounts[itemId]?.let { mount ->
            return mannequin(catalog, emptyList())?.let { FigureComposition.ridden(mount, it) }
        }
        catalog.pets[itemId]?.let { pet ->
            return mannequin(catalog, emptyList())?.let { FigureComposition.carrying(it, pet) }
        }
        // Null when the id is in none of the three maps.
        val skin = catalog.itemSkins[itemId] ?: return null
        return mannequin(catalog, listOf(skin))
    }

    /**
     * Null when the default breed has no appearance or no catalog colors.
     */
    private fun mannequin(catalog: FigureCatalog, worn: List<Int>): FigureLook? =
        FigureComposition.character(DEFAULT_BREED_ID, DEFAULT_GENDER, catalog, worn)

    private companion object {
        val DEFAULT_BREED_ID = CharacterClass.default.breedId
        val DEFAULT_GENDER = Gender.default
    }
}
