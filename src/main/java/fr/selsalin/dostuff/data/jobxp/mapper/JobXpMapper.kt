package fr.selsalin.dostuff.data.jobxp.mapper

import fr.selsalin.dostuff.data.jobxp.dto.JobXpDocumentDto
import fr.selsalin.dostuff.data.jobxp.dto.RecipeXpDto
import fr.selsalin.dostuff.domain.model.jobxp.JobXpData
import fr.selsalin.dostuff.domain.model.jobxp.Profession
import fr.selsalin.dostuff.domain.model.jobxp.XpIngredient
import fr.selsalin.dostuff.domain.model.jobxp.XpItem
import fr.selsalin.dostuff.domain.model.jobxp.XpRecipe

/**
 * Pure mapping from the bundled wire shapes to the domain [JobXpData]. Ingredient pairs are decoded
 * positionally (`[itemId, quantity]`) and an ill-shaped pair is skipped rather than crashing the
 * load.
 */
object JobXpMapper {

    fun toDomain(document: JobXpDocumentDto): JobXpData {
        val professions = document.professions.map { profession ->
            Profession(
                id = profession.id,
                name = profession.nameFr,
                iconId = profession.iconId,
                crafts = profession.crafts,
                gathers = profession.gathers,
            )
        }
        // groupBy keeps input order within each job, and a job with no recipe gets no key.
        val recipesByJob = document.recipes.map(::toRecipe).groupBy { it.jobId }
        // Keys that don't parse as Int, such as "12a", are dropped. If "7" and "07" both parse to
        // 7, toMap keeps the later entry.
        val itemsById = document.items.entries.mapNotNull { (key, item) ->
            val id = key.toIntOrNull() ?: return@mapNotNull null
            id to XpItem(id, item.nameFr, item.iconId, item.level, item.weight)
        }.toMap()
        return JobXpData(
            experienceFloor = document.xpFloor,
            professions = professions,
            recipesByJob = recipesByJob,
            items = itemsById,
        )
    }

    /**
     * A pair [5, 3] becomes item 5 with quantity 3. Elements past the second are ignored.
     */
    private fun toRecipe(dto: RecipeXpDto): XpRecipe = XpRecipe(
        resultId = dto.resultId,
        jobId = dto.jobId,
        level = dto.level,
        slots = dto.slots,
        xpRatio = dto.xpRatio,
        ingredients = dto.ingredients.mapNotNull { pair ->
            if (pair.size < 2) null
            else XpIngredient(itemId = pair[0].toInt(), quantity = pair[1].toInt())
        },
    )
}
