/*
 * Renders the craft page. It is a column with an optional error banner on top, then either a
 * notice or the workshop. The notice is chosen in this order: catalogue not ready, no saved build,
 * recipes missing. The workshop stacks a header (build picker and summary pills), a band of job
 * entries, and then the object list beside or above the ingredient side, depending on the
 * available width. Every displayed list is derived from CraftUiState through CraftLabels, and
 * every gesture is turned into a CraftAction passed to onAction. The composables keep no mutable
 * state, only remembered derivations and callbacks.
 */
package fr.selsalin.dostuff.presentation.page.craft

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.organism.CraftIngredientList
import fr.selsalin.dostuff.designsystem.organism.CraftJobBand
import fr.selsalin.dostuff.designsystem.organism.CraftObjectList
import fr.selsalin.dostuff.designsystem.organism.SearchableSelect
import fr.selsalin.dostuff.designsystem.template.TopBar
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Workshop planned from one saved build and the cached crafting catalogue. */
@Composable
fun CraftContent(
  state: CraftUiState,
  onAction: (CraftAction) -> Unit,
  modifier: Modifier = Modifier,
  onOpenSettings: () -> Unit = {},
) {
  Column(modifier = modifier.fillMaxSize().background(AppTheme.colors.background)) {
    // The banner sits above whichever branch follows rather than replacing it. Closing it only
    // sends DismissError, so it stays visible until the state clears errorMessage.
    state.errorMessage?.let { message ->
      StatusMessage(
        text = message,
        modifier =
          Modifier.padding(
            horizontal = AppTheme.spacing.medium,
            vertical = AppTheme.spacing.small,
          ),
        tone = StatusTone.Error,
        action = {
          AppIconButton(
            icon = AppIcons.close,
            contentDescription = "Fermer",
            onClick = { onAction(CraftAction.DismissError) },
          )
        },
      )
    }
    when {
      // Branch order decides precedence. With the catalogue not ready and no saved builds, the
      // catalogue notice is shown, not the empty-build one. Each branch takes weight 1f so it
      // fills the height left under the banner.
      !state.isCatalogueReady ->
        Notice(
          title = "L'encyclopédie n'a pas encore été remplie",
          text =
            "Les recettes viennent du cache local. Remplis-le une fois depuis les Réglages ou la " +
              "page Encyclopédie, puis tout se lit hors ligne.",
          modifier = Modifier.weight(1f),
        )
      state.isEmpty ->
        Notice(
          title = "Aucun stuff enregistré",
          text =
            "Monte un stuff dans la page Stuff, enregistre-le, et son plan de craft t'attendra ici.",
          modifier = Modifier.weight(1f),
        )
      // This branch is reached only when the catalogue is ready and at least one build exists, but
      // the recipe catalogue is absent.
      !state.hasRecipeCatalogue ->
        Notice(
          title = "Les recettes ne sont pas encore dans le cache",
          text =
            "Le cache a été rempli avant que les recettes n'y soient écrites. Relance la " +
              "synchronisation des données de jeu dans les Réglages.",
          modifier = Modifier.weight(1f),
        )
      else -> Workshop(state, onAction, onOpenSettings, Modifier.weight(1f))
    }
  }
}

@Composable
private fun Workshop(
  state: CraftUiState,
  onAction: (CraftAction) -> Unit,
  onOpenSettings: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(modifier = modifier.fillMaxSize()) {
    Header(state, onAction)
    AppDivider(color = AppTheme.colors.outlineVariant)
    // Keyed on the whole state, so the job entries are rebuilt whenever any field of state changes
    // by equality, not only the job-related ones.
    val jobEntries = remember(state) { CraftLabels.toJobEntries(state) }
    CraftJobBand("Métiers", jobEntries)
    AppDivider(color = AppTheme.colors.outlineVariant)
    BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
      // At or above nineteen section spacings of width, the two panes share a row with weights
      // 1.08 to 1. The object list then gets 1.08 / 2.08, about 52% of the width. Below that width
      // they stack, with objects taking 32% and ingredients 68% of the height.
      if (maxWidth >= AppTheme.spacing.section * 19) {
        Row(modifier = Modifier.fillMaxSize()) {
          Objects(state, onAction, Modifier.weight(1.08f).fillMaxHeight())
          AppVerticalDivider(color = AppTheme.colors.outlineVariant)
          Ingredients(state, onAction, onOpenSettings, Modifier.weight(1f).fillMaxHeight())
        }
      } else {
        Column(modifier = Modifier.fillMaxSize()) {
          Objects(state, onAction, Modifier.weight(0.32f).fillMaxWidth())
          AppDivider(color = AppTheme.colors.outlineVariant)
          Ingredients(state, onAction, onOpenSettings, Modifier.weight(0.68f).fillMaxWidth())
        }
      }
    }
  }
}

@Composable
private fun Objects(
  state: CraftUiState,
  onAction: (CraftAction) -> Unit,
  modifier: Modifier,
) {
  // The counter text is empty when there is no plan, so the list header shows no count.
  val planCounter = state.plan?.let { CraftLabels.retainedCount(it.retainedCount, it.craftableCount) }.orEmpty()
  val entries = remember(state) { CraftLabels.toObjectEntries(state) }
  // Remembering on onAction keeps these lambdas the same instances across recompositions while
  // onAction is unchanged. The list therefore receives stable callbacks. Each one only forwards a
  // CraftAction.
  val onToggle = remember(onAction) { { row: Int -> onAction(CraftAction.Toggle(row)) } }
  val onRetainAll = remember(onAction) { { onAction(CraftAction.RetainAll) } }
  val onRetainNone = remember(onAction) { { onAction(CraftAction.RetainNone) } }
  CraftObjectList(
    title = "Le build",
    countText = planCounter,
    allLabel = "Tout",
    noneLabel = "Aucun",
    entries = entries,
    onToggle = onToggle,
    onSelectAll = onRetainAll,
    onSelectNone = onRetainNone,
    modifier = modifier,
  )
}

@Composable
private fun Ingredients(
  state: CraftUiState,
  onAction: (CraftAction) -> Unit,
  onOpenSettings: () -> Unit,
  modifier: Modifier,
) {
  val plan = state.plan
  Column(modifier = modifier) {
    // The pricing panel appears only when a plan exists and it has at least one ingredient line.
    if (plan != null && plan.ingredients.isNotEmpty()) {
      CraftPricingPanel(state = state, onAction = onAction, onOpenSettings = onOpenSettings)
    }
    val entries = remember(state) { CraftLabels.toIngredientEntries(state) }
    // The count is empty when there is no plan or when the derived entries list is empty, even if
    // plan.ingredients is not. Otherwise it combines the ingredient line count with the plan's
    // unit total.
    val counter =
      plan
        ?.takeIf { entries.isNotEmpty() }
        ?.let { CraftLabels.ingredientCount(it.ingredients.size, it.unitTotal) }
        .orEmpty()
    // These labels are both the displayed options and the keys mapped back to
    // CraftIngredientOrder, so they must match the strings tested below.
    val options = listOf("Quantité", "Niveau")
    val selected =
      when (state.order) {
        CraftIngredientOrder.QUANTITY -> "Quantité"
        CraftIngredientOrder.LEVEL -> "Niveau"
      }
    val onOrderChange =
      remember(onAction) {
        { option: String ->
          val order = if (option == "Niveau") CraftIngredientOrder.LEVEL else CraftIngredientOrder.QUANTITY
          onAction(CraftAction.SetOrder(order))
        }
      }
    CraftIngredientList(
      title = "Ingrédients",
      countText = counter,
      orders = options,
      selectedOrder = selected,
      onSelectOrder = onOrderChange,
      entries = entries,
      emptyText = "Aucun objet retenu. Sélectionne un objet à gauche pour voir ses ingrédients.",
      modifier = Modifier.weight(1f).fillMaxWidth(),
    )
  }
}

@Composable
private fun Header(state: CraftUiState, onAction: (CraftAction) -> Unit) {
  BoxWithConstraints {
    // Uses the same width threshold as the workshop split, measured against the header's own
    // constraints. The pills therefore appear only on wide layouts.
    val showSummary = maxWidth >= AppTheme.spacing.section * 19
    TopBar {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.large),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        AppText(text = "Craft", style = AppTheme.typography.titleMedium, maxLines = 1)
        // The selected option is recomputed only when the build list or the selected id changes.
        // The filtered options below are recomputed only when the build list or the search query
        // changes.
        val buildOptions = remember(state.builds, state.selectedBuildId) {
          CraftLabels.selectedBuildOption(state)
        }
        val availableBuilds = remember(state.builds, state.buildQuery) {
          CraftLabels.toBuildOptions(state)
        }
        val onSearchChange = remember(onAction) { { query: String -> onAction(CraftAction.SearchBuilds(query)) } }
        val onBuildSelect = remember(onAction) { { value: String -> onAction(CraftAction.SelectBuild(value)) } }
        SearchableSelect(
          label = "Build",
          selected = buildOptions,
          placeholder = "Choisir un build",
          options = availableBuilds,
          query = state.buildQuery,
          onQueryChange = onSearchChange,
          onSelect = onBuildSelect,
          searchPlaceholder = "Rechercher un build",
          emptyMessage = "Aucun build ne correspond",
        )
        // The weighted spacer takes the leftover row width, pushing the summary pills to the
        // trailing edge.
        Spacer(Modifier.weight(1f))
        if (showSummary) {
          // Without a plan no pills are drawn, even on a wide layout. With one, the craftable
          // count is shown in success colours and the excluded count in warning colours.
          state.plan?.let { plan ->
            SummaryPill(
              text = CraftLabels.craftablePill(plan.craftableCount),
              container = AppTheme.colors.successMuted,
              content = AppTheme.colors.success,
            )
            SummaryPill(
              text = CraftLabels.excludedPill(plan.excludedCount),
              container = AppTheme.colors.warningMuted,
              content = AppTheme.colors.warning,
            )
          }
        }
      }
    }
  }
}

@Composable
private fun SummaryPill(text: String, container: Color, content: Color) {
  // CircleShape on a wider-than-tall text box gives fully rounded ends, producing a pill. The
  // hairline vertical padding keeps it close to the text height.
  AppText(
    text = text,
    modifier =
      Modifier.background(container, CircleShape)
        .padding(
          horizontal = AppTheme.spacing.small,
          vertical = AppTheme.spacing.hairline,
        ),
    style = AppTheme.typography.labelSmall,
    color = content,
    maxLines = 1,
  )
}

@Composable
private fun Notice(title: String, text: String, modifier: Modifier = Modifier) {
  // Title and text are grouped in the vertical centre with a medium gap between them, inside
  // section padding on every side.
  Column(
    modifier = modifier.fillMaxSize().padding(AppTheme.spacing.section),
    verticalArrangement =
      Arrangement.spacedBy(AppTheme.spacing.medium, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    AppText(text = title, style = AppTheme.typography.titleMedium)
    AppText(
      text = text,
      style = AppTheme.typography.bodySmall,
      color = AppTheme.colors.contentMuted,
      textAlign = TextAlign.Center,
    )
  }
}
