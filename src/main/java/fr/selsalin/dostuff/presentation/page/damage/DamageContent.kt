/*
 * Composes the Damage comparator page from a DamageUiState and sends the user's choices back as
 * DamageAction values through the single onAction callback. DamageContent hands one lambda per
 * slot to BuilderLayout: a sources list used only in LIST view, a report pane, a hypotheses and
 * target area, a menu with the build picker, and a header with the order and view controls. The
 * report pane shows, in priority order, encyclopedia status, build status, loading, the grid of
 * source cards, or the selected source's report. Small top-level helpers turn onAction into typed
 * callbacks, and call sites wrap them in remember keyed on onAction so the same instance survives
 * recomposition.
 */
package fr.selsalin.dostuff.presentation.page.damage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppProgressIndicator
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.GradeSelector
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.molecule.SourceCard
import fr.selsalin.dostuff.designsystem.molecule.SourceCardWidth
import fr.selsalin.dostuff.designsystem.molecule.SourceRow
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.organism.CharacteristicSheet
import fr.selsalin.dostuff.designsystem.organism.DamageReportPanel
import fr.selsalin.dostuff.designsystem.organism.SearchableSelect
import fr.selsalin.dostuff.designsystem.organism.TargetProfilePanel
import fr.selsalin.dostuff.designsystem.organism.boardWidth
import fr.selsalin.dostuff.designsystem.template.BuilderLayout
import fr.selsalin.dostuff.designsystem.template.TopBar
import fr.selsalin.dostuff.designsystem.template.panePadding
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.designsystem.theme.Spacing
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability

/** An empty composable slot. */
private val EmptyContent: @Composable () -> Unit = {}

/** The "Hypothèses" section title. */
@Composable
private fun HypothesesTitle() {
    AppText(
        text = "Hypothèses",
        style = AppTheme.typography.titleSmall,
    )
}

/**
 * Stateless entry point: it only reads state and reports changes through onAction, so the caller
 * must supply a new DamageUiState for anything on screen to change.
 */
@Composable
fun DamageContent(
    state: DamageUiState,
    onAction: (DamageAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each pane is a composable lambda, composed only where the layout invokes it. The sources
    // list stands in the side pane only in LIST view; the grid takes the report pane instead.
    BuilderLayout(
        sheet = { SourcesPane(state, onAction) },
        board = { ReportPane(state, onAction) },
        picker = EmptyContent,
        isPicking = false,
        modifier = modifier,
        combat = {
            HypothesisListHost(state, onAction)
            SheetPane(state, onAction)
        },
        menu = { PageMenu(state, onAction) },
        sheetHeader = { PanelHeader(state, onAction) },
        showSheet = state.view == SourceView.LIST,
    )
}

// Target profile and characteristic sheet; shows nothing until stats are available.
@Composable
private fun SheetPane(state: DamageUiState, onAction: (DamageAction) -> Unit) {
    // Only the characteristic sheet needs stats, but this early return also hides the target panel
    // until stats is non-null.
    val stats = state.stats ?: return
    Column(Modifier.fillMaxWidth()) {
        // Not wrapped in remember, so the target model is rebuilt on every recomposition of
        // SheetPane from the four target fields.
        val target = DamageLabels.targetPanel(
            kind = state.targetKind,
            values = state.targetValues,
            flatReduction = state.targetFlatReduction,
            incomingPercent = state.targetIncomingPercent,
        )
        val icons = DamageLabels.targetIcons(state.elementIcons)
        // The panel reports target kinds and shortcuts as Int positions; the sheet helpers below
        // map them to TargetKind.entries and TargetShortcut.entries by index, so the panel's
        // option order must match those enums.
        TargetProfilePanel(
            model = target,
            icons = icons,
            onKind = remember(onAction) { { kind: Int -> sheetSetTargetKind(onAction, kind) } },
            onPreset = remember(onAction) { { slot: Int -> sheetApplyShortcut(onAction, slot) } },
            onValueChange = remember(onAction) {
                { key: Int, value: Int? -> sheetSetTargetValue(onAction, key, value) }
            },
            modifier = Modifier.padding(
                start = panePadding,
                top = AppTheme.spacing.medium,
                end = panePadding,
            ),
        )
        // Horizontal inset goes in horizontalPadding, not the modifier, so the modifier adds only top
        // spacing.
        CharacteristicSheet(
            sheet = DamageLabels.sheet(stats, state.characteristics),
            characteristicIcons = state.characteristicIcons,
            modifier = Modifier.padding(top = AppTheme.spacing.medium),
            horizontalPadding = panePadding,
        )
    }
}

/**
 * Top menu row holding the page title and the saved-build picker, with spacing.large between
 * items.
 */
@Composable
private fun PageMenu(
    state: DamageUiState,
    onAction: (DamageAction) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In GRID view the order and view controls are also placed here, ahead of the title.
        if (state.view == SourceView.GRID) SourceControls(state, onAction)
        AppText("Dégâts", style = AppTheme.typography.titleMedium, maxLines = 1)
        // Recomputed only when build, buildName or savedBuildId change; any other state field that
        // selectedBuildOption reads is picked up only when one of these keys changes.
        val selectedOption = remember(state.build, state.buildName, state.savedBuildId) {
            DamageLabels.selectedBuildOption(state)
        }
        // Likewise rebuilt only when savedBuilds or buildQuery change, even though toBuildOptions
        // receives the whole state.
        val buildOptions = remember(state.savedBuilds, state.buildQuery) {
            DamageLabels.toBuildOptions(state)
        }
        // weight(1f, fill = false) lets the picker take at most the width left after the title and
        // controls without being stretched to fill it; typing sends SearchBuilds and picking an
        // option sends LoadBuild with that option's string.
        SearchableSelect(
            label = "Build",
            selected = selectedOption,
            placeholder = "Choisir un build",
            options = buildOptions,
            query = state.buildQuery,
            onQueryChange = remember(onAction) { searchBuildsHandler(onAction) },
            onSelect = remember(onAction) { loadBuildHandler(onAction) },
            searchPlaceholder = "Rechercher un build",
            emptyMessage = "Aucun build ne correspond",
            modifier = Modifier.weight(1f, fill = false),
        )
    }
}

/**
 * Header of the side pane, reached through PanelHeader as the sheetHeader slot; it places the same
 * controls as the GRID menu inside a TopBar.
 */
@Composable
private fun SourcesHeader(
    state: DamageUiState,
    onAction: (DamageAction) -> Unit,
) = TopBar { PanelControls(state, onAction) }

/**
 * Two segmented controls: the first sends SetOrder with a SourceOrder, the second sends SetView,
 * which switches DamageContent between the sources list and the grid.
 */
@Composable
private fun SourceControls(
    state: DamageUiState,
    onAction: (DamageAction) -> Unit,
) {
    val spacing = AppTheme.spacing
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onSelect is remembered per onAction, so recomposition reuses the same lambda unless
        // onAction itself changes.
        SegmentedControl(
            options = SourceOrder.entries,
            selected = state.order,
            onSelect = remember(onAction) { setOrderHandler(onAction) },
            label = DamageLabels::orderLabel,
        )
        // Unlike the order control, the view control also shows an icon per option from
        // DamageLabels::viewIcon.
        SegmentedControl(
            options = SourceView.entries,
            selected = state.view,
            onSelect = remember(onAction) { setViewHandler(onAction) },
            label = DamageLabels::viewLabel,
            icon = DamageLabels::viewIcon,
        )
    }
}

// Hypotheses pane of the damage screen: a top bar, then a labelled melee/ranged selector.
@Composable
private fun HypothesesPane(state: DamageUiState, onAction: (DamageAction) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        TopBar { HypothesesTitle() }
        // The TopBar above spans the full width; this inner column adds the side inset and bottom
        // spacing only to the range label and selector.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = panePadding, end = panePadding, bottom = AppTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            AppText(text = "Portée", style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentSubtle)
            // Options run true then false, so Mêlée is listed before Distance. The change callback is
            // remembered per onAction, so it stays the same instance across recompositions until
            // onAction changes. The label lambda captures nothing and needs no key.
            SegmentedControl(
                options = listOf(true, false),
                selected = state.isMelee,
                onSelect = remember(onAction) { { value: Boolean -> hypothesesSetMelee(onAction, value) } },
                label = remember { { value: Boolean -> hypothesesLabel(value) } },
            )
        }
    }
}

/**
 * Side-pane list of sources; the branches are tried in order: no build shows nothing, loading
 * shows a centred spinner, an empty list shows a warning, otherwise sources are grouped by origin
 * in SourceOrigin declaration order.
 */
@Composable
private fun SourcesPane(state: DamageUiState, onAction: (DamageAction) -> Unit) {
  Column(
    modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.spacing.small),
    verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
    horizontalAlignment = Alignment.Start,
  ) {
    when {
      !state.hasBuild -> Unit // aucun build : rien à afficher
      state.isLoading ->
        Box(
          modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.medium),
          contentAlignment = Alignment.Center,
        ) { AppProgressIndicator() }
      // Same wording as the grid's empty state: with hasSpells true it reports a build without
      // weapons and without class spells; with false it adds a title and asks to resynchronise the
      // encyclopedia.
      state.sources.isEmpty() ->
        Box(
          modifier = Modifier
            .padding(horizontal = panePadding),
        ) {
          StatusMessage(
            text =
              if (state.hasSpells) {
                "Ce build ne porte aucune arme et aucun sort n'a été trouvé pour sa classe."
              } else {
                "Le cache a été rempli avant que les sorts n'y soient écrits. Relance la synchronisation de l'encyclopédie."
              },
            tone = StatusTone.Warning,
            title = if (state.hasSpells) null else "Aucun sort dans le cache",
          )
        }
      else ->
        SourceOrigin.entries.forEach { origin ->
          val entries = state.sourcesOf(origin)
          // An origin with no sources emits nothing, not even its heading.
          if (entries.isNotEmpty()) {
            // Origin headings appear only when state.hasSeveralRuns is true; otherwise the rows
            // follow one another unlabelled.
            if (state.hasSeveralRuns) SourcesRunHeading(
              label = DamageLabels.originLabel(origin),
            )
            // Clicking a row sends SelectSource with entry.key, and the row is highlighted when
            // that key equals the selected source's key; element icons come from the keys of the
            // report's normal byElement map, and mapNotNull drops elements that have no icon in
            // state.elementIcons.
            entries.forEach { entry ->
              SourceRow(
                name = entry.source.name,
                subtitle = entry.subtitle,
                apCost = entry.source.actionPointCost,
                onClick = { onAction(DamageAction.SelectSource(entry.key)) },
                onHover = sourcesPaneToggle,
                iconBytes = state.iconOf(entry),
                elementIcons = entry.report.normal.byElement.keys.mapNotNull(state.elementIcons::get),
                metric = DamageLabels.metricOf(entry, state.order),
                selected = entry.key == state.selected?.key,
                restriction = entry.restriction,
              )
            }
          }
        }
    }
  }
}

/**
 * Uppercased single-line origin label above a divider; the list uses the default panePadding inset
 * while the grid passes Dp.Hairline.
 */
@Composable
private fun SourcesRunHeading(label: String, horizontalPadding: Dp = panePadding) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)
    ) {
        AppText(
            text = label.uppercase(),
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentSubtle,
            modifier = Modifier.padding(
                start = horizontalPadding,
                top = AppTheme.spacing.medium,
                end = horizontalPadding
            ),
            maxLines = 1
        )
        AppDivider()
    }
}

// Lays out the encyclopedia and build status messages, then the report content
// (grid of sources or the selected source), followed by any error message.
@Composable
private fun ReportPane(
    state: DamageUiState,
    onAction: (DamageAction) -> Unit,
) {
    // In grid view the pane takes the full width for the cards; otherwise it keeps the fixed
    // boardWidth of the report panel.
    val isGrid = state.view == SourceView.GRID
    Column(
        modifier = if (isGrid) Modifier.fillMaxWidth() else Modifier.width(boardWidth),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the first matching branch is shown, so while the encyclopedia is absent or filling
        // no build message, grid or report appears even if a build is loaded.
        when {
            state.availability is EncyclopediaAvailability.Absent ->
                StatusMessage(
                    text = "Les sorts et les armes viennent du cache local. Remplis-le une fois, puis tout se calcule hors ligne.",
                    tone = StatusTone.Info,
                    title = "L'encyclopédie n'a pas encore été remplie",
                    action = { SynchronizeAction(onAction) },
                )

            state.availability is EncyclopediaAvailability.Filling ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                ) {
                    AppProgressIndicator()
                    AppText("L'encyclopédie se remplit.", style = AppTheme.typography.bodyMedium)
                }

            // With no build chosen, the text depends on whether any build is saved: none at all
            // points to the Stuff page, otherwise ChooseInvitation invites a pick from the menu.
            !state.hasBuild && state.savedBuilds.isEmpty() ->
                StatusMessage(
                    text = "Choisis un build enregistré ci-dessus, ou construis-en un sur la page Stuff puis reviens ici.",
                    tone = StatusTone.Info,
                    title = "Aucun build à analyser",
                )

            !state.hasBuild -> ChooseInvitation()

            state.isLoading -> AppProgressIndicator()

            // With a build loaded and not loading, grid view shows every source; list view shows
            // only the report of state.selected, and nothing when no source is selected.
            isGrid -> SourcesGrid(state, onAction)

            else -> state.selected?.let { Report(it, state, onAction) }
        }
        // Composed after whichever branch was chosen, so an error also appears beneath the
        // encyclopedia or build status; its close button sends DismissError.
        state.errorMessage?.let { message ->
            StatusMessage(text = message, tone = StatusTone.Error, action = { DismissErrorAction(onAction) })
        }
    }
}

@Composable
private fun SourcesGrid(
    state: DamageUiState,
    onAction: (DamageAction) -> Unit,
) {
    val spacing = AppTheme.spacing
    val sources = state.sources

    // One maximum computed over all sources and passed into every card model, so each card uses
    // the same value; it is recomputed only when the sources list changes.
    val scaleMax = remember(sources) {
        DamageLabels.scaleOf(state.sources)
    }

    // Same warning as the sources list; the early return skips the BoxWithConstraints, so no grid
    // is laid out for an empty list.
    if (state.sources.isEmpty()) {
        StatusMessage(
            text = if (state.hasSpells) {
                "Ce build ne porte aucune arme et aucun sort n'a été trouvé pour sa classe."
            } else {
                "Le cache a été rempli avant que les sorts n'y soient écrits. " +
                    "Relance la synchronisation de l'encyclopédie."
            },
            tone = StatusTone.Warning,
            title = if (state.hasSpells) null else "Aucun sort dans le cache",
        )
        // Nothing to lay out: the message stands alone.
        return
    }

    // The cards are laid out as many per row as the width holds.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Declared as an extension on BoxWithConstraintsScope so the grid can read this box's
        // maxWidth when it picks the column count.
        sourcesGridContent(state, scaleMax, spacing, onAction)
    }
}

/**
 * Centred placeholder with the damage icon, a title and a hint, shown when saved builds exist but
 * none is chosen yet.
 */
@Composable
private fun ChooseInvitation() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppTheme.spacing.section),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppIcon(
            icon = AppIcons.damage,
            contentDescription = null,
            size = AppTheme.spacing.large,
            tint = AppTheme.colors.contentSubtle,
        )

        AppText(
            "Choisis un build à mesurer",
            style = AppTheme.typography.titleSmall,
            textAlign = TextAlign.Center,
        )

        AppText(
            "La page dira ce qu'il tape, arme par arme et sort par sort. " +
                "Le sélecteur en haut garde la main ensuite.",
            color = AppTheme.colors.contentSubtle,
            style = AppTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The panel model combines the entry with action points, the before-mitigation flag and effect
 * templates; onExpandLine is a no-op, so expanding a line sends no action, and the trailing slot
 * receives the grade selector.
 */
@Composable
private fun Report(
    entry: AnalysedSource,
    state: DamageUiState,
    onAction: (DamageAction) -> Unit,
) {
    // The header carries the grade selector of a spell that has several grades.
    DamageReportPanel(
        model = DamageLabels.report(
            entry = entry,
            actionPoints = state.actionPoints,
            isBeforeMitigation = state.isBeforeMitigation,
            templates = state.effectTemplates,
        ),
        icons = state.iconsOf(entry),
        glyphs = DamageLabels.glyphs(
            state.elementIcons,
            state.characteristicIcons,
        ),
        onExpandLine = {},
    ) {
        reportGradeSelector(entry, onAction)
    }
}

// Lays out the source cards of the damage page in a grid, grouped by origin.
@Composable
private fun BoxWithConstraintsScope.sourcesGridContent(
    state: DamageUiState,
    scaleMax: Int,
    spacing: Spacing,
    onAction: (DamageAction) -> Unit,
) {
    val availableWidth = maxWidth
    val cardWidth = SourceCardWidth
    // Adding one gap to the width lets n cards fit with only n - 1 gaps between them; for example,
    // with 200dp cards and a 16dp gap, an 800dp width gives 816 / 216 = 3.77, truncated to 3
    // columns, and a width narrower than one card still gives 1.
    val gap = spacing.medium
    // As many cards as fit in the width, at least one per row.
    val columns = ((availableWidth + gap) / (cardWidth + gap)).toInt().coerceAtLeast(1)

    // Origin headings and card rows share the same vertical gap as the horizontal gap between
    // cards.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
        SourceOrigin.entries.forEach { origin ->
            val sources = state.sourcesOf(origin)
            if (sources.isNotEmpty()) {
                // The grid passes Dp.Hairline as the heading's inset, while the list keeps
                // panePadding.
                if (state.hasSeveralRuns) SourcesRunHeading(DamageLabels.originLabel(origin), Dp.Hairline)
                // chunked cuts each origin's sources into rows of at most columns cards; 7 sources
                // in 3 columns give rows of 3, 3 and 1, and the last row is padded with 2 spacers.
                sources.chunked(columns).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each card takes weight(1f), and the padding spacers also take
                        // weight(1f), so a short last row keeps the same card width as full rows;
                        // each card's click lambda is remembered per onAction and source.
                        row.forEach { source ->
                            SourceCard(
                                model = DamageLabels.card(source, state.order, state.actionPoints, scaleMax),
                                onClick = remember(onAction, source) {
                                    {
                                        onAction(DamageAction.SelectSource(source.key))
                                    }
                                },
                                onHover = sourcesGridToggle,
                                modifier = Modifier.weight(1f),
                                iconBytes = state.iconOf(source),
                                elementIcons = source.report.normal.byElement.keys.mapNotNull(state.elementIcons::get),
                                selected = source.key == state.selected?.key,
                            )
                        }
                        // Cases vides pour conserver une grille alignée sur la dernière
                        // ligne d'un run.
                        repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

@Suppress("UnusedPrivateMember")
private fun reportIgnoreGrade(it: Int) = Unit

/**
 * Turns a grade chosen in the selector into a SelectGrade action.
 */
@Suppress("UnusedPrivateMember")
private fun reportSelectGrade(
    onAction: (DamageAction) -> Unit,
    it: Int,
) = onAction(DamageAction.SelectGrade(it))

/**
 * Per-grade hint text from DamageLabels.gradeHint, given the grade the source has already reached;
 * it may be null.
 */
@Suppress("UnusedPrivateMember")
private fun reportGradeHint(
    entry: AnalysedSource,
    it: Int,
): String? = DamageLabels.gradeHint(it, entry.reachedGrade)

// The grade selector is only shown when the source has a grade and more than one grade to pick from.
@Composable
private fun RowScope.reportGradeSelector(
    entry: AnalysedSource,
    onAction: (DamageAction) -> Unit,
) {
    // Returns early when the entry has no grade or offers fewer than two grades; for example
    // grades [1, 2, 3] with grade 2 shows the selector, grades [1] hides it.
    val grade = entry.grade?.takeIf { entry.grades.size > 1 } ?: return
    // onGrade depends only on onAction, while onHint is keyed on entry because the hint reads
    // entry.reachedGrade.
    val onGrade = remember(onAction) { { it: Int -> reportSelectGrade(onAction, it) } }
    val onHint = remember(entry) { { it: Int -> reportGradeHint(entry, it) } }
    GradeSelector(
        grades = entry.grades,
        selected = grade,
        onSelect = onGrade,
        reached = entry.reachedGrade,
        hint = onHint,
    )
}

/**
 * Forwards the range choice as SetMelee; the label helper below names true as Mêlée and false as
 * Distance.
 */
private fun hypothesesSetMelee(
    onAction: (DamageAction) -> Unit,
    it: Boolean,
) = onAction(DamageAction.SetMelee(it))

private fun hypothesesLabel(it: Boolean) = if (it) "Mêlée" else "Distance"

/**
 * Maps the panel's position to TargetKind by index; a position outside TargetKind.entries throws
 * IndexOutOfBoundsException.
 */
private fun sheetSetTargetKind(
    onAction: (DamageAction) -> Unit,
    it: Int,
) = onAction(DamageAction.SetTargetKind(TargetKind.entries[it]))

/**
 * Same index mapping for shortcuts; a position outside TargetShortcut.entries throws
 * IndexOutOfBoundsException.
 */
private fun sheetApplyShortcut(
    onAction: (DamageAction) -> Unit,
    it: Int,
) = onAction(DamageAction.ApplyTargetShortcut(TargetShortcut.entries[it]))

/**
 * Forwards the target key and value as given, including a null value, inside SetTargetValue.
 */
private fun sheetSetTargetValue(
    onAction: (DamageAction) -> Unit,
    key: Int,
    value: Int?,
) = onAction(DamageAction.SetTargetValue(key, value))

/**
 * Forwards unchanged to SourcesHeader; HypothesisListHost and PanelControls below forward to
 * HypothesesPane and SourceControls the same way.
 */
@Composable
private fun PanelHeader(state: DamageUiState, onAction: (DamageAction) -> Unit) = SourcesHeader(state, onAction)

@Composable
private fun HypothesisListHost(state: DamageUiState, onAction: (DamageAction) -> Unit) = HypothesesPane(state, onAction)

// Build menu callbacks: searching and loading a build are forwarded as damage actions.
private fun searchBuildsHandler(onAction: (DamageAction) -> Unit): (String) -> Unit =
    { onAction(DamageAction.SearchBuilds(it)) }

/**
 * The string handed over by the build picker's onSelect is sent unchanged in LoadBuild.
 */
private fun loadBuildHandler(onAction: (DamageAction) -> Unit): (String) -> Unit =
    { onAction(DamageAction.LoadBuild(it)) }

@Composable
private fun PanelControls(state: DamageUiState, onAction: (DamageAction) -> Unit) = SourceControls(state, onAction)

/**
 * Callers wrap these order and view handlers in remember keyed on onAction, so a new lambda is
 * made only when onAction changes.
 */
private fun setOrderHandler(onAction: (DamageAction) -> Unit): (SourceOrder) -> Unit =
    { onAction(DamageAction.SetOrder(it)) }

private fun setViewHandler(onAction: (DamageAction) -> Unit): (SourceView) -> Unit =
    { onAction(DamageAction.SetView(it)) }

// Toggle callbacks that intentionally ignore the new value.
private val sourcesPaneToggle: (Boolean) -> Unit = {}

private val sourcesGridToggle: (Boolean) -> Unit = {}

// Action slot of the report status message that triggers a synchronization.
@Composable
private fun RowScope.SynchronizeAction(onAction: (DamageAction) -> Unit) {
    // Secondary button with the refresh icon that sends Synchronize; the click lambda is
    // remembered per onAction.
    AppSecondaryButton(
        "Synchroniser",
        remember(onAction) { { onAction(DamageAction.Synchronize) } },
        icon = AppIcons.refresh,
    )
}

// Action slot of the report error message that dismisses the error.
@Composable
private fun RowScope.DismissErrorAction(onAction: (DamageAction) -> Unit) {
    // Close icon button with the content description Fermer; clicking it sends DismissError, which
    // clears the error message shown at the bottom of the report pane.
    AppIconButton(
        AppIcons.close,
        "Fermer",
        remember(onAction) { { onAction(DamageAction.DismissError) } },
    )
}
