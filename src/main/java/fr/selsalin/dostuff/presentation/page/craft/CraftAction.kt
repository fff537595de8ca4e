package fr.selsalin.dostuff.presentation.page.craft

import fr.selsalin.dostuff.domain.model.craft.CraftPriceSource
import fr.selsalin.dostuff.presentation.mvi.UiAction

/**
 * Sealed, so a `when` over CraftAction can be exhaustive. Adding an action makes every such `when`
 * fail to compile until it handles the new case.
 */
sealed interface CraftAction : UiAction {
    /**
     * Changement du texte de recherche des builds.
     */
    data class SearchBuilds(val text: String) : CraftAction

    /**
     * Sélection d'un build.
     */
    data class SelectBuild(val id: String) : CraftAction

    /**
     * Carries no data. As a data object it has a single instance, so equality checks against it
     * always hold.
     */
    data object Tick : CraftAction

    // Masque l'erreur affichée.
    data object DismissError : CraftAction

    /**
     * Bascule la sélection d'un ingrédient.
     */
    data class Toggle(val itemId: Int) : CraftAction

    /**
     * Retient tous les ingrédients.
     */
    data object RetainAll : CraftAction

    // Ne retient aucun ingrédient.
    data object RetainNone : CraftAction

    /**
     * Tri des ingrédients dans la liste.
     *
     * @property order L'ordre de tri choisi
     */
    data class SetOrder(val order: CraftIngredientOrder) : CraftAction

    /**
     * Choix de la source des prix.
     */
    data class SetPriceSource(val source: CraftPriceSource) : CraftAction

    // Ancienneté des prix, en jours ; peut être nulle.
    data class SetStaleDays(val days: Int?) : CraftAction

    // Suivi du prix d'un item.
    data class Follow(val itemId: Int) : CraftAction

    // Suivi de tous les items nécessaires.
    data object FollowNeeded : CraftAction
}
