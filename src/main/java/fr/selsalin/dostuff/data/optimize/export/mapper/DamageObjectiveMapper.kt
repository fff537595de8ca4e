/*
 * Turns a damage objective's strike into a serializable DTO tree, copying numbers directly and
 * reducing choice values to their names. toDto builds the source DTO and hands each regular and
 * critical line to lineDto, and each zone, the strike's own and any per-line one, to zoneDto. The
 * mapper holds no state, so its calls need no particular order. Export fails with an exception as
 * soon as any line's element selector is None.
 */
package fr.selsalin.dostuff.data.optimize.export.mapper

import fr.selsalin.dostuff.data.optimize.export.dto.DamageLineDto
import fr.selsalin.dostuff.data.optimize.export.dto.DamageObjectiveDto
import fr.selsalin.dostuff.data.optimize.export.dto.DamageSourceDto
import fr.selsalin.dostuff.data.optimize.export.dto.DamageZoneDto
import fr.selsalin.dostuff.domain.model.damage.AttackZone
import fr.selsalin.dostuff.domain.model.damage.DamageLine
import fr.selsalin.dostuff.domain.model.damage.DamageSource
import fr.selsalin.dostuff.domain.model.damage.ElementSelector
import fr.selsalin.dostuff.domain.model.optimize.DamageObjective

/**
 * Sérialise un [DamageObjective] en [DamageObjectiveDto].
 *
 * Les variantes de critique sont portées ligne par ligne, à plat.
 *
 * Seuls les choix techniques se convertissent (enums en noms, [ElementSelector] en nom d'élément
 * ou `BEST` / `WORST`) ; les nombres passent tels quels.
 */
object DamageObjectiveMapper {

    /**
     * Only the objective's strike is read, so the result always carries exactly one source;
     * criticalLines stays null when the strike has none instead of becoming an empty list.
     */
    fun toDto(question: DamageObjective): DamageObjectiveDto {
        val strike: DamageSource = question.strike
        return DamageObjectiveDto(
            source = DamageSourceDto(
                id = strike.identifier,
                name = strike.name,
                kind = strike.kind.name,
                family = strike.family.name,
                cost = strike.actionPointCost,
                minimumRange = strike.minimumRange,
                maximumRange = strike.maximumRange,
                castsPerTurn = strike.maximumCastsPerTurn,
                castsPerTarget = strike.maximumCastsPerTarget,
                criticalRate = strike.criticalRate,
                criticalBonus = strike.criticalBonus,
                zone = zoneDto(strike.zone),
                lines = strike.lines.map(::lineDto),
                criticalLines = strike.criticalLines?.map(::lineDto),
                lineOfSight = strike.needsLineOfSight,
                castInLine = strike.castInLine,
                castInDiagonal = strike.castInDiagonal,
                baseBonus = strike.baseDamageBonus,
                flatBonus = strike.flatDamageBonus,
                criticalRateBonus = strike.criticalRateBonus,
                minimumLevel = strike.minimumPlayerLevel,
                breed = strike.requiredBreedId,
                grade = strike.grade,
            ),
        )
    }

    private fun lineDto(line: DamageLine): DamageLineDto {
        // A fixed element exports its own name, Best and Worst become the literal markers, and
        // None throws IllegalArgumentException, which aborts the whole toDto call rather than
        // skipping the line.
        val element = when (val selector = line.element) {
            is ElementSelector.Fixed -> selector.element.name
            ElementSelector.Best -> "BEST"
            ElementSelector.Worst -> "WORST"
            ElementSelector.None -> throw IllegalArgumentException(
                "Une ligne sans élément ne peut pas être exportée comme frappe.",
            )
        }
        // A line without its own zone keeps a null zone; a present one goes through zoneDto
        // exactly like the strike's zone.
        return DamageLineDto(
            nature = line.nature.name,
            element = element,
            scaling = line.scaling.name,
            minimum = line.minimumRoll,
            maximum = line.maximumRoll,
            effectId = line.effectId,
            zone = line.zone?.let(::zoneDto),
        )
    }

    /**
     * Two fields are renamed on export: the degression step percent becomes step and the maximum
     * application count becomes count.
     */
    private fun zoneDto(zone: AttackZone): DamageZoneDto = DamageZoneDto(
        shape = zone.shape.name,
        radius = zone.radius,
        minimumRadius = zone.minimumRadius,
        step = zone.degressionStepPercent,
        count = zone.maximumApplications,
    )
}
