/*
 * Turns the job XP guide state and domain enums into French display strings and selector options.
 * professionOptions and selection both read XpMetierUiState and build SelectOption entries with
 * the same "hors craft" detail rule and the same icon lookup by iconId. The other functions are
 * stateless formatters, and several hand number grouping to NumberText. Singular and plural
 * choices treat 0 like 1, and a null result from selection, capped or statusNotice means there is
 * nothing to show.
 */
package fr.selsalin.dostuff.presentation.page.jobxp

import fr.selsalin.dostuff.designsystem.organism.SelectOption
import fr.selsalin.dostuff.domain.model.jobxp.PlanObjective
import fr.selsalin.dostuff.domain.model.jobxp.PlanStatus
import fr.selsalin.dostuff.domain.model.jobxp.Profession
import fr.selsalin.dostuff.presentation.format.NumberText

/** Libellés et options d'affichage du guide XP métier. */
object XpMetierLabels {

  /** Options du sélecteur en cours de frappe, métiers de craft d'abord puis par nom, correspondance surlignée. */
  fun professionOptions(state: XpMetierUiState): List<SelectOption> {
    // Trimming makes a query of only spaces match every profession, and the trimmed length is what
    // sizes the highlight range below.
    val query = state.professionQuery.trim()
    return state.professions
      .filter { query.isEmpty() || it.name.contains(query, ignoreCase = true) }
      .sortedWith(compareByDescending<Profession> { it.crafts }.thenBy { it.name })
      .map { profession ->
        val start = if (query.isEmpty()) -1 else profession.name.indexOf(query, ignoreCase = true)
        SelectOption(
          id = profession.id.toString(),
          name = profession.name,
          detail = if (profession.crafts) "" else "hors craft",
          highlights = if (start >= 0) listOf(start until start + query.length) else emptyList(),
          iconBytes = state.jobIcons[profession.iconId],
        )
      }
  }

  /** Le métier retenu, prêt pour l'accroche du sélecteur. */
  fun selection(state: XpMetierUiState): SelectOption? =
    state.selectedProfession?.let { profession ->
      SelectOption(
        id = profession.id.toString(),
        name = profession.name,
        detail = if (profession.crafts) "" else "hors craft",
        iconBytes = state.jobIcons[profession.iconId],
      )
    }

  fun voyagesDone(count: Int): String =
    if (count <= 1) "$count voyage terminé" else "$count voyages terminés"

  fun objective(objective: PlanObjective): String =
    when (objective) {
      PlanObjective.CHEAPEST -> "Le moins cher"
      PlanObjective.FASTEST -> "Le plus rapide"
      PlanObjective.BALANCED -> "Équilibré"
    }

  /**
   * When from is not below to, the text shows a single level, so (5, 5) and (7, 3) give "Niv. 5"
   * and "Niv. 7", while (5, 12) gives "Niv. 5 a 12".
   */
  fun levelRange(from: Int, to: Int): String = if (from >= to) "Niv. $from" else "Niv. $from a $to"

  fun trip(index: Int, levelFrom: Int, levelTo: Int, weight: Long): String =
    "Voyage $index · Niv. $levelFrom-$levelTo · ${NumberText.grouped(weight)} pods"

  /** Zero and one take the singular, as in [voyagesDone]. */
  fun captureItemsFollowed(count: Int): String =
    if (count <= 1) "$count ressource au prix relevé en HDV" else "$count ressources au prix relevé en HDV"

  /**
   * A trip count of zero or less drops the suffix instead of showing "0 voyages".
   */
  fun resourcesTitle(trips: Int): String =
    if (trips > 0) "Ressources à acheter · $trips voyages" else "Ressources à acheter"

  /**
   * An empty list returns null so callers can skip the line; otherwise the names are joined with
   * commas after the fixed prefix.
   */
  fun capped(names: List<String>): String? =
    names
      .takeIf { it.isNotEmpty() }
      ?.let { "Au-delà de la limite, faute de craft de remplacement : ${it.joinToString(", ")}" }

  /**
   * A null amount is shown as a dash rather than a formatted kamas value.
   */
  fun kamas(kamas: Long?): String = kamas?.let { NumberText.kamas(it) } ?: "-"

  fun number(value: Long): String = NumberText.grouped(value)

  /** Explique le statut sous le bloc d'objectif, pour les cas qui ne donnent pas un plan nu. */
  fun statusNotice(status: PlanStatus): String? =
    when (status) {
      // Only READY yields null, so every other status produces a notice under the objective block.
      PlanStatus.READY -> null
      PlanStatus.NOT_CRAFTABLE ->
        "Ce métier se monte à la forgemagie ou à l'élevage, pas au craft. " +
          "Le plan ne s'applique pas ici."
      PlanStatus.TARGET_NOT_ABOVE_CURRENT ->
        "Choisis un niveau visé plus haut que le niveau actuel."
      PlanStatus.STALLED ->
        "Le craft ne suffit pas à atteindre le niveau visé. " +
          "Le plan va aussi loin que le craft le permet."
    }
}
