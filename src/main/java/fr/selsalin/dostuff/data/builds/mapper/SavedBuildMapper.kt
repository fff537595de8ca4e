package fr.selsalin.dostuff.data.builds.mapper

import fr.selsalin.dostuff.data.builds.dto.ItemForgeDto
import fr.selsalin.dostuff.data.builds.dto.SavedBuildDto
import fr.selsalin.dostuff.data.builds.dto.TranscendenceDto
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.domain.model.build.TranscendenceRune
import fr.selsalin.dostuff.domain.model.build.TranscendenceRunes

/**
 * Conversions entre le format persisté ([SavedBuildDto]) et le modèle métier
 * ([SavedBuild]). Les entrées dont l'identifiant est inconnu sont ignorées ;
 * seule une classe inconnue fait rejeter le build entier.
 */
internal object SavedBuildMapper {

    fun toDto(build: SavedBuild): SavedBuildDto = SavedBuildDto(
        id = build.id,
        name = build.name,
        level = build.level,
        breedId = build.characterClass.breedId,
        female = build.gender == Gender.FEMALE,
        scrolled = build.scrolled.mapKeys { (c, _) -> c.characteristicId },
        allocated = build.allocated.mapKeys { (c, _) -> c.characteristicId },
        forgemagic = build.forgemagic,
        forges = build.forges.mapKeys { (pos, _) -> pos.key }
            .mapValues { (_, forge) -> ItemForgeDto(rolls = forge.rolls, exotics = forge.exotics) },
        transcendences = build.transcendences.mapKeys { (pos, _) -> pos.key }
            .mapValues { (_, t) -> TranscendenceDto(characteristicId = t.characteristicId, tier = t.tier.name) },
        items = build.itemIds.mapKeys { (slot, _) -> slot.name },
        savedAt = build.savedAtEpochMilli,
        petLevel = build.petLevel
    )

    /** Renvoie `null` si la classe est inconnue (le build est alors ignoré). */
    fun toDomain(dto: SavedBuildDto): SavedBuild? {
        // This check runs first, so a build with an unknown breedId is rejected before any other
        // field is read.
        val characterClass = CharacterClass.byId[dto.breedId] ?: return null
        // Transcendances dont la position et la rune sont reconnues
        val runes = dto.transcendences.mapNotNull { (key, stored) ->
            val position = LoadoutPosition.parse(key) ?: return@mapNotNull null
            // A rune must match both the characteristic id and the tier name, so a known id with
            // an unrecognised tier is dropped silently.
            val rune = TranscendenceRunes.all.firstOrNull {
                it.characteristicId == stored.characteristicId && it.tier.name == stored.tier
            } ?: return@mapNotNull null
            // Runes stay as pairs here because they are filtered against the forges before being
            // turned into a map.
            position to rune
        }
        // Une transcendance est écartée si une forge occupe déjà la même position.
        val forges = dto.forges.mapNotNull { (key, stored) ->
            val position = LoadoutPosition.parse(key) ?: return@mapNotNull null
            // Rolls and exotics are copied as stored, with no validation.
            position to ItemForge(rolls = stored.rolls, exotics = stored.exotics)
        }.toMap()
        // For example, if a position holds both a forge and a rune, only the forge is kept.
        val transcendences = runes
            .filter { (position, _) -> position !in forges }
            .toMap()
        // Unknown characteristic ids and slot names are skipped one entry at a time. A false
        // female flag yields MALE.
        return SavedBuild(
            id = dto.id,
            name = dto.name,
            level = dto.level,
            characterClass = characterClass,
            gender = if (dto.female) Gender.FEMALE else Gender.MALE,
            scrolled = dto.scrolled.mapNotNull { (id, level) ->
                PrimaryCharacteristic.byId[id]?.let { it to level }
            }.toMap(),
            allocated = dto.allocated.mapNotNull { (id, level) ->
                PrimaryCharacteristic.byId[id]?.let { it to level }
            }.toMap(),
            forgemagic = dto.forgemagic,
            itemIds = dto.items.mapNotNull { (name, positions) ->
                EquipmentSlot.entries.firstOrNull { it.name == name }?.let { it to positions }
            }.toMap(),
            forges = forges,
            transcendences = transcendences,
            savedAtEpochMilli = dto.savedAt,
            petLevel = dto.petLevel
        )
    }
}
