/*
 * Gathers every action the craft profit screen can send into one sealed hierarchy under UiAction,
 * so a `when` over CraftProfitAction is checked for exhaustiveness. Actions with data are data
 * classes, and payload-free ones are data objects.
 */
package fr.selsalin.dostuff.presentation.page.craftprofit

import fr.selsalin.dostuff.domain.model.craftprofit.CraftRanking
import fr.selsalin.dostuff.presentation.mvi.UiAction

sealed interface CraftProfitAction : UiAction {
    data class SelectProfession(
        val id: Int,
    ) : CraftProfitAction

    data class SearchProfessions(
        val text: String,
    ) : CraftProfitAction

    data class SetMinimumLevel(
        val level: Int,
    ) : CraftProfitAction

    data class SetMaximumLevel(
        val level: Int,
    ) : CraftProfitAction

    data class SetRanking(
        val ranking: CraftRanking,
    ) : CraftProfitAction

    /**
     * Nullable, so null is a separate setting from every day count, zero included.
     */
    data class SetStaleDays(
        val days: Int?,
    ) : CraftProfitAction

    data class SetReliableOnly(
        val enabled: Boolean,
    ) : CraftProfitAction

    data class SetAtMyLevel(
        val enabled: Boolean,
    ) : CraftProfitAction

    data class SelectResult(
        val id: Int,
    ) : CraftProfitAction

    data class SetCraftCount(
        val count: Int,
    ) : CraftProfitAction

    data class Follow(
        val id: Int,
    ) : CraftProfitAction

    /**
     * Unlike Follow, it takes no id.
     */
    data object FollowNeeded : CraftProfitAction

    data object Tick : CraftProfitAction

    data object DismissError : CraftProfitAction
}
