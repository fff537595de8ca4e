/*
 * Rebuilds the calculator's attack catalogue from the encyclopedia availability, character class
 * and level, and does nothing until the encyclopedia is Ready. It flags loading, fetches the
 * castable spells and the weapons up to the player level, and turns both into damage sources with
 * icons. If either lookup fails, the selection and sources are cleared with a notice. Otherwise
 * the current objectives survive only if a matching source still exists and has no blocker.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.damage.DamageSource
import fr.selsalin.dostuff.domain.model.damage.SourceKind
import fr.selsalin.dostuff.domain.model.optimize.DamageObjective

/** Rechargement du catalogue source quand changent classe ou niveau. */
internal class CalculatorAttackSourcesLoader(private val viewModel: CalculatorViewModel) {
    suspend operator fun invoke(context: Triple<EncyclopediaAvailability, CharacterClass, Int>) {
        val (availability, breed, playerLevel) = context
        if (availability !is EncyclopediaAvailability.Ready) return
        viewModel.updateState {
            it.copy(
                attacksLoading = true,
            )
        }

        val breedId = breed.breedId
        // Both lookups must finish before the failure check, so one failed lookup discards the
        // other's result too.
        val spellsResult = viewModel.listCastableSpells(breedId, playerLevel)
        val weaponsResult = viewModel.searchEquipment(
            ItemQuery(slots = mapOf(EquipmentSlot.WEAPON to emptySet()), levelRange = 1..playerLevel),
        )
        if (spellsResult is Outcome.Failure || weaponsResult is Outcome.Failure) {
            viewModel.updateState {
                it.copy(
                    attacks = emptyList(),
                    attackSources = emptyList(),
                    attacksLoading = false,
                    attackNotice = "Impossible de lire les sources de dégâts du catalogue. La sélection a été vidée.",
                )
            }
            return
        }

        val validSpells = spellsResult.getOrNull().orEmpty()
        val spellSources = validSpells.map { (spell, spellLevel) -> DamageSource.ofSpellLevel(spell, spellLevel) }
        val validWeapons = weaponsResult.getOrNull().orEmpty()
        // Weapons for which ofWeapon returns null produce no source.
        val weaponSources = validWeapons.mapNotNull { weapon -> DamageSource.ofWeapon(weapon) { effect -> effect.element } }
        val sources = spellSources + weaponSources
        // Keys pair the kind with the id, so a spell and a weapon sharing an id keep separate
        // icons.
        val assets = buildMap {
            validSpells.forEach { (spell, _) ->
                put(SourceKind.SPELL to spell.id, GameAsset.spell(spell.iconId))
            }
            validWeapons.filter { it.weapon != null }.forEach { weapon ->
                put(SourceKind.WEAPON to weapon.id, GameAsset.item(weapon.iconId))
            }
        }
        // An icon that fails to load is left out of the map, so the catalogue still loads without
        // it.
        val icons = assets.mapNotNull { (identity, asset) ->
            viewModel.loadAsset(asset).getOrNull()?.let { identity to it }
        }.toMap()

        // Each kept objective is rebuilt from the freshly loaded source, so it carries the data
        // for the new class and level.
        viewModel.updateState { current ->
            val compatibleObjectives = current.attacks.mapNotNull { objective ->
                sources
                    .firstOrNull {
                        it.kind == objective.source.kind && it.identifier == objective.source.identifier
                    }
                    ?.takeIf { DamageObjective.blocker(it) == null }
                    ?.let(::DamageObjective)
            }
            current.copy(
                attacks = compatibleObjectives,
                attackSources = sources,
                attackIcons = icons,
                attacksLoading = false,
                attackNotice = if (compatibleObjectives != current.attacks) {
                    "La sélection a été adaptée à la classe, au niveau et au catalogue."
                } else {
                    null
                },
            )
        }
    }
}
