/*
 * Draws the page that measures how far each item of a chosen saved build (a "stuff") is from a
 * perfect roll. JetsContent holds no state of its own: it reads everything from JetsUiState and
 * sends every user gesture through onAction as a JetsAction. It stacks a top bar with the build
 * picker, an optional error banner, and then exactly one body picked from the state. That body is
 * a notice asking to fill the catalogue, a notice asking to pick or save a build, or the measured
 * board. Display models come from JetsLabels and are cached with remember, keyed on the state
 * fields each one reads.
 */
package fr.selsalin.dostuff.presentation.page.jets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTextButton
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.organism.GapDetailPanel
import fr.selsalin.dostuff.designsystem.organism.GapList
import fr.selsalin.dostuff.designsystem.organism.GapSummary
import fr.selsalin.dostuff.designsystem.organism.SearchableSelect
import fr.selsalin.dostuff.designsystem.template.TopBar
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.build.BuildGaps

/**
 * L'écart de chaque objet d'un stuff au jet parfait.
 *
 * Stateless : reçoit [state] et remonte chaque geste par [onAction]
 */
@Composable
fun JetsContent(
    state: JetsUiState,
    onAction: (JetsAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize()) {
        TopBar { PageMenu(state, onAction) }

        AppDivider()

        // The banner appears only while errorMessage is non-null. The close button only dispatches
        // DismissError, so the banner stays on screen until the state owner clears the message.
        state.errorMessage?.let { message ->
            StatusMessage(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(AppTheme.spacing.medium),
                tone = StatusTone.Error,
            ) {
                AppTextButton(
                    text = "Fermer",
                    onClick = { onAction(JetsAction.DismissError) },
                )
            }
        }

        // Copied into a local so the null check in the when carries over, letting the else branch
        // pass it on as a non-null BuildGaps.
        val gaps = state.gaps
        // Branch order matters: the catalogue check comes first, so the catalogue notice wins even
        // when gaps are already present.
        when {
            !state.isCatalogueReady -> Notice(
                "L'encyclopédie n'a pas encore été remplie ; sans elle il n'y a rien à mesurer.",
            ) {
                AppButton(
                    text = "Remplir l'encyclopédie",
                    onClick = { onAction(JetsAction.Synchronize) },
                )
            }

            // Example: with an empty savedBuilds list the user is sent to the Stuff page to save a
            // build. Otherwise they are only asked to pick one.
            gaps == null -> Notice(
                if (state.savedBuilds.isEmpty()) {
                    "Aucun stuff enregistré. Enregistre-en un depuis la page Stuff pour le mesurer ici."
                } else {
                    "Choisis un stuff pour voir l'écart de chaque objet au jet parfait."
                },
            )

            else -> MeasuredBoard(state, gaps, onAction)
        }
    }
}

/**
 * Menu de page : le titre, puis le choix du stuff à mesurer dans l'encoche
 * [SearchableSelect], qui occupe la largeur restante
 */
@Composable
private fun PageMenu(state: JetsUiState, onAction: (JetsAction) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            AppText("Jets", style = AppTheme.typography.titleMedium, maxLines = 1)
            AppText(
                text = "Écart de chaque objet au jet parfait",
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentMuted,
                maxLines = 1,
            )
        }

        val build = state.build
        // build is read only to serve as a remember key. The option is rebuilt only when build,
        // buildName or savedBuildId change, so selectedBuildOption sees fresh values only through
        // those keys.
        val option = remember(build, state.buildName, state.savedBuildId) {
            JetsLabels.selectedBuildOption(state)
        }
        // The option list is rebuilt only when savedBuilds or buildQuery change. Typing a query
        // therefore refilters the options through SearchBuilds and a new state.
        val options = remember(state.savedBuilds, state.buildQuery) {
            JetsLabels.toBuildOptions(state)
        }
        // L'encoche prend la largeur restante sans être forcée à la remplir
        SearchableSelect(
            label = "Stuff",
            selected = option,
            placeholder = "Choisir un stuff…",
            options = options,
            query = state.buildQuery,
            onQueryChange = { onAction(JetsAction.SearchBuilds(it)) },
            onSelect = { onAction(JetsAction.LoadBuild(it)) },
            searchPlaceholder = "Rechercher un stuff",
            emptyMessage = "Aucun stuff ne correspond.",
            modifier = Modifier.weight(1f, fill = false),
        )
    }
}

/** Centre un [text] (et une [action] optionnelle) quand il n'y a rien à mesurer */
@Composable
private fun Notice(
    text: String,
    action: @Composable () -> Unit = {},
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(AppTheme.spacing.large),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
        ) {
            AppText(
                text = text,
                style = AppTheme.typography.bodyMedium,
                color = AppTheme.colors.contentMuted,
            )
            // The default action is an empty lambda, so a text-only notice such as the "choose a
            // build" one draws nothing under the text.
            action()
        }
    }
}

/**
 * Le tableau mesuré : le résumé, puis la liste des objets à côté de la fiche
 * de l'objet choisi
 */
@Composable
private fun MeasuredBoard(
    state: JetsUiState,
    gaps: BuildGaps,
    onAction: (JetsAction) -> Unit,
) {
    // The summary depends on gaps alone. The rows also depend on the sort order, so changing the
    // order re-sorts them without rebuilding the summary.
    val total = remember(gaps) { JetsLabels.toSummary(gaps) }
    val rows = remember(gaps, state.order) { JetsLabels.toRows(gaps, state.order) }
    val selected = state.selected

    // Highlighting an entry in the summary sends the same Select action as a click in the list.
    // Both end up driving state.selected.
    GapSummary(
        model = total,
        icons = state.itemIcons,
        onHighlight = { onAction(JetsAction.Select(it)) },
    )

    AppDivider()

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // selectedKey is null when nothing is selected, which leaves every row unhighlighted.
        GapList(
            rows = rows,
            icons = state.itemIcons,
            selectedKey = selected?.position?.key,
            onSelect = { onAction(JetsAction.Select(it)) },
            orderLabels = JetsLabels.ORDER_LABELS,
            orderIndex = state.order.ordinal,
            onOrder = { onAction(JetsAction.SetOrder(GapOrder.entries[it])) },
        )

        AppVerticalDivider(Modifier.fillMaxHeight())

        // The let block yields Unit, which is non-null, so the fallback after the elvis runs only
        // when selected is null. Both branches take weight(1f) so the right-hand pane fills the
        // width the list leaves.
        selected?.let { gap ->
            val detail = remember(gap, state.characteristics, state.setNames) {
                JetsLabels.toDetail(gap, state.characteristics, state.setNames)
            }
            GapDetailPanel(
                model = detail,
                itemIcon = state.itemIcons[gap.item.iconId],
                icons = state.characteristicIcons,
                modifier = Modifier.weight(1f),
            )
        } ?: Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            AppText(
                text = "Ce stuff ne porte encore rien.",
                style = AppTheme.typography.bodyMedium,
                color = AppTheme.colors.contentMuted,
            )
        }
    }
}
