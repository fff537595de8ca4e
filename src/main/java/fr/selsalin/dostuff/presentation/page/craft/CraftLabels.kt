/*
 * Turns the craft page's UI state into the French strings and entry models that the design-system
 * organisms display. Small text helpers (levels, counts, pills, badges, kamas) are combined by the
 * mapping functions, each of which reads only the CraftUiState it is given. Plan items, jobs,
 * icons and prices are joined by id through maps built on each call, so nothing is cached between
 * calls. Lookups that find nothing fall back to "-" or null instead of throwing.
 */
package fr.selsalin.dostuff.presentation.page.craft

import fr.selsalin.dostuff.designsystem.organism.CraftIngredientEntry
import fr.selsalin.dostuff.designsystem.organism.CraftJobEntry
import fr.selsalin.dostuff.designsystem.organism.CraftObjectEntry
import fr.selsalin.dostuff.designsystem.organism.HdvVerificationItem
import fr.selsalin.dostuff.designsystem.organism.SelectOption
import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.domain.model.craft.CraftExclusion
import fr.selsalin.dostuff.domain.model.craft.CraftIngredient
import fr.selsalin.dostuff.domain.model.craft.CraftPlanItem
import fr.selsalin.dostuff.domain.model.craft.CraftPriceSource
import fr.selsalin.dostuff.domain.model.craftprofit.CraftReadReason
import fr.selsalin.dostuff.presentation.format.NumberText
import fr.selsalin.dostuff.presentation.search.OptionSearch
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Libellés d'affichage du plan de craft.
 *
 * Ces fonctions ne font que formater / cartographier l'état UI (quantités, coûts, prix manquants).
 */
object CraftLabels {

    /** « niv. 85 » */
    fun levelText(level: Int): String = "niv. $level"

    /** « 12 sur 30 recettes retenues ». */
    fun retainedCount(retained: Int, craftable: Int): String = "$retained sur $craftable recettes retenues"

    /** « 8 ressources · 14 unités ». */
    fun ingredientCount(resourceCount: Int, unitCount: Int): String = "$resourceCount ressources · $unitCount unités"

    /** Pastille « N objets ont une recette ». */
    fun craftablePill(count: Int): String = if (count == 1) "1 objet a une recette" else "$count objets ont une recette"

    /** Pastille « N hors craft ». */
    fun excludedPill(count: Int): String = "$count hors craft"

    /** Sous-titre d'une carte métier : « 3 objets » / « 1 objet » / « aucun objet retenu ». */
    fun jobMeta(retainedCount: Int): String = when (retainedCount) {
        // Zero gets its own wording so an empty job card reads as not retained instead of "0
        // objets".
        0 -> "aucun objet retenu"
        1 -> "1 objet"
        else -> "$retainedCount objets"
    }

    /** Détail d'un objet : « Spécialisation · niv. 85 ». */
    fun objectDetail(typeName: String, level: Int): String = "$typeName · ${levelText(level)}"

    /** Badge d'exclusion d'un objet hors craft. */
    fun badgeOf(exclusion: CraftExclusion): String = when (exclusion) {
        // With no else branch, any new CraftExclusion value must get a label here before this
        // compiles.
        CraftExclusion.QUEST -> "Quête"
        CraftExclusion.BREEDING -> "Élevage"
        CraftExclusion.NO_RECIPE -> "Sans recette"
    }

    /** Origine d'un ingrédient : l'objet porteur s'il est unique, sinon le nombre d'objets. */
    fun requiredBy(ingredient: CraftIngredient, itemNames: Map<Int, String>): String {
        // singleOrNull yields null both for no claims and for several, so an ingredient with zero
        // claims reads "requis par 0 objets".
        val single = ingredient.claims.singleOrNull()
        return if (single != null) {
            // A single claim whose item id is missing from itemNames shows "-".
            itemNames[single.itemId] ?: "-"
        } else {
            "requis par ${ingredient.claims.size} objets"
        }
    }

    /** Quantité nécessaire : « × 3 ». */
    fun quantityText(quantity: Int): String = "× $quantity"

    /** Options du sélecteur de build, déjà filtrées par la recherche. */
    fun toBuildOptions(state: CraftUiState): List<SelectOption> = OptionSearch
        .filter(state.builds.map { it.toBuildOption() }, state.buildQuery)

    /** Option du build sélectionné, s'il y en a un. */
    fun selectedBuildOption(state: CraftUiState): SelectOption? = state.selectedBuild?.toBuildOption()

    /**
     * The build level goes through levelText, so a level-85 build gets the detail « niv. 85 ».
     */
    private fun SavedBuild.toBuildOption() = SelectOption(
        id = id,
        name = name,
        detail = levelText(level),
    )

    /**
     * Without a plan, no job cards are shown. Otherwise there is one card per job demand, in plan
     * order. A card is active only when retainedCount is above zero, and an unknown jobId gives
     * the name "-" and no icon.
     */
    fun toJobEntries(state: CraftUiState): List<CraftJobEntry> {
        val plan = state.plan ?: return emptyList()
        return plan.jobs.map { demand ->
            val job = state.jobsById[demand.jobId]
            CraftJobEntry(
                id = demand.jobId,
                name = job?.name ?: "-",
                icon = job?.let { state.jobIcons[it.iconId] },
                levelText = demand.requiredLevel?.let { levelText(it) },
                meta = jobMeta(demand.retainedCount),
                isActive = demand.retainedCount > 0,
            )
        }
    }

    fun toObjectEntries(state: CraftUiState): List<CraftObjectEntry> {
        // Plan items are indexed by item id so each displayed item finds its entry in one lookup.
        // With no plan the map is empty, so every item takes the non-craftable branch with the
        // NO_RECIPE badge « Sans recette ».
        val planById = state.plan?.items?.associateBy { it.itemId } ?: emptyMap()
        return state.items.map { item ->
            when (val planItem = planById[item.id]) {
                is CraftPlanItem.Craftable -> {
                    // The job and its level come from the recipe, and selection follows
                    // retainedItemIds. Non-craftable items are never selected.
                    val job = state.jobsById[planItem.recipe.jobId]
                    CraftObjectEntry(
                        id = item.id,
                        name = item.name,
                        detail = objectDetail(item.typeName, item.level),
                        icon = state.icons[item.iconId],
                        jobIcon = job?.let { state.jobIcons[it.iconId] },
                        jobText = job?.name ?: "-",
                        jobLevelText = levelText(planItem.recipe.jobLevel),
                        badge = null,
                        isCraftable = true,
                        isSelected = item.id in state.retainedItemIds,
                    )
                }
                else -> CraftObjectEntry(
                    id = item.id,
                    name = item.name,
                    detail = objectDetail(item.typeName, item.level),
                    icon = state.icons[item.iconId],
                    jobIcon = null,
                    jobText = null,
                    jobLevelText = null,
                    badge = badgeOf((planItem as? CraftPlanItem.NotCraftable)?.exclusion ?: CraftExclusion.NO_RECIPE),
                    isCraftable = false,
                    isSelected = false,
                )
            }
        }
    }

    fun toIngredientEntries(state: CraftUiState): List<CraftIngredientEntry> {
        // associate and associateBy keep the last entry for a duplicate id, so a repeated item or
        // resource id uses its final name or price.
        val itemNames = state.items.associate { it.id to it.name }
        val prices = state.pricing.ingredients.associateBy { it.resourceId }
        // Rows follow sortedIngredients, so the order is decided in the state and not here.
        return state.sortedIngredients.map { ingredient ->
            val price = prices[ingredient.resourceId]
            // missingPrice is true both when the resource has no pricing row and when its row has
            // a null cost.
            CraftIngredientEntry(
                id = ingredient.resourceId,
                name = ingredient.name.ifBlank { "-" },
                detail = requiredBy(ingredient, itemNames),
                icon = state.icons[ingredient.iconId],
                levelText = levelText(ingredient.level),
                quantityText = quantityText(ingredient.totalQuantity),
                costText = kamas(price?.cost, state.priceSource),
                unitPriceText = price?.unitPrice?.let {
                    // A formatter is built for each priced row, with French separators and at most
                    // two decimals. For example, 1234.5 becomes 1 234,5 with the French grouping
                    // space, followed by " K/u".
                    DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.FRANCE)).format(it) + " K/u"
                },
                costHint = if (state.priceSource == CraftPriceSource.HDV) {
                    "Coût des lots nécessaires pour ${ingredient.totalQuantity} unités, surplus inclus."
                } else {
                    "Prix moyen × ${ingredient.totalQuantity} unités."
                },
                missingPrice = price?.cost == null,
            )
        }
    }

    /** Coût en kamas, préfixé de « ≈ » pour un prix moyen ; « — » sans prix. */
    fun kamas(amount: Long?, source: CraftPriceSource): String {
        // A null amount shows the dash whatever the source is.
        if (amount == null) return "—"
        // Only AVERAGE prices get the approximation prefix. For example, 1500 with AVERAGE gives
        // "≈ " followed by NumberText.kamas(1500), while HDV gives the bare amount.
        val prefix = if (source == CraftPriceSource.AVERAGE) "≈ " else ""
        return "$prefix${NumberText.kamas(amount)}"
    }

    fun verificationItems(state: CraftUiState): List<HdvVerificationItem> {
        // Plan ingredients are indexed by resource id so each pricing row can find its name and
        // icon.
        val resources = state.plan?.ingredients?.associateBy { it.resourceId } ?: emptyMap()
        // Rows keep the order of the pricing list. A row is listed only when it has a read reason
        // and its resource is also in the plan; all other rows are dropped.
        return state.pricing.ingredients.mapNotNull { price ->
            val reason = price.readReason ?: return@mapNotNull null
            val resource = resources[price.resourceId] ?: return@mapNotNull null
            // A blank resource name falls back to the id, so resource 42 shows "Objet 42".
            HdvVerificationItem(
                itemId = price.resourceId,
                name = resource.name.ifBlank { "Objet ${price.resourceId}" },
                icon = state.icons[resource.iconId],
                reason = when (reason) {
                    // Each read reason maps to one fixed label. As with badgeOf, a new
                    // CraftReadReason value needs a branch here.
                    CraftReadReason.MISSING -> "Prix HDV manquant"
                    CraftReadReason.AVERAGE -> "Prix moyen uniquement"
                    CraftReadReason.STALE -> "Relevé ancien"
                },
            )
        }
    }
}
