/*
 * Builds the figure look for a character build by turning its drawn equipment into catalog skins
 * and composing the breed and gender character from them. It then wraps that character with the
 * pet-slot item, either riding it as a mount or carrying it as a pet.
 */
package fr.selsalin.dostuff.domain.usecase.figure

import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.figure.FigureCatalog
import fr.selsalin.dostuff.domain.model.figure.FigureLook

class ComposeFigureLookUseCase {

    operator fun invoke(build: BuildDefinition, catalog: FigureCatalog): FigureLook? {
        // Only hat, cape and shield items are drawn, and items without a skin in catalog.itemSkins
        // are dropped silently.
        val worn = build.loadout.equipped
            .filter { it.slot in DRAWN_SLOTS }
            .mapNotNull { catalog.itemSkins[it.id] }
        // Null when the breed has no appearance or the catalog has no colors for this breed and
        // gender.
        val character = FigureComposition.character(
            breedId = build.characterClass.breedId,
            gender = build.gender,
            catalog = catalog,
            worn = worn,
        ) ?: return null

        // The pet-slot item is ridden when the catalog knows it as a mount, otherwise carried as a pet.
        val mount = build.loadout.equipped.firstOrNull { it.slot == EquipmentSlot.PET }
            ?: return character
        // The mount lookup wins over the pet lookup, and an id found in neither leaves the plain
        // character.
        return catalog.mounts[mount.id]?.let { FigureComposition.ridden(it, character) }
            ?: catalog.pets[mount.id]?.let { FigureComposition.carrying(character, it) }
            ?: character
    }

    private companion object {
        val DRAWN_SLOTS =
            setOf(EquipmentSlot.HAT, EquipmentSlot.CAPE, EquipmentSlot.SHIELD)
    }
}
