/*
 * Computes, for each occupied loadout position, how far an item's stat values are from their
 * perfect values, weighted by each stat's forge weight. invoke sends every occupied position to
 * gapOf, which takes one of three paths. Pets with a known progression compare their chosen level
 * with their maximum level. Items whose type is not forgeable compare their natural values with
 * themselves. Forgeable items compare forged values with naturals and add exotic and rune lines.
 * Every path builds its lines through line, which computes the weighted difference.
 */
package fr.selsalin.dostuff.domain.usecase.build

import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.BuildGaps
import fr.selsalin.dostuff.domain.model.build.ForgeWeights
import fr.selsalin.dostuff.domain.model.build.ForgeableTypes
import fr.selsalin.dostuff.domain.model.build.GapKind
import fr.selsalin.dostuff.domain.model.build.GapLine
import fr.selsalin.dostuff.domain.model.build.ItemGap
import fr.selsalin.dostuff.domain.model.build.ItemNaturals
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PetLevels
import fr.selsalin.dostuff.domain.model.build.PetProgressions

/**
 * Calcule, pour chaque objet équipé du build, l'écart entre les valeurs obtenues
 * et les valeurs parfaites, pondéré par le poids de forge de chaque caractéristique.
 */
class ComputeRollGapsUseCase {

    operator fun invoke(
        build: BuildDefinition,
        templates: Map<Int, EffectTemplate> = emptyMap(),
        progressions: PetProgressions = PetProgressions.empty,
    ): BuildGaps {
        // Empty positions produce no ItemGap, so the result only lists positions that hold an
        // item.
        val lines = build.loadout.occupied
            .map { (position, item) -> gapOf(build, position, item, templates, progressions) }
        return BuildGaps(lines)
    }

    private fun gapOf(
        build: BuildDefinition,
        position: LoadoutPosition,
        item: EquipmentItem,
        templates: Map<Int, EffectTemplate>,
        progressions: PetProgressions,
    ): ItemGap {
        val naturals = ItemNaturals.of(item, templates)
        // Line order follows the item's effect order, with repeated characteristics kept once and
        // effects without a characteristic dropped.
        val order = item.effects.mapNotNull { ItemNaturals.characteristicOf(it, templates) }.distinct()

        val pet = progressions[item.id]
        if (position.slot == EquipmentSlot.PET && pet != null) {
            // With no level set on the build, the maximum level is used. The level is then clamped
            // into the pet's level range.
            val level = (build.petLevel ?: pet.maximumLevel).coerceIn(pet.levels)
            val perfect = PetLevels.of(item, pet.maximumLevel, pet, templates)
            val actual = PetLevels.of(item, level, pet, templates)
            return ItemGap(
                position,
                item,
                order.map { id -> line(id, GapKind.LEVEL, actual[id] ?: 0, perfect[id] ?: 0) },
                false,
                level,
                pet.maximumLevel,
            )
        }

        // Actual and perfect are the same value here, so every weighted gap is 0.
        if (!ForgeableTypes.contains(item.typeId)) {
            val lines = order.map { id ->
                val native = naturals[id] ?: 0
                line(id, GapKind.NATURAL, native, native)
            }
            return ItemGap(position, item, lines, true)
        }

        val forge = build.forgeAt(position)
        val lines = buildList {
            order.forEach { id ->
                val perfect = naturals[id] ?: 0
                // The forge supplies the actual value and gets the natural value to fall back on.
                add(line(id, GapKind.NATURAL, forge.valueOf(id, perfect), perfect))
            }
            // Exotic and rune lines have a perfect value of 0, so their whole value counts as a
            // positive gap.
            forge.exotics.forEach { (id, value) -> add(line(id, GapKind.EXOTIC, value, 0)) }
            build.transcendenceAt(position)?.let {
                add(line(it.characteristicId, GapKind.RUNE, it.grant, 0))
            }
        }
        return ItemGap(position, item, lines, false)
    }

    private fun line(statId: Int, kind: GapKind, actual: Int, perfect: Int): GapLine {
        val weight = ForgeWeights.of(statId)
        // For example, actual 8, perfect 10 and weight 3 give -6. A stat with no weight always
        // gives 0.
        return GapLine(statId, kind, actual, perfect, (actual - perfect) * (weight ?: 0))
    }
}
