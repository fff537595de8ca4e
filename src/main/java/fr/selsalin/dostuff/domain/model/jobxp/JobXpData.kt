package fr.selsalin.dostuff.domain.model.jobxp

/** Static data for planning: XP floors, professions, recipes per job and items. */
data class JobXpData(
    val experienceFloor: List<Long>,
    val professions: List<Profession>,
    val recipesByJob: Map<Int, List<XpRecipe>>,
    val items: Map<Int, XpItem>,
)
