/*
 * Declares the closed set of user actions for the job XP guide page: each carries at most one
 * input value, or none for the data objects. A `when` over XpMetierAction can therefore be
 * exhaustive.
 */
package fr.selsalin.dostuff.presentation.page.jobxp

import fr.selsalin.dostuff.domain.model.jobxp.PlanObjective
import fr.selsalin.dostuff.presentation.mvi.UiAction

/** Actions idiomatiques MVI du guide XP métier. */
sealed interface XpMetierAction : UiAction {

  data class SelectProfession(val jobId: Int) : XpMetierAction

  data class SearchProfessions(val text: String) : XpMetierAction

  data class SetCurrentLevel(val level: Int) : XpMetierAction

  /**
   * Current XP, pod budget, per-resource maximum and stale days are nullable, so each of these
   * actions can also carry no value.
   */
  data class SetCurrentXp(val xp: Int?) : XpMetierAction

  data class SetTargetLevel(val level: Int) : XpMetierAction

  data class SetObjective(val objective: PlanObjective) : XpMetierAction

  data class SetUsePrices(val enabled: Boolean) : XpMetierAction

  data class SetReliableOnly(val enabled: Boolean) : XpMetierAction

  data class SetPodBudget(val pods: Int?) : XpMetierAction

  data class SetMaxPerResource(val max: Int?) : XpMetierAction

  data class SetCaptureStaleDays(val days: Int?) : XpMetierAction

  data class SetPlanLocked(val locked: Boolean) : XpMetierAction

  data class Capture(val itemId: Int) : XpMetierAction

  /**
   * As data objects, CaptureNeeded and DismissError get equality and a readable toString without
   * fields, so every dispatch of one compares equal.
   */
  data object CaptureNeeded : XpMetierAction

  data object DismissError : XpMetierAction
}
