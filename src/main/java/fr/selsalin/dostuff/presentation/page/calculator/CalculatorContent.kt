/*
 * Renders the optimizer page as two panes: a request pane on the side and a result pane. The
 * request pane is a scrolling stack of sections (character, objective, minimums, bans, forge,
 * transcendence, substitutes, external assumptions) with a launch footer. The result pane shows
 * the equipment board, the stats sheet and a proof summary that depends on the current phase.
 * While a slot is being picked, an item picker takes over the result pane. Every composable reads
 * one immutable CalculatorUiState and reports each user gesture as a CalculatorAction through the
 * single onAction callback, so a change shows on screen only once a new state comes back. The
 * drag-to-reorder objective list is the only part that keeps local remembered state: a row height,
 * the held row and the distance dragged.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppNumberField
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppSwitch
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.atom.ButtonSize
import fr.selsalin.dostuff.designsystem.atom.ButtonVariant
import fr.selsalin.dostuff.designsystem.atom.ControlHeight
import fr.selsalin.dostuff.designsystem.foundation.UnavailableVeil
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.CharacterFigure
import fr.selsalin.dostuff.designsystem.molecule.CheckableOptionRow
import fr.selsalin.dostuff.designsystem.molecule.DragHandle
import fr.selsalin.dostuff.designsystem.molecule.FilterGroup
import fr.selsalin.dostuff.designsystem.molecule.IconToggleButton
import fr.selsalin.dostuff.designsystem.molecule.PrimaryEditorWidth
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.molecule.SlotAction
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.molecule.StepperField
import fr.selsalin.dostuff.designsystem.molecule.StepperFieldWidth
import fr.selsalin.dostuff.designsystem.molecule.filterGroupContentHeight
import fr.selsalin.dostuff.designsystem.molecule.stepperWidth
import fr.selsalin.dostuff.designsystem.organism.BoardPosition
import fr.selsalin.dostuff.designsystem.organism.boardWidth
import fr.selsalin.dostuff.designsystem.organism.CharacterPanel
import fr.selsalin.dostuff.designsystem.organism.characterPanelRowWidth
import fr.selsalin.dostuff.designsystem.organism.CharacteristicSheet
import fr.selsalin.dostuff.designsystem.organism.ClassOption
import fr.selsalin.dostuff.designsystem.organism.DetailStat
import fr.selsalin.dostuff.designsystem.organism.ItemPickerGrid
import fr.selsalin.dostuff.designsystem.organism.ItemPickerPanel
import fr.selsalin.dostuff.designsystem.organism.ItemTooltip
import fr.selsalin.dostuff.designsystem.organism.PickerEntry
import fr.selsalin.dostuff.designsystem.organism.PickerFilterBar
import fr.selsalin.dostuff.designsystem.organism.ProofCertificate
import fr.selsalin.dostuff.designsystem.organism.ProofLedger
import fr.selsalin.dostuff.designsystem.organism.ProofProgress
import fr.selsalin.dostuff.designsystem.organism.ProofTone
import fr.selsalin.dostuff.designsystem.organism.SlotBoard
import fr.selsalin.dostuff.designsystem.organism.SummaryCards
import fr.selsalin.dostuff.designsystem.organism.ThresholdGroup
import fr.selsalin.dostuff.designsystem.template.panePadding
import fr.selsalin.dostuff.designsystem.template.SidePaneLayout
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.BuildStats
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.ItemNaturals
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.TranscendenceRune
import fr.selsalin.dostuff.domain.model.figure.Figure
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveLine
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveStrategy
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveWeights
import fr.selsalin.dostuff.domain.model.optimize.OptimizationResult
import fr.selsalin.dostuff.presentation.figure.AnimatedFigure
import fr.selsalin.dostuff.presentation.forge.ForgeBudgetSlider
import fr.selsalin.dostuff.presentation.page.stuff.PickerMode
import fr.selsalin.dostuff.presentation.page.stuff.StuffLabels
import kotlin.comparisons.maxOf
import kotlin.math.roundToInt
import kotlin.ranges.IntRange

/**
 * The all-primaries scroll field uses the same width as a stepper field, so it lines up with the
 * stepper columns in the other sections.
 */
private val ScrollFieldWidth = StepperFieldWidth
/**
 * The sheet column must fit the wider of the primary editor and the character panel row, plus pane
 * padding on both sides. ResultPaneContent uses this value as the sheet column width and as half
 * of its side-by-side threshold.
 */
private val SheetPaneWidth = maxOf(PrimaryEditorWidth, characterPanelRowWidth) + panePadding * 2
/**
 * Board width plus padding on both sides. Added to SheetPaneWidth, it gives the narrowest result
 * pane that can hold the board and the sheet side by side.
 */
private val BoardPaneWidth = boardWidth + panePadding * 2
/**
 * The lowest weight the weighted-objective stepper accepts. Together with MAXIMUM_WEIGHT it forms
 * the closed range passed to StepperField in objectiveSectionWeightField.
 */
private val MINIMUM_WEIGHT = 1
/**
 * The upper bound is taken from ObjectiveWeights.MAXIMUM, so the UI range follows the domain limit
 * without keeping its own copy.
 */
private val MAXIMUM_WEIGHT = ObjectiveWeights.MAXIMUM

/**
 * The whole calculator page: a side-pane layout (template) whose two panes are built from [state]
 * and report user input through [onAction].
 */
@Composable
fun CalculatorContent(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The side pane gets the request editor and the main content gets the result pane. Both
    // receive the same state and callback, so an edit made on the left reaches the right only
    // through a new state.
    SidePaneLayout(
        content = { calculatorContentResultPane(state, onAction) },
        modifier = modifier,
        pane = { calculatorContentRequestPane(state, onAction) },
    )
}

// Lays out a titled section: an uppercase label with a count, the section content,
// and a divider below it unless it is the last section.
@Composable
private fun RequestSection(
    title: String,
    count: String,
    isLast: Boolean = false,
    countColor: Color = AppTheme.colors.contentMuted,
    content: @Composable () -> Unit,
) {
    // The divider is emitted after this Column, into the caller's layout. It therefore sits
    // outside the horizontal padding and spans the full width of the request pane.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.spacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)
    ) {
        // SpaceBetween pushes the count to the far end. Bottom alignment keeps the title and the
        // count on the same bottom edge even if their heights differ.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            // The title is uppercased here, so callers pass normal case. maxLines = 1 keeps every
            // section header to a single line.
            AppText(
                text = title.uppercase(),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
                maxLines = 1
            )
            // The count text arrives already formatted, so it can be a number, a status word or a
            // warning. countColor lets a section such as "Expérimental" use the warning colour.
            AppText(text = count, style = AppTheme.typography.labelSmall, color = countColor, maxLines = 1)
        }

        // The section body is placed inside the padded Column, so it inherits the medium
        // horizontal inset and the small vertical spacing.
        content()
    }

    // Only the last section passes isLast = true. This keeps the divider between sections and
    // avoids a trailing one above the scroll end.
    if (!isLast) {
        AppDivider(modifier = Modifier.padding(vertical = AppTheme.spacing.medium))
    }
}

// Objective section: the strategy selector, the per-strategy objective rows or
// ordering, the explanatory notes, and the stat picker.
@Composable
private fun ObjectiveSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // Start alignment keeps the strategy selector, the rows and the notes flush left. The rows
    // themselves fill the width through StatRow.
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        // The arguments are positional: the choices, the selected strategy, the selection callback
        // and the label function. Picking a strategy only sends SetStrategy; the branch below
        // changes once the state comes back.
        SegmentedControl(
            ObjectiveStrategy.entries,
            state.strategy,
            { strategy: ObjectiveStrategy -> onAction(CalculatorAction.SetStrategy(strategy)) },
            CalculatorLabels::strategyName,
            Modifier.fillMaxWidth(),
            framed = false,
            fillEqually = true,
        )
        // The column heading appears only when at least one objective row sits under it. Its text
        // depends on the strategy, because the trailing column holds a weight in one mode and a
        // drag handle in the other.
        if (state.objective.isNotEmpty()) {
            ValueColumnHeading(CalculatorLabels.objectiveColumn(state.strategy))
        }
        // The strategy decides the editor. WEIGHTED gives one weight stepper per objective line.
        // LEXICOGRAPHIC replaces the steppers with the draggable ordering in ObjectiveOrder.
        when (state.strategy) {
            // A tighter extra-small spacing than the outer column, so the objective rows read as
            // one list.
            ObjectiveStrategy.WEIGHTED -> Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                horizontalAlignment = Alignment.Start,
            ) {
                // Rows follow the order of state.objective, so in this mode the list order is only
                // presentational.
                state.objective.forEach { line: ObjectiveLine ->
                    // Clicking the row removes the stat; the trailing content edits its weight.
                    StatRow(
                        line.characteristicId,
                        state,
                        { onAction(CalculatorAction.ToggleObjective(line.characteristicId)) },
                    ) {
                        // Each stepper is bound to its line's characteristic id, so editing one
                        // row's weight sends SetWeight for that id only.
                        objectiveSectionWeightField(line, onAction)
                    }
                }
            }
            // Lexicographic mode delegates to ObjectiveOrder, which also renders StatRows but with
            // a drag handle instead of a weight field.
            ObjectiveStrategy.LEXICOGRAPHIC -> ObjectiveOrder(state, onAction)
        }

        // The label helper returns null when no note applies to the current objective and
        // strategy, and then nothing is drawn.
        CalculatorLabels.lifeAndVitalityNote(state.objective, state.strategy)?.let { note: String ->
            AppText(
                text = note,
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
            )
        }
        // This second note depends only on the objective lines, not on the strategy. It is shown
        // independently of the first, so both can appear together.
        CalculatorLabels.powerAlreadyCountedNote(state.objective)?.let { note: String ->
            AppText(
                text = note,
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
            )
        }

        // The button label switches to the close text while the grid is open. The toggle only
        // sends an action; openness comes back through isObjectivePickerOpen.
        PickerToggle(
            isOpen = state.isObjectivePickerOpen,
            closedLabel = "Ajouter une statistique",
            onToggle = { onAction(CalculatorAction.ToggleObjectivePicker) },
        )
        if (state.isObjectivePickerOpen) {
            // The grid marks the stats already in the objective. Because toggling a marked id
            // sends ToggleObjective again, the same grid both adds and removes objectives.
            val selected: Set<Int> = state.objective.map(ObjectiveLine::characteristicId).toSet()
            // Every toggle in the grid sends ToggleObjective. A stat already in the objective is
            // therefore removed rather than added a second time.
            AddGrid(
                state = state,
                selected = selected,
                onToggle = { id: Int -> onAction(CalculatorAction.ToggleObjective(id)) },
            )
        }
    }
}

// Request pane: a scrollable list of request sections, a divider and the footer.
@Composable
private fun RequestPane(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier = Modifier
) {
    // One ScrollState is shared by scrollVeil, verticalScroll and AppScrollbar, so the veil, the
    // content and the scrollbar always agree on the position.
    val scrollState = rememberScrollState()
    // fillMaxHeight lets the weighted Box below share out the pane height between the scroll area
    // and the footer.
    Column(modifier.fillMaxHeight()) {
        // weight(1f) gives the scroll area all the height left after the divider and the footer,
        // so the launch button stays visible however long the sections get.
        Box(Modifier.weight(1f)) {
            // The veil is applied before verticalScroll, so it draws over the viewport rather than
            // scrolling away. The vertical padding comes after the scroll, so it scrolls with the
            // content.
            Column(
                Modifier.fillMaxSize().scrollVeil(scrollState).verticalScroll(scrollState)
                    .padding(vertical = AppTheme.spacing.medium),
            ) {
                // The count shows the class label and the level, built by
                // CalculatorLabels.characterSummary.
                RequestSection(
                    "Personnage",
                    CalculatorLabels.characterSummary(state.characterClass.label, state.level),
                ) { CharacterSection(state, onAction) }

                // The count text comes from the objective size and the strategy, so switching
                // strategy can change the wording even when the number of lines stays the same.
                RequestSection(
                    "Objectif \u00e0 maximiser",
                    CalculatorLabels.objectiveCount(state.objective.size, state.strategy),
                ) { ObjectiveSection(state, onAction) }

                // This section goes through the requestPaneMinimumSection wrapper, which renders
                // MinimumSection.
                RequestSection(
                    "Contraintes minimales",
                    CalculatorLabels.minimumCount(state.minimums.size),
                ) { requestPaneMinimumSection(state, onAction) }

                // The ban count is the plain size of bannedItemIds, shown as a number with no
                // label helper.
                RequestSection("Objets bannis", state.bannedItemIds.size.toString()) {
                    requestPaneBansContent(state, onAction)
                }

                // The attack objective section is always rendered but veiled, with the
                // warning-coloured "Expérimental" tag in place of a count.
                RequestSection(
                    "Sorts ou arme \u00e0 maximiser",
                    "Exp\u00e9rimental",
                    countColor = AppTheme.colors.warning
                ) { requestPaneUnavailable(state, onAction) }

                // The count text states whether forging is on. The section body still renders the
                // enable switch in both cases.
                RequestSection(
                    "Forgemagie",
                    if (state.forge.isEnabled) "budget par objet" else "d\u00e9sactiv\u00e9e"
                ) { ForgeSection(state, onAction) }

                // Transcendence also carries the warning-coloured experimental tag, whatever the
                // state of its switch.
                RequestSection("Transcendance", "Exp\u00e9rimental", countColor = AppTheme.colors.warning) {
                    TranscendenceSection(state, onAction)
                }

                // The count combines the substitutes switch and the number of chosen
                // substitutions, formatted by CalculatorLabels.substituteCount.
                RequestSection(
                    "Substituts",
                    CalculatorLabels.substituteCount(
                        state.allowSubstitutes,
                        state.substitutions.size
                    )
                ) { requestPaneSubstitute(state, onAction) }

                // Only external items that are not excluded are counted. This is the last section,
                // so it gets no trailing divider.
                RequestSection(
                    "Hypoth\u00e8ses externes",
                    CalculatorLabels.assumptionCount(
                        state.assumeExternal,
                        state.externalItems.count { !it.isExcluded }
                    ),
                    isLast = true
                ) { requestPaneAssumptions(state, onAction) }
            }

            // The scrollbar is overlaid on the end edge of the weighted Box and takes its full
            // height, without taking layout space from the sections.
            AppScrollbar(scrollState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
        // The divider separates the scroll area from the footer and stays fixed because it sits
        // outside the scrolling Column.
        AppDivider()
        // The footer is outside the scroll, so launch, sync and error controls stay on screen
        // while the sections scroll.
        RequestFooter(state, onAction)
    }
}

// Character level, class and gender, followed by the "Parchos" filter group.
@Composable
private fun CharacterSection(state: CalculatorUiState, onAction: (CalculatorAction) -> Unit) {
    // Small spacing separates the character panel from the scroll filter group below it.
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)) {
        // Each class maps to a ClassOption by breedId and label, and the panel reports the chosen
        // breedId. A female flag turns gender into a boolean. Level is limited to 1..200 here.
        CharacterPanel(
            level = state.level,
            levelRange = 1..200,
            selectedClassId = state.characterClass.breedId,
            classes = CharacterClass.entries.map { ClassOption(it.breedId, it.label) },
            classIcons = state.classIcons,
            isFemale = state.gender == Gender.FEMALE,
            onLevelChange = { characterSectionSetLevel(onAction, it) },
            onClassChange = { characterSectionSetClass(onAction, it) },
            onGenderChange = { characterSectionSetGender(onAction, it) },
        )

        // The filter group wraps a single number field that sets the same scroll value for all
        // primaries.
        FilterGroup(label = "Parchos") {
            // One field for every primary characteristic at once.
            characterSectionScrollAll(state, onAction)
        }
    }
}

/**
 * Renders the lexicographic objective list with drag-to-reorder. It keeps three remembered values:
 * the measured row height, the index of the held row, and the vertical pixels dragged so far.
 * While dragging, rows are only shifted visually. The list changes only through MoveObjective on
 * release.
 */
@Composable
private fun ObjectiveOrder(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // The spacing token is read once so the same gap drives both the Column spacing and the pixel
    // pitch.
    val spacing = AppTheme.spacing
    val gap = spacing.extraSmall
    // Drag deltas arrive in pixels, so the gap is converted to pixels to build a pitch in the same
    // unit.
    val gapPx = with(LocalDensity.current) { gap.toPx() }
    // Starts at zero and is overwritten by onSizeChanged of each row. The pitch therefore uses the
    // last measured row height, and every row is treated as that tall.
    var rowPx by remember { mutableIntStateOf(0) }
    // null while nothing is dragged; otherwise the index of the row under the finger. The row uses
    // it for zIndex and for its shift.
    var held by remember { mutableStateOf<Int?>(null) }
    // Accumulated vertical drag in pixels since onDragStart. Positive values move down and
    // negative values move up.
    var travelled by remember { mutableFloatStateOf(0f) }

    val objective = state.objective
    // Distance between the tops of two neighbouring rows.
    val pitch = rowPx + gapPx
    // A local copy of the delegated state, so the null check in the let below applies to a stable
    // value.
    val heldIndex = held
    // previewTo is the landing slot, recomputed on each recomposition as travelled grows. With
    // rows of 40 px and a gap of 4 px the pitch is 44; dragging row 1 down 100 px gives 100/44 ≈
    // 2.27, which rounds to 2, so the landing is 3, clamped to lastIndex.
    val previewTo = heldIndex?.let {
        landingOf(it, travelled, pitch, objective.lastIndex)
    }

    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        // Each row gets its own shift from shiftOf. Non-held rows move one pitch out of the way to
        // show where the held row would land.
        objective.forEachIndexed { index, line ->
            val shift = shiftOf(index, held, previewTo, travelled, pitch)

            val characteristicId = line.characteristicId

            // onRemove rebuilt only when the callback or the line changes, so the row skips.
            val onRemove =
                remember(onAction, line) { { onAction(CalculatorAction.ToggleObjective(line.characteristicId)) } }
            // The StatRow's remove button still works in this mode. It sends ToggleObjective for
            // that line's id, so the trash icon removes the line instead of reordering it.
            StatRow(
                characteristicId = characteristicId,
                state = state,
                onRemove = onRemove,
                modifier =
                    Modifier
                        // The held row draws on top of the slots it passes over.
                        .zIndex(if (held == index) 1f else 0f)
                        // Moves the row by its preview shift.
                        .offset { IntOffset(0, shift.roundToInt()) }
                        .onSizeChanged { rowPx = it.height },
                // Drag handle: dragging moves the row and drops it on release.
                trailing = {
                    Icon(
                        imageVector = Icons.Default.Menu,
                        contentDescription = null,
                        modifier = Modifier.pointerInput(index, pitch, objective) {
                            // The pointerInput keys are index, pitch and objective, so the
                            // detector restarts with fresh captures when a row's position, the
                            // pitch or the list changes. change.consume() keeps the drag from also
                            // reaching the enclosing verticalScroll.
                            detectVerticalDragGestures(
                                onDragStart = {
                                    held = index
                                    travelled = 0f
                                },
                                onVerticalDrag = { change, amount ->
                                    change.consume()
                                    travelled += amount
                                },
                                onDragEnd = {
                                    val to = landingOf(index, travelled, pitch, objective.lastIndex)
                                    if (to != index) {
                                        // The landing is computed with the same landingOf as the
                                        // preview, so the drop matches what was shown. A drag that
                                        // rounds back to the origin sends nothing, and the state
                                        // is reset either way.
                                        onAction(CalculatorAction.MoveObjective(index, to))
                                    }
                                    held = null
                                    travelled = 0f
                                },
                                onDragCancel = {
                                    held = null
                                    travelled = 0f
                                },
                            )
                        },
                    )
                },
            )
        }
    }
}

/**
 * Lists each minimum constraint as a removable row with a bounded stepper, and offers a grid to
 * add or remove constraints.
 */
@Composable
private fun MinimumSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // Small spacing between the heading, the row list and the picker controls, matching
    // ObjectiveSection.
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)) {
        // The "au moins" heading sits above the stepper column only when there is at least one
        // minimum to label.
        if (state.minimums.isNotEmpty()) ValueColumnHeading("au moins")
        // A nested Column with extra-small spacing keeps the minimum rows tighter than the
        // surrounding controls.
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
            // state.minimums is iterated as map entries, destructured into the characteristic id
            // and its current minimum. Rows follow the map's iteration order.
            state.minimums.forEach { (id, min) ->
                val onMinusStable = remember(onAction, id) { { onAction(CalculatorAction.ToggleMinimum(id)) } }
                // The "≥" prefix sits between the name and the stepper. The remove callback is
                // remembered per id, so the row does not get a new lambda on every recomposition.
                StatRow(
                    characteristicId = id,
                    state = state,
                    onRemove = onMinusStable,
                    prefix = "≥",
                ) { MinimumField(min, onAction, id) }
            }
        }
        // These locals only feed PickerToggle. The grid's open state still comes from
        // state.isMinimumPickerOpen, as the check below shows.
        val pickerOpsState = state.isMinimumPickerOpen
        val pickerOpsStr = "Imposer une statistique"
        // Remembered against onAction, so the button's click lambda keeps its identity as long as
        // the callback does.
        val toggleState = remember(onAction) { { onAction(CalculatorAction.ToggleMinimumPicker) } }
        PickerToggle(pickerOpsState, pickerOpsStr, toggleState)
        // The grid appears only while the minimum picker flag is set.
        if (state.isMinimumPickerOpen) {
            // The map keys are the ids already constrained, and the grid highlights them. Tapping
            // one sends ToggleMinimum, which can remove it as well as add it.
            val keysState = state.minimums.keys
            val innerState = remember(onAction) { { id: Int -> MinimumSectionToggle(onAction, id) } }
            // The same AddGrid as the objective section, but its toggle goes through
            // MinimumSectionToggle and so sends ToggleMinimum.
            AddGrid(state, keysState, innerState)
        }
    }
}

// En-tête de colonne aligné à droite, de la largeur d'un stepper.
@Composable
private fun ValueColumnHeading(text: String) {
    // End arrangement pushes the heading to the trailing edge, above the trailing stepper or
    // handle of each row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        // The heading is exactly stepperWidth wide and centred, so its text sits over the middle
        // of the stepper column below.
        AppText(
            text = text,
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentSubtle,
            modifier = Modifier.width(stepperWidth),
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

// Toggle de la grille (secondaire, pleine largeur).
@Composable
private fun PickerToggle(
    isOpen: Boolean,
    closedLabel: String,
    onToggle: () -> Unit,
) {
    // The icon switches between close and add along with the label. The button fills the width so
    // it lines up with the rows above.
    AppSecondaryButton(
        text = if (isOpen) "Fermer la grille" else closedLabel,
        onClick = onToggle,
        modifier = Modifier.fillMaxWidth(),
        leadingIcon = if (isOpen) AppIcons.close else AppIcons.add,
    )
}

// Case d'arrivée du glissé : la position d'origine décalée du nombre de cases parcourues,
// bornée aux indices valides de la liste.
private fun landingOf(origin: Int, travelled: Float, pitch: Float, last: Int): Int =
    if (pitch <= 0f || last < 0) origin
    else (origin + (travelled / pitch).roundToInt()).coerceIn(0, last)

// Décalage d'affichage d'une ligne pendant le glissé de la poignée : la ligne glissée suit
// le doigt ; les lignes entre l'origine et la case d'arrivée se décalent d'une case dans
// le sens inverse pour matérialiser l'insertion.
private fun shiftOf(index: Int, held: Int?, landing: Int?, travelled: Float, pitch: Float): Float =
    when {
        // No shift while nothing is held. The landing is non-null whenever held is, because
        // ObjectiveOrder derives it from the held index.
        held == null || landing == null -> 0f
        // The held row follows the finger by the raw pixel distance, not snapped to slots.
        index == held -> travelled
        // Dragging down, for example held 1 and landing 3: rows 2 and 3 move up one pitch to fill
        // the gap, while rows 0 and 4 stay put.
        held < landing && index in (held + 1)..landing -> -pitch
        // Dragging up, for example held 3 and landing 1: rows 1 and 2 move down one pitch. The
        // ranges exclude the held row, which the earlier branch already handled.
        landing < held && index in landing..(held - 1) -> pitch
        else -> 0f
    }

@Composable
private fun RequestFooter(state: CalculatorUiState, onAction: (CalculatorAction) -> Unit) {
    // Start alignment is the default for the footer; the launch button and its hint override it
    // with CenterHorizontally.
    Column(
        modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        // Launch controls appear only when the catalogue is ready and no search is running. During
        // a search the progress controls in the result pane take over.
        if (state.isCatalogueReady && !state.isSearching) {
            // Launch needs loaded item lists, no ban editing, and something to maximise
            // (objectives or attacks). If attacks exist they must have finished loading. For
            // example, no objectives and one attack still loading gives false.
            val canStart =
                state.itemListsLoaded &&
                    !state.isEditingBans &&
                    (state.objective.isNotEmpty() || state.attacks.isNotEmpty()) &&
                    (state.attacks.isEmpty() || !state.attacksLoading)
            // The button stays visible but disabled when canStart is false, so the user still sees
            // what will start the proof.
            AppButton(
                text = "Prouver le meilleur stuff",
                onClick = { onAction(CalculatorAction.Launch) },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = canStart,
                icon = AppIcons.play,
            )
            // A static hint under the button, centred like the button.
            AppText(
                text = "Sans limite de temps · annulable à tout moment",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
            )
        }
        // When the catalogue is missing, an explanation and a sync button replace the launch
        // controls. The two blocks never show together because their conditions exclude each other
        // on isCatalogueReady.
        if (!state.isCatalogueReady) {
            AppText(
                text = "L'encyclopédie n'a pas encore été remplie ; sans elle il n'y a rien à optimiser.",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
            // Sends Synchronize. Nothing here tracks progress; the footer changes only when
            // isCatalogueReady comes back true.
            AppSecondaryButton(
                text = "Remplir l'encyclopédie",
                onClick = { onAction(CalculatorAction.Synchronize) },
            )
        }
        // An error message shows regardless of the blocks above. Its retry button sends Launch
        // again, the same action as the main button.
        state.errorMessage?.let {
            // The error tone styles the message. The retry button is passed as its trailing
            // content.
            StatusMessage(text = it, tone = StatusTone.Error) {
                AppSecondaryButton(
                    text = "Réessayer",
                    onClick = { onAction(CalculatorAction.Launch) },
                )
            }
        }
    }
}

/**
 * Ligne d'une caractéristique, avec sa suppression, son image et son nom, et un contenu propre.
 *
 * Le préfixe optionnel s'affiche entre le nom et le contenu de fin de ligne.
 *
 * @param characteristicId Identifiant de la caractéristique affichée.
 * @param state État courant, source des noms et des images.
 * @param onRemove Action de retrait de la caractéristique.
 * @param prefix Texte affiché avant le contenu de fin de ligne, vide par défaut.
 * @param trailing Contenu propre à la ligne, en fin de ligne.
 */
@Composable
private fun StatRow(
    characteristicId: Int,
    state: CalculatorUiState,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    prefix: String = "",
    trailing: @Composable () -> Unit,
) {
  // The caller's modifier comes first, so offsets and zIndex from ObjectiveOrder apply to the
  // whole row before it fills the width.
  Row(
      modifier = modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // The delete button's content description includes the characteristic name, so each row's
    // remove control can be told apart by accessibility tools.
    AppIconButton(
        icon = AppIcons.delete,
        contentDescription = "Retirer ${CalculatorLabels.nameOf(characteristicId, state.characteristics)}",
        onClick = onRemove,
        size = ControlHeight,
    )
    // The icon bytes are looked up by id and are null when the map holds no icon for it.
    AppGameImage(
        bytes = state.characteristicIcons[characteristicId],
        contentDescription = null,
        size = ControlHeight,
    )
    // weight(1f) makes the name take the leftover width and push the prefix and trailing content
    // to the end. Long names are ellipsised on one line.
    AppText(
        text = CalculatorLabels.nameOf(characteristicId, state.characteristics),
        modifier = Modifier.weight(1f),
        style = AppTheme.typography.bodySmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    // An empty prefix, the default, draws nothing, so objective rows have no gap where minimum
    // rows show "≥".
    if (prefix.isNotEmpty()) {
      AppText(
          text = prefix,
          style = AppTheme.typography.labelSmall,
          color = AppTheme.colors.contentSubtle,
      )
    }
    // The caller-supplied trailing content is placed last, after the name and the optional prefix.
    trailing()
  }
}

/**
 * Selection and toggling always use characteristic ids.
 */
@Composable
private fun AddGrid(
    state: CalculatorUiState,
    selected: Set<Int>,
    onToggle: (Int) -> Unit,
) {
    // The groups are rebuilt only when the characteristics, the icons or the effect templates
    // change, not on every toggle of the selection.
    val groups =
        remember(state.characteristics, state.characteristicIcons, state.effectTemplates) {
            CalculatorLabels.toTargetGroups(
                state.characteristics,
                state.characteristicIcons,
                state.effectTemplates,
            )
        }
    // An empty grouping falls back to a flat grid over the fixed PICKABLE list, so the picker is
    // never empty just because grouping produced nothing.
    if (groups.isEmpty()) {
        // No groups available: fall back to a flat grid of all characteristics.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        ) {
            // The flat grid and the groups both key the selection by characteristic id, so one
            // selected set serves both layouts.
            AddGridItems(state, selected, onToggle)
        }
    } else {
        // Each group renders as an uppercase title over its own wrapping row of toggles.
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
            // Groups are drawn in the order the label helper returns them.
            groups.forEach { group ->
                AppText(
                    text = group.title.uppercase(),
                    style = AppTheme.typography.labelSmall,
                    color = AppTheme.colors.contentSubtle,
                )
                // A FlowRow wraps the toggles to the pane width, so the number per line adapts
                // when the pane is resized.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                ) {
                    // Group items read the icon and label carried by each option rather than
                    // looking them up in the state, unlike the flat fallback.
                    AddGridGroupItems(group, selected, onToggle)
                }
            }
        }
    }
}

// Forge options: a description row with an enable switch and, when forging is enabled,
// the per-item budget slider with its label and hint.
@Composable
private fun ForgeSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // Extra-small spacing keeps the switch row, the budget label, the slider and the hint close
    // together.
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
    ) {
        // The description takes the remaining width and the switch sits at the end, the same
        // layout the transcendence and substitutes sections use.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the description wrap instead of pushing the switch off the row.
            AppText(
                text = "Le solveur peut forger les objets qu'il choisit",
                modifier = Modifier.weight(1f),
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
            // The switch reflects the current forge setting from state; toggling it only sends an
            // action.
            val forgeEnabled = state.forge.isEnabled
            // Remembered against onAction, so the switch keeps the same callback instance while
            // the parent callback is unchanged.
            val onForgeEnabledChange = remember(onAction) {
                { value: Boolean -> onAction(CalculatorAction.SetForgeEnabled(value)) }
            }
            // Turning the switch on makes the budget controls below appear once the new state
            // comes back.
            AppSwitch(
                checked = forgeEnabled,
                onCheckedChange = onForgeEnabledChange,
            )
        }

        // The budget label, the slider and the hint exist only while forging is enabled.
        if (state.forge.isEnabled) {
            AppText(
                text = "Budget d'over / exo par objet",
                style = AppTheme.typography.labelSmall,
            )
            // The current budget ceiling comes from state; the slider shows it and reports new
            // values through the remembered callback.
            val maximumWeight = state.forge.maximumWeight
            // The slider callback is remembered the same way as the switch callback, keyed only on
            // onAction.
            val onForgeMaxWeightChange = remember(onAction) {
                { value: Int -> onAction(CalculatorAction.SetForgeMaximumWeight(value)) }
            }
            // Each slider change sends SetForgeMaximumWeight; the new value shows only once state
            // updates.
            ForgeBudgetSlider(
                maxWeight = maximumWeight,
                onMaxWeightChange = onForgeMaxWeightChange,
            )
            // The hint explains that zero disables over and exo, and that transcendence keeps its
            // own rules.
            AppText(
                text = "0 : aucun over/exo. La transcendance conserve ses propres conditions de pose.",
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
            )
        }
    }
}

// Transcendence section: a row with a label and a switch, plus a hint shown while the option is enabled.
@Composable
private fun TranscendenceSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // The same column layout as the forge section: the switch row first, then optional text.
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
    ) {
        // The description takes the flexible width and the switch sits at the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Muted body text, styled like the forge description so the two sections look alike.
            AppText(
                text = "Le solveur peut transcender les objets qu'il choisit",
                modifier = Modifier.weight(1f),
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
            // Positional arguments: the checked value and the change callback. The callback is
            // remembered inline against onAction.
            AppSwitch(
                state.transcendence.isEnabled,
                remember(onAction) { { enabled: Boolean -> onAction(CalculatorAction.SetTranscendenceEnabled(enabled)) } },
            )
        }
        // The hint appears only while transcendence is enabled; its text comes from
        // CalculatorLabels.transcendenceHint().
        if (state.transcendence.isEnabled) {
            AppText(
                text = CalculatorLabels.transcendenceHint(),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
            )
        }
    }
}

/**
 * Switch allowing in-game equivalents, plus a picker listing each substitution
 * once substitutes are enabled and the picker is open.
 */
@Composable
private fun SubstituteSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // Always shows the explanation, the switch row and, depending on flags, the picker button and
    // the substitution options.
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
        // This explanatory text is shown unconditionally at the top of the substitutes section,
        // before the switch.
        AppText(
            text =
                "La Puissance compte déjà dans chaque élémentaire demandée, Force," +
                    " Intelligence, Chance et Agilité : c'est la formule de dégâts" +
                    " du jeu, pas une hypothèse.",
            color = AppTheme.colors.contentSubtle,
            style = AppTheme.typography.labelSmall,
        )

        // The switch row uses the same layout as the other toggle sections.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                text = "Une demande peut être satisfaite par un équivalent du jeu",
                modifier = Modifier.weight(1f),
                color = AppTheme.colors.contentMuted,
                style = AppTheme.typography.bodySmall,
            )
            // The lambda here is not remembered, so it is rebuilt on every recomposition of this
            // section.
            AppSwitch(
                checked = state.allowSubstitutes,
                onCheckedChange = {
                    onAction(CalculatorAction.SetAllowSubstitutes(it))
                },
            )
        }

        // The picker button is offered only while substitutes are allowed; its label includes the
        // number already chosen.
        if (state.allowSubstitutes) {
            // The chevron-down is a trailing icon, while the external-items button below uses it
            // as a leading icon.
            AppSecondaryButton(
                text = CalculatorLabels.substituteButton(state.substitutions.size),
                onClick = { onAction(CalculatorAction.ToggleSubstitutePicker) },
                trailingIcon = AppIcons.chevronDown,
            )
        }

        // Options need both flags. Turning substitutes off hides the list even if the picker flag
        // is still set in state.
        if (state.allowSubstitutes && state.isSubstitutePickerOpen) {
            // Each fixed substitution becomes a checkable row with a name, a description and a
            // caveat. It is selected when present in state.substitutions, and clicking it sends
            // ToggleSubstitute.
            CalculatorLabels.SUBSTITUTES.forEach { substitution ->
                CheckableOptionRow(
                    label = CalculatorLabels.substituteName(substitution),
                    description = CalculatorLabels.substituteDescription(substitution),
                    caveat = CalculatorLabels.substituteCaveat(substitution),
                    selected = substitution in state.substitutions,
                    onClick = {
                        onAction(CalculatorAction.ToggleSubstitute(substitution = substitution))
                    },
                )
            }
        }
    }
}

// Lays out the assumptions switch and, when external items exist, a toggle button and the list of them.
@Composable
private fun Assumptions(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // Lays out the external-conditions switch, an optional button showing the item count, and the
    // per-item list.
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            AppText(
                text = "Quêtes, dates, alignement… suppos\u00e9es satisfaites",
                modifier = Modifier.weight(weight = 1f),
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
            // The switch sends SetAssumeExternal with the new value; the list below does not
            // depend on it.
            AppSwitch(
                checked = state.assumeExternal,
                onCheckedChange = { onAction(CalculatorAction.SetAssumeExternal(it)) },
            )
        }
        // The button appears only when there are external items. Its count covers all of them,
        // including excluded ones, unlike the section header count.
        if (state.externalItems.isNotEmpty()) {
            // Tapping it sends ToggleExternalList; the list opens once isExternalListOpen comes
            // back true.
            AppSecondaryButton(
                text = "${state.externalItems.size} items concern\u00e9s",
                onClick = { onAction(CalculatorAction.ToggleExternalList) },
                leadingIcon = AppIcons.chevronDown,
            )
        }
        // The list depends only on isExternalListOpen, not on the emptiness check that gates the
        // button.
        if (state.isExternalListOpen) {
            // Each external item becomes a row with an inclusion switch, its name and a detail
            // text.
            state.externalItems.forEach { item ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                ) {
                    // The switch is on when the item is included
                    AppSwitch(
                        checked = !item.isExcluded,
                        onCheckedChange = {
                            onAction(CalculatorAction.ToggleExcluded(item.itemId))
                        },
                    )
                    // Excluded items get the subtle colour, so the name greys out along with the
                    // switch.
                    AppText(
                        text = item.name,
                        modifier = Modifier.weight(weight = 1f),
                        style = AppTheme.typography.labelSmall,
                        color = if (item.isExcluded) AppTheme.colors.contentSubtle else AppTheme.colors.content,
                        maxLines = 1,
                    )
                    // The detail stays at its natural width after the weighted name and is clipped
                    // to one line.
                    AppText(
                        text = item.detail,
                        style = AppTheme.typography.labelSmall,
                        color = AppTheme.colors.contentSubtle,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

@Composable
private fun ResultPane(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // While a slot is being picked, the picker takes the whole pane.
    val picking = state.picking
    // A non-null picking position means the picker replaces everything, including the summary and
    // the board.
    if (picking != null) {
        // The picker gets the position to fill and the full pane size.
        PickerPane(state, picking, onAction, modifier.fillMaxSize())
        // The early return keeps the board layout from being composed while picking.
        return
    }
    // fillMaxHeight lets the weighted BoxWithConstraints below take what remains under the
    // optional summary.
    Column(modifier = modifier.fillMaxHeight()) {
        // The summary is pinned above the board in every phase except Idle, so progress, a
        // certificate or the infeasibility verdict stays in view while the board scrolls.
        val summaryPinned =
            state.phase != CalculatorPhase.Idle
        if (summaryPinned) {
            // The summary sits outside the board's scroll area, so a long certificate pushes the
            // board down instead of scrolling with it.
            ResultSummary(
                state,
                onAction,
                Modifier
                    .fillMaxWidth()
                    .padding(AppTheme.spacing.medium),
            )
            // The divider separates the pinned summary from the board area and appears only with
            // it.
            AppDivider()
        }
        // BoxWithConstraints provides the remaining width and height, which ResultPaneContent uses
        // to choose between the side-by-side and stacked layouts.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // The constraints scope is passed on implicitly, since ResultPaneContent is an
            // extension of BoxWithConstraintsScope.
            ResultPaneContent(state, onAction)
        }
    }
}

@Composable
private fun BoardColumn(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier = Modifier,
    sheetUnder: BuildStats? = null,
) {
    // The board column's own scroll state, shared by the content's verticalScroll and the overlaid
    // scrollbar.
    val scrollState = rememberScrollState()
    // An outer Box lets the scrollbar be aligned over the end edge of the column.
    Box(modifier) {
        // The inner BoxWithConstraints exposes maxHeight to boardColumnContent, which uses it as
        // the board's minimum height.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            boardColumnContent(scrollState, state, onAction, sheetUnder)
        }
        // The scrollbar is overlaid on the end edge and takes the column's full height.
        AppScrollbar(
            scrollState,
            Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}

// Sheet title and the characteristic sheets of the calculator screen. With ownScroll the column
// scrolls by itself, under a scroll veil and with a scrollbar on its end side.
@Composable
private fun SheetColumn(
    state: CalculatorUiState,
    stats: BuildStats,
    modifier: Modifier = Modifier,
    ownScroll: Boolean = true,
) {
    // The scroll state is remembered even when ownScroll is false, in which case nothing reads it.
    val scroll = rememberScrollState()
    Box(modifier) {
        // With ownScroll false the column has no scroll modifier and grows with its content, so an
        // enclosing scroll, such as the board column's, must scroll it.
        val scrollModifier = if (ownScroll) Modifier.scrollVeil(scroll).verticalScroll(scroll) else Modifier
        // then() adds the optional scroll before the vertical padding, so the padding scrolls with
        // the sheets.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(scrollModifier)
                .padding(vertical = AppTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            // The title depends on whether the proof is closed and whether a search is running.
            AppText(
                text = CalculatorLabels.sheetTitle(
                    isProven = state.phase is CalculatorPhase.Proven,
                    isSearching = state.isSearching,
                ),
                modifier = Modifier.padding(horizontal = AppTheme.spacing.medium),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
            )
            // The first sheet uses toSheet with its default categories. The second passes
            // COMBAT_CATEGORIES. Both use the same stats and icons.
            CharacteristicSheet(
                sheet = StuffLabels.toSheet(stats, null, state.characteristics),
                characteristicIcons = state.characteristicIcons,
                horizontalPadding = AppTheme.spacing.medium,
            )
            CharacteristicSheet(
                sheet = StuffLabels.toSheet(
                    stats,
                    null,
                    state.characteristics,
                    StuffLabels.COMBAT_CATEGORIES,
                ),
                characteristicIcons = state.characteristicIcons,
                horizontalPadding = AppTheme.spacing.medium,
            )
        }
        // The scrollbar is drawn only when this column scrolls itself; an embedded sheet relies on
        // its parent's scrollbar.
        if (ownScroll) {
            AppScrollbar(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }
}

// Shows the search progress or the resulting certificate for the current phase,
// followed by the saved name once the result has been stored.
@Composable
private fun ResultSummary(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier supplies the padding and width; this Column only stacks the phase
    // block and the saved note.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        // The phase is bound once so each branch can smart-cast it and read its own fields.
        when (val phase = state.phase) {
            // Idle draws nothing. ResultPane also skips this composable in Idle, so this branch
            // only completes the when.
            CalculatorPhase.Idle -> Unit

            is CalculatorPhase.Searching -> Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
            ) {
                // An optional stage line shown above the progress block when the phase reports
                // one.
                phase.stageLabel?.let { stage -> AppText(stage, style = AppTheme.typography.labelSmall) }
                // The machine load label is built only when machine usage is known, comparing
                // resident and available memory with the configured solver memory. The best and
                // bound labels stay null until the phase reports those values.
                ProofProgress(
                    elapsedLabel = CalculatorLabels.elapsed(state.elapsedMillis),
                    machine = state.machineUsage?.let { usage ->
                        CalculatorLabels.machineLoad(
                            coreLoads = usage.coreLoads,
                            residentMebibytes = usage.residentMebibytes,
                            availableMebibytes = usage.availableMebibytes,
                            chosenMebibytes = state.defaults.solverMemoryMebibytes,
                        )
                    },
                    trace = CalculatorLabels.trace(state.progress),
                    bestLabel = phase.bestValue?.let { CalculatorLabels.objectiveScore(it, state.askedRequest) },
                    boundLabel = phase.upperBound?.let { CalculatorLabels.objectiveScore(it, state.askedRequest) },
                    onCancel = remember(onAction) { { onAction(CalculatorAction.Cancel) } },
                    lanes = CalculatorLabels.lanes(phase.portfolio),
                    lanesNote = CalculatorLabels.lanesNote(phase.portfolio),
                )
            }

            is CalculatorPhase.Proven -> ProofCertificate(
                verdict = "optimum prouvé",
                tone = ProofTone.PROVEN,
                value = CalculatorLabels.objectiveScore(phase.result.objectiveValue, state.askedRequest),
                isValueFigure = true,
                objective = state.askedRequest?.let { CalculatorLabels.requestIntent(it, state.characteristics) }
                    ?: CalculatorLabels.objectiveIntent(state.askedObjective, state.characteristics),
                meta = CalculatorLabels.provenMeta(phase.result, state.askedForge, state.askedTranscendence),
                badge = "certificat fermé",
                chips = CalculatorLabels.chips(
                    result = phase.result,
                    characteristics = state.characteristics,
                    icons = state.characteristicIcons,
                    substitutions = state.askedSubstitutions,
                ),
                isDetailOpen = state.isDetailOpen,
                onToggleDetail = remember(onAction) { { onAction(CalculatorAction.ToggleDetail) } },
                detail = { provenDetail(state, phase) },
                actions = { provenActions(state, onAction) },
            )

            is CalculatorPhase.Stopped -> ProofCertificate(
                verdict = "meilleur trouvé, non prouvé",
                tone = ProofTone.UNPROVEN,
                value = CalculatorLabels.objectiveScore(phase.bestValue, state.askedRequest),
                isValueFigure = true,
                objective = state.askedRequest?.let { CalculatorLabels.requestIntent(it, state.characteristics) }
                    ?: CalculatorLabels.objectiveIntent(state.askedObjective, state.characteristics),
                meta = CalculatorLabels.stoppedMeta(state.elapsedMillis),
                badge = "recherche arrêtée",
                chips = emptyList(),
                isDetailOpen = state.isDetailOpen,
                onToggleDetail = remember(onAction) { { onAction(CalculatorAction.ToggleDetail) } },
                detail = { askedDetail(state) },
                actions = { askedActions(state, onAction) },
            )

            // A contradiction gets no objective, no chips and no actions. isDetailOpen is null,
            // and the toggle is a remembered no-op. Its detail repeats what was asked.
            CalculatorPhase.Infeasible -> ProofCertificate(
                verdict = "aucun stuff ne satisfait la demande",
                tone = ProofTone.CONTRADICTED,
                value = "contradiction prouvée",
                isValueFigure = false,
                objective = null,
                meta = CalculatorLabels.infeasibleMeta(state.elapsedMillis),
                badge = "infaisable",
                chips = emptyList(),
                isDetailOpen = null,
                onToggleDetail = remember { {} },
                detail = { askedDetailRepeat(state) },
            )
        }

        // The saved note appears under whichever certificate is shown, once savedAs has a name.
        state.savedAs?.let { name ->
            AppText("Enregistré : $name", style = AppTheme.typography.labelSmall, color = AppTheme.colors.success)
        }
    }
}

// Preuve : ce qui a été demandé face au résultat optimisé.
@Composable
private fun ProvenDetail(state: CalculatorUiState, result: OptimizationResult) {
    // The ledger comes first, then the optional summary cards and the forge explanation.
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        // Two lists are concatenated: the objective ledger built from the result, and the attack
        // rows compared against the result's build.
        ProofLedger(
            title = "Ce que j'ai demandé, et ce qui est prouvé",
            rows = CalculatorLabels.ledger(
                result, state.askedObjective, state.characteristics,
                state.characteristicIcons, state.askedSubstitutions,
            ) + CalculatorLabels.attackLedger(state.askedRequest, state.stats, result.build),
        )
        // Les cartes Forge et Transcendance ne s'affichent que si l'option a été demandée.
        val forgeCard = CalculatorLabels.forgeCard(result, state.characteristics, state.effectTemplates)
        // Both cards are computed every time, and the next step keeps only those whose option was
        // enabled in the asked request.
        val transcendenceCard = CalculatorLabels.transcendenceCard(result, state.characteristics)
        // listOfNotNull drops a card when its flag was off or its builder returned null.
        val cards = listOfNotNull(
            forgeCard.takeIf { state.askedForge.isEnabled },
            transcendenceCard.takeIf { state.askedTranscendence.isEnabled },
        )
        // No cards means no SummaryCards block at all, rather than an empty one.
        if (cards.isNotEmpty()) {
            SummaryCards(cards = cards)
        }
        // This text depends on the asked forge settings, not the current ones, so toggling forge
        // after a proof does not change it.
        if (state.askedForge.isEnabled) {
            AppText(
                text = "Les objectifs prouvés sont conservés, puis les statistiques complémentaires sont maximisées dans le budget FM. Ce budget est un plafond, pas une dépense imposée.",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
        }
    }
}

@Composable
private fun AskedDetail(state: CalculatorUiState) {
    // With no recorded request there is nothing to list, and the composable emits nothing.
    val request = state.askedRequest ?: return
    // The rows compare the request with the current stats values. The attack rows use boardBuild
    // rather than a result build, because stopped and infeasible phases have none.
    ProofLedger(
        title = "Ce que j'ai demandé",
        rows = CalculatorLabels.ledgerOf(
            request,
            state.characteristics,
            state.characteristicIcons,
            state.stats?.values,
        ) + CalculatorLabels.attackLedger(request, state.stats, state.boardBuild),
    )
}

@Composable
private fun CenteredBoard(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Centring vertically places the board in the middle of the minimum height that
    // boardColumnContent forces.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The board always comes first; the notes below depend on pins and phase.
        Board(state, onAction)
        // The pinned note appears only with at least one pin, and its text depends on how many
        // there are.
        if (state.pinned.isNotEmpty()) {
            AppText(
                CalculatorLabels.pinnedNote(state.pinned.size),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.accent,
                textAlign = TextAlign.Center,
            )
        }
        // Hint shown before any proof has been started.
        if (state.phase == CalculatorPhase.Idle) {
            // This guidance appears only before the first proof; any other phase hides it.
            AppText(
                "Décris ce que tu veux à gauche, puis lance la preuve.\nLe plateau se remplira avec le meilleur stuff - le vrai, démontré.\nClique un emplacement pour y épingler un objet : la preuve cherchera le reste autour.",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentSubtle,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun ResultActions(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // FlowRow wraps the action buttons onto extra lines when the summary is narrow.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
    ) {
        // The buttons are added through a FlowRowScope extension, so they are direct children of
        // this row.
        ResultActionsContent(state, onAction)
    }
    // The export location appears below the buttons once an export has set exportedTo.
    state.exportedTo?.let { path ->
        AppText(CalculatorLabels.exportedTo(path), style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentSubtle)
    }
}

// Marks the board positions whose loadout position is pinned and sets their pin label.
private fun List<BoardPosition>.pinning(
    pinned: Set<LoadoutPosition>,
): List<BoardPosition> =
    map {
        // A key that does not parse as a LoadoutPosition gives null, and the comparison with true
        // turns that into not pinned.
        val isPinned = LoadoutPosition.parse(it.key)?.let { position -> position in pinned } == true
        // Every position is copied, not only pinned ones, so the remove label always matches the
        // current pin state.
        it.copy(
            isPinned = isPinned,
            removeLabel = if (isPinned) "Désépingler" else "Épingler cet objet ici",
        )
    }

// The board that lays out the equipment slots with their pinned positions and notes,
// and forwards user actions to [onAction].
@Composable
private fun Board(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // The shown build and loadout are read once so the remembered block and the tooltips work from
    // the same snapshot.
    val shownBuild = state.shownBuild
    val loadout = state.shownLoadout
    // Rule notes are recomputed only when the loadout changes and are reused by the board and by
    // the slot tooltips.
    val invalidNotes = remember(loadout) { StuffLabels.equipmentRuleNotes(loadout) }
    // The three board parts are remembered against the listed keys, so hover and other
    // recompositions do not rebuild every slot.
    val (left, right, bottom) =
        remember(state.pinned, state.boardBuild, loadout, state.slotIcons, state.itemIcons, state.characteristics, state.effectTemplates) {
            // For each forged position the item is looked up by slot and index in the loadout.
            // Positions with no item, or whose forge note is null, are dropped before building the
            // map.
            val forges =
                (shownBuild?.forges ?: emptyMap()).mapNotNull { (pos, rune) ->
                    val item = loadout.positionsOf(pos.slot).getOrNull(pos.index) ?: return@mapNotNull null
                    StuffLabels.forgeNote(rune, ItemNaturals.of(item, state.effectTemplates), state.characteristics)?.let { pos to it }
                }.toMap()
            // Every transcendence rune gets a note; unlike forges, these positions are not checked
            // against the loadout.
            val transcendences =
                (shownBuild?.transcendences ?: emptyMap()).mapValues { (_, rune) ->
                    StuffLabels.transcendenceNote(rune, state.characteristics)
                }
            // The loadout lookup, icons, notes and two null arguments go to StuffLabels.toBoard,
            // which returns the left, right and bottom position lists.
            val (left, right, bottom) =
                StuffLabels.toBoard(
                    loadout::positionsOf,
                    state.slotIcons,
                    state.itemIcons,
                    null,
                    null,
                    forges,
                    transcendences,
                    invalidNotes,
                )
            // Only the pinned positions matter here, not the pinned items, so the map's key set is
            // passed on.
            val pinnedKeys = state.pinned.keys
            // Pinning is applied to each part separately and the three lists are packed into a
            // Triple for the destructuring above.
            Triple(left.pinning(pinnedKeys), right.pinning(pinnedKeys), bottom.pinning(pinnedKeys))
        }
    // A click opens the picker and the remove action toggles a pin, both only for keys that parse.
    // Set pinning takes the set id found at the position, and each slot's actions and tooltip are
    // built per key.
    SlotBoard(
        leftColumn = left,
        rightColumn = right,
        bottomRow = bottom,
        onPositionClick = { key -> openPickerAt(onAction, key) },
        portrait = { BoardFigure(state) },
        onPositionRemove = { key -> togglePinAt(onAction, key) },
        setIdAt = { key -> setIdAt(state, key) },
        onPositionSet = { setId -> pinSet(onAction, setId) },
        setLabel = "Épingler toute la panoplie",
        positionActions = { key -> bannedSlotActions(state, onAction, key) },
        positionTooltip = { key -> BoardSlot(state, shownBuild, invalidNotes, key) },
    )
}

// Picker for a pinned loadout position: title, filter bar and the results below.
@Composable
private fun PickerPane(
    state: CalculatorUiState,
    at: LoadoutPosition,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The threshold groups are rebuilt only when the characteristics, the icons, the current
    // thresholds or the templates change.
    val groups = remember(
        state.characteristics,
        state.characteristicIcons,
        state.filters.thresholds,
        state.effectTemplates,
    ) {
        StuffLabels.toThresholdGroups(
            characteristics = state.characteristics,
            icons = state.characteristicIcons,
            thresholds = state.filters.thresholds,
            templates = state.effectTemplates,
        )
    }
    // The surface background keeps the board layout from showing through where the picker does not
    // paint.
    Column(modifier = modifier.background(AppTheme.colors.surface)) {
        // A header with padding on three sides, so the filter bar's own padding provides the gap
        // beneath it.
        Column(
            modifier = Modifier.fillMaxWidth().padding(
                start = AppTheme.spacing.medium,
                end = AppTheme.spacing.medium,
                top = AppTheme.spacing.medium,
            ),
        ) {
            // The title names the position being pinned; both header lines are clipped to one
            // line.
            AppText(
                text = CalculatorLabels.pinTitle(at),
                style = AppTheme.typography.titleSmall,
                maxLines = 1,
            )
            AppText(
                text = "L'objet choisi est imposé à cette position ; la preuve cherche le reste autour.",
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
                maxLines = 1,
            )
        }

        // Level bounds come from the first and last values of the level filter range and are null
        // when no range is set. Type options are built from the names of the types allowed at the
        // picked slot.
        PickerFilterBar(
            searchText = state.searchText,
            types = StuffLabels.toTypeOptions(state.typesOfPickedSlot.map { it.name }, state.itemIcons),
            selectedTypes = state.selectedTypes,
            minLevel = state.filters.levels?.first,
            maxLevel = state.filters.levels?.last,
            thresholdGroups = groups,
            onSearchChange = remember(onAction) { { text: String -> search(onAction, text) } },
            onToggleType = remember(onAction) { { type: String -> toggleType(onAction, type) } },
            onLevelChange = remember(onAction) { { low: Int?, high: Int? -> setLevelFilter(onAction, low, high) } },
            // The bar always names the characteristic it changes.
            onThresholdChange = remember(onAction) { { id: Int?, min: Int? -> id?.let { setThreshold(onAction, it, min) } } },
            onClear = remember(onAction) { { onAction(CalculatorAction.ClearFilters) } },
            onClose = remember(onAction) { { onAction(CalculatorAction.ClosePicker) } },
            modifier = Modifier.padding(AppTheme.spacing.medium),
            modeSwitch = { PickerFilterContent(state, onAction) },
        )
        // The divider separates the fixed filters from the results, which take the remaining
        // height.
        AppDivider()
        // weight(1f) gives the result grid or list all the height left in the picker column.
        PickerResults(state = state, onAction = onAction, modifier = Modifier.weight(1f).fillMaxWidth())
    }
}

@Composable
private fun PickerResults(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Top alignment keeps the preview card at the top when it sits beside a tall list.
    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        // Per-item stats memo; resets only when the candidate or stat tables change.
        val statsCache = remember(state.candidates, state.characteristics, state.effectTemplates) {
            // A plain mutable map, not observable state: filling it during a grid query does not
            // trigger recomposition, and its remember keys decide when it is dropped.
            mutableMapOf<Int, List<DetailStat>>()
        }
        // Pure data for the item grid.
        val entries = state.candidates.map {
            // Candidates are reduced to id, icon, name and level, so the grid and the list do not
            // depend on the full item.
            PickerEntry(id = it.id, iconId = it.iconId, name = it.name, level = it.level)
        }
        // Hover sends the id, or null when the pointer leaves, through a callback that is stable
        // for a given onAction.
        val onHover: (Int?) -> Unit = remember(onAction) { { onAction(CalculatorAction.HoverItem(it)) } }
        // Keyed on the whole state, so the lambda is rebuilt on every state change and always
        // searches the current candidate list.
        val onPick: (Int) -> Unit = remember(state, onAction) {
            {
                // An id that is no longer among the candidates is ignored instead of pinning a
                // stale item.
                state.candidates.firstOrNull { c -> c.id == it }?.let { item ->
                    onAction(CalculatorAction.Pin(item))
                }
            }
        }
        // GRID uses the grid with stats on demand; every other mode falls to the panel, which
        // takes no stats function.
        when (state.pickerMode) {
            // The grid requests stats through candidateStats, which fills statsCache the first
            // time an id is asked for and returns the cached list afterwards.
            PickerMode.GRID -> ItemPickerGrid(
                items = entries,
                itemIcons = state.itemIcons,
                hoveredId = state.hoveredItemId,
                statsFor = remember(statsCache, state) { { id: Int -> candidateStats(statsCache, state, id) } },
                onHover = onHover,
                onPick = onPick,
                modifier = Modifier.weight(1f),
            )
            else -> ItemPickerPanel(
                items = entries,
                itemIcons = state.itemIcons,
                hoveredId = state.hoveredItemId,
                onHover = onHover,
                onPick = onPick,
                modifier = Modifier.weight(1f),
            )
        }
        // Card preview only in list mode.
        val preview = if (state.pickerMode == PickerMode.LIST) state.hoveredItem else null
        // The preview is the hovered item, and only in LIST mode, so grid mode never shows a side
        // card.
        preview?.let {
            AppVerticalDivider()
            // The card goes beside the list, after a vertical divider, and is given no forge,
            // transcendence or note.
            Box(Modifier.padding(AppTheme.spacing.medium), contentAlignment = Alignment.TopStart) { ItemCard(it, state) }
        }
    }
}

/**
 * Builds the full tooltip without forge or transcendence and keeps only its stats list, for the
 * grid's hover details.
 */
private fun statsOf(item: EquipmentItem, state: CalculatorUiState): List<DetailStat> =
    StuffLabels.toTooltip(
        item,
        state.characteristics,
        state.characteristicIcons,
        state.elementIcons,
        state.effectTemplates,
        state.setNames,
    ).stats

/**
 * Vrai tooltip du matériel, avec sa forgemagie, sa transcendance et une éventuelle note d'invalidité.
 */
@Composable
private fun ItemCard(
    item: EquipmentItem,
    state: CalculatorUiState,
    forge: ItemForge = ItemForge.none,
    transcendence: TranscendenceRune? = null,
    invalidNote: String? = null,
) {
    // The tooltip is rebuilt only when one of these keys changes. Every input passed to toTooltip
    // is a key, so icons that load later also rebuild it.
    val tooltip = remember(
        item,
        state.characteristics,
        state.characteristicIcons,
        state.elementIcons,
        state.effectTemplates,
        state.setNames,
        state.itemIcons,
        forge,
        transcendence,
    ) {
        // The tooltip includes forge and transcendence, so a board slot shows the forged and
        // transcended values rather than the base item.
        StuffLabels.toTooltip(
            item,
            state.characteristics,
            state.characteristicIcons,
            state.elementIcons,
            state.effectTemplates,
            state.setNames,
            forge,
            transcendence,
            state.itemIcons,
        )
    }
    // The icon is looked up directly by the item's iconId. The notes list is empty when there is
    // no invalid note.
    ItemTooltip(
        name = tooltip.name,
        typeName = tooltip.typeName,
        level = tooltip.level,
        icon = state.itemIcons[item.iconId],
        damageLines = tooltip.damageLines,
        stats = tooltip.stats,
        forgemagic = tooltip.forgemagic,
        transcendence = tooltip.transcendence,
        notes = listOfNotNull(invalidNote),
        conditions = tooltip.conditions,
        setName = tooltip.setName,
        description = tooltip.description,
    )
}

// Accès aux états délégués de l'ordre des objectifs : hauteur de rangée, rangée tenue, distance parcourue.
private fun objectiveOrderRowHeight(rowHeight: MutableIntState): Int = rowHeight.intValue

/**
 * Writing the state's intValue notifies any composable that read it.
 */
private fun setObjectiveOrderRowHeight(rowHeight: MutableIntState, value: Int) {
    rowHeight.intValue = value
}

/**
 * Returns the held index, or null when no row is being dragged.
 */
private fun objectiveOrderHeld(held: MutableState<Int?>): Int? = held.value

/**
 * Passing null ends the hold and clears the held-row zIndex and shift.
 */
private fun setObjectiveOrderHeld(held: MutableState<Int?>, value: Int?) {
    held.value = value
}

/**
 * The accumulated drag distance in pixels.
 */
private fun objectiveOrderTravelled(travelled: MutableFloatState): Float = travelled.floatValue

/**
 * Overwrites the distance, where objectiveOrderDrag adds to it instead.
 */
private fun setObjectiveOrderTravelled(travelled: MutableFloatState, value: Float) {
    travelled.floatValue = value
}

/**
 * Thin wrapper used as SidePaneLayout's pane slot.
 */
@Composable
private fun calculatorContentRequestPane(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // Forwards unchanged; the request pane takes its default modifier.
    RequestPane(state, onAction)
}

@Composable
private fun calculatorContentResultPane(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // Forwards unchanged, so the result pane is laid out without an extra modifier.
    ResultPane(state, onAction)
}

@Composable
private fun requestPaneCharacterSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // Forwards to CharacterSection with the same arguments.
    CharacterSection(state, onAction)
}

@Composable
private fun requestPaneObjectiveSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // Forwards to ObjectiveSection with the same arguments.
    ObjectiveSection(state, onAction)
}

@Composable
private fun requestPaneMinimumSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // Used as the body of the minimums section in RequestPane.
    MinimumSection(state, onAction)
}

@Composable
private fun requestPaneBansContent(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // Renders the bans editor defined by CalculatorBansContent.
    CalculatorBansContent(state, onAction)
}

@Composable
private fun requestPaneAttackObjectiveSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // Renders the attack objective section without the unavailable veil.
    AttackObjectiveSection(state, onAction)
}

// Objectif d'attaque affiché mais voilé comme indisponible, précédé de la raison.
@Composable
private fun requestPaneUnavailable(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // The reason is printed above the veiled section, outside the veil, so it stays readable.
    AppText(
        "Indisponible pour le moment : la preuve d'un objectif de dégâts ne se ferme pas encore en un temps raisonnable.",
        style = AppTheme.typography.bodySmall,
        color = AppTheme.colors.contentMuted,
    )
    // The attack section is composed inside UnavailableVeil, so its current values are still
    // visible under the veil.
    UnavailableVeil(false) { AttackObjectiveSection(state, onAction) }
}

@Composable
private fun calculatorContentRecompose(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier,
) {
    // Recomposes the whole page with the given modifier passed straight through.
    CalculatorContent(state, onAction, modifier)
}

/**
 * Expression-bodied forwarder to ForgeSection.
 */
@Composable
private fun requestPaneForge(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) = ForgeSection(state, onAction)

@Composable
private fun requestPaneTranscendence(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) = TranscendenceSection(state, onAction)

/**
 * Used by RequestPane as the body of the substitutes section.
 */
@Composable
private fun requestPaneSubstitute(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) = SubstituteSection(state, onAction)

/**
 * Used by RequestPane as the body of the external assumptions section.
 */
@Composable
private fun requestPaneAssumptions(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) = Assumptions(state, onAction)

/**
 * Sends the new level as it is; the 1..200 range is given to CharacterPanel.
 */
private fun characterSectionSetLevel(onAction: (CalculatorAction) -> Unit, it: Int) =
    onAction(CalculatorAction.SetLevel(it))

// Unknown class ids are ignored.
private fun characterSectionSetClass(onAction: (CalculatorAction) -> Unit, id: Int) {
    // byId returns null for an id with no class, and then no action is sent.
    CharacterClass.byId[id]?.let { onAction(CalculatorAction.SetCharacterClass(it)) }
}

/**
 * The boolean maps straight onto the two shown genders: true is FEMALE and false is MALE.
 */
private fun characterSectionSetGender(onAction: (CalculatorAction) -> Unit, female: Boolean) =
    onAction(CalculatorAction.SetGender(if (female) Gender.FEMALE else Gender.MALE))

/**
 * A single field from 0 to 100 that sends SetScrollAll, setting one shared scroll value rather
 * than one per characteristic.
 */
@Composable
private fun characterSectionScrollAll(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) = AppNumberField(
    state.scrollAll,
    { onAction(CalculatorAction.SetScrollAll(it)) },
    Modifier.width(ScrollFieldWidth),
    0..100,
    contentDescription = "Parchotage de toutes les primaires",
)

/**
 * Sends SetStrategy with the given strategy.
 */
private fun objectiveSectionSetStrategy(onAction: (CalculatorAction) -> Unit, it: ObjectiveStrategy) =
    onAction(CalculatorAction.SetStrategy(it))

/**
 * The stepper shows the line's weight and sends SetWeight for that line's characteristic, within
 * MINIMUM_WEIGHT..MAXIMUM_WEIGHT.
 */
@Composable
private fun objectiveSectionWeightField(
    line: ObjectiveLine,
    onAction: (CalculatorAction) -> Unit,
) = StepperField(
    line.weight,
    { onAction(CalculatorAction.SetWeight(line.characteristicId, it)) },
    range = MINIMUM_WEIGHT..MAXIMUM_WEIGHT,
)

/**
 * Sends ToggleObjective for the id, so the same call adds an absent stat or removes a present one.
 */
private fun objectiveSectionToggle(onAction: (CalculatorAction) -> Unit, it: Int) =
    onAction(CalculatorAction.ToggleObjective(it))

/** Vertical offset of a dragged row. */
private fun Density.objectiveOrderOffset(shift: Float): IntOffset = IntOffset(0, shift.roundToInt())

/**
 * Stores the measured pixel height, which the pitch calculation reads.
 */
private fun objectiveOrderMeasured(rowHeight: MutableIntState, it: IntSize) {
    rowHeight.intValue = it.height
}

/**
 * Starts a drag on the given row and resets the distance, so a new drag does not inherit the
 * previous one.
 */
private fun objectiveOrderDragStarted(
    index: Int,
    held: MutableState<Int?>,
    travelled: MutableFloatState,
) {
    // Setting held first makes that row draw on top as soon as it moves.
    held.value = index
    travelled.floatValue = 0f
}

/**
 * Adds each drag delta to the running distance; an upward drag makes the total negative.
 */
private fun objectiveOrderDrag(travelled: MutableFloatState, distance: Float) {
    travelled.floatValue = travelled.floatValue + distance
}

/** Commits a finished drag as a move when it changed the row, then clears the drag state. */
private fun objectiveOrderDragStopped(
    held: MutableState<Int?>,
    pitch: Float,
    lines: List<ObjectiveLine>,
    onAction: (CalculatorAction) -> Unit,
    travelled: MutableFloatState,
) {
    // Nothing is sent when no row is held, but the state is still reset below.
    held.value?.let { origin ->
        val to = landingOf(origin, travelled.floatValue, pitch, lines.lastIndex)
        // A drag that rounds back to its origin changes nothing and sends no move.
        if (to != origin) {
            onAction(CalculatorAction.MoveObjective(origin, to))
        }
    }
    // Both values are cleared after the possible move, so every row's shift drops back to zero.
    held.value = null
    travelled.floatValue = 0f
}

/**
 * Ligne de l'ordre : le rang de l'objectif et la poignée de réordonnancement, à la largeur du
 * [StepperField]. Le déplacement se fait en glissant la poignée.
 */
@Composable
private fun ObjectiveOrderItem(
    index: Int,
    pitch: Float,
    lines: List<ObjectiveLine>,
    onAction: (CalculatorAction) -> Unit,
    line: ObjectiveLine,
    state: CalculatorUiState,
    held: MutableState<Int?>,
    travelled: MutableFloatState,
) {
    // The item is exactly stepperWidth wide, so the rank and handle line up under
    // ValueColumnHeading like the steppers do in weighted mode.
    Row(
        modifier = Modifier.width(stepperWidth),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The rank is shown one-based: index 0 appears as 1.
        AppText(
            (index + 1).toString(),
            style = AppTheme.typography.code,
            color = AppTheme.colors.accent,
            maxLines = 1,
        )
        // Start is rebuilt when the index changes, drag is built once, and stop is rebuilt when
        // the pitch, the lines or the callback change. All three share the held and travelled
        // states passed in.
        DragHandle(
            onDragStart = remember(index) {
                { objectiveOrderDragStarted(index, held, travelled) }
            },
            onDrag = remember { { distance ->
                objectiveOrderDrag(
                    travelled,
                    distance,
                )
            } },
            onDragStop = remember(pitch, lines, onAction) {
                { objectiveOrderDragStopped(held, pitch, lines, onAction, travelled) }
            },
            contentDescription = "Déplacer ${CalculatorLabels.nameOf(line.characteristicId, state.characteristics)}",
        )
    }
}

/** Le champ du minimum d'une caractéristique, borné entre 0 et 99999. */
@Composable
private fun MinimumField(
    minimum: Int,
    onAction: (CalculatorAction) -> Unit,
    characteristicId: Int,
) {
    // The callback is remembered per characteristic, so each row's stepper sends SetMinimum for
    // its own id only.
    StepperField(
        value = minimum,
        onValueChange = remember(onAction, characteristicId) {
            { value -> onAction(CalculatorAction.SetMinimum(characteristicId, value)) }
        },
        range = IntRange(0, 99999),
    )
}

/** Active ou désactive le minimum d'une caractéristique. */
private fun MinimumSectionToggle(onAction: (CalculatorAction) -> Unit, characteristicId: Int) {
    // Sends ToggleMinimum, which the grid uses both to add and to remove a constraint.
    onAction(CalculatorAction.ToggleMinimum(characteristicId))
}

/** Le bouton de fermeture du message d'erreur. */
@Composable
private fun RowScope.RequestFooterClose(onAction: (CalculatorAction) -> Unit) {
    // An icon button that sends DismissError; as a RowScope extension it can only be placed inside
    // a Row.
    AppIconButton(
        icon = AppIcons.close,
        contentDescription = "Fermer",
        onClick = remember(onAction) { { onAction(CalculatorAction.DismissError) } },
    )
}

/** Adds one toggle per [CalculatorLabels.PICKABLE] characteristic, showing its icon and name. */
@Composable
private fun FlowRowScope.AddGridItems(
    state: CalculatorUiState,
    selected: Set<Int>,
    onToggle: (Int) -> Unit,
) {
    // The flat fallback iterates the fixed PICKABLE ids, taking names and icons from the state and
    // marking ids found in selected.
    CalculatorLabels.PICKABLE.forEach { id ->
        IconToggleButton(
            icon = state.characteristicIcons[id],
            name = CalculatorLabels.nameOf(id, state.characteristics),
            selected = id in selected,
            onClick = { onToggle(id) },
        )
    }
}

/** Adds the toggles of one threshold group; percentage options get a `%` suffix. */
@Composable
private fun FlowRowScope.AddGridGroupItems(
    group: ThresholdGroup,
    selected: Set<Int>,
    onToggle: (Int) -> Unit,
) {
    // Every option in the group becomes a toggle. Percentage options get the "%" marker, others
    // get none, since takeIf gives null.
    group.options.forEach { option ->
        IconToggleButton(
            icon = option.icon,
            name = option.label,
            selected = option.characteristicId in selected,
            onClick = { onToggle(option.characteristicId) },
            marker = "%".takeIf { option.isPercentage },
        )
    }
}

/**
 * Forwards the switch value as SetForgeEnabled.
 */
private fun forgeEnabledChanged(
    onAction: (CalculatorAction) -> Unit,
    enabled: Boolean,
) {
    onAction(CalculatorAction.SetForgeEnabled(enabled))
}

/**
 * Forwards the slider value as SetForgeMaximumWeight.
 */
private fun forgeMaximumWeightChanged(
    onAction: (CalculatorAction) -> Unit,
    value: Int,
) {
    onAction(CalculatorAction.SetForgeMaximumWeight(value))
}

/**
 * Forwards the switch value as SetTranscendenceEnabled.
 */
private fun transcendenceEnabledChanged(
    onAction: (CalculatorAction) -> Unit,
    enabled: Boolean,
) {
    onAction(CalculatorAction.SetTranscendenceEnabled(enabled))
}

/**
 * Forwards the switch value as SetAllowSubstitutes.
 */
private fun allowSubstitutesChanged(
    onAction: (CalculatorAction) -> Unit,
    enabled: Boolean,
) {
    onAction(CalculatorAction.SetAllowSubstitutes(enabled))
}

/**
 * Forwards the switch value as SetAssumeExternal.
 */
private fun assumeExternalChanged(
    onAction: (CalculatorAction) -> Unit,
    enabled: Boolean,
) {
    onAction(CalculatorAction.SetAssumeExternal(enabled))
}

/**
 * Only the item id is sent; the checked value is not part of the action.
 */
private fun excludedToggled(
    onAction: (CalculatorAction) -> Unit,
    item: ExternalItem,
    checked: Boolean,
) {
    onAction(CalculatorAction.ToggleExcluded(item.itemId))
}

/**
 * Lays out the result pane. When [state] has stats and the pane is at least
 * [SheetPaneWidth] + [BoardPaneWidth] wide, the board, a divider and the statistics column
 * (at [SheetPaneWidth]) sit side by side. Otherwise the board fills the pane and receives
 * the stats as `sheetUnder`.
 */
@Composable
private fun BoxWithConstraintsScope.ResultPaneContent(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // Side by side needs stats to show. Without them the board alone fills the pane, whatever the
    // width.
    val stats = state.stats
    // Both pane widths must fit: a narrower pane stacks the sheet under the board instead.
    if (stats != null && maxWidth >= SheetPaneWidth + BoardPaneWidth) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The board takes all width left after the fixed-width sheet column.
            BoardColumn(state, onAction, Modifier.weight(1f))
            AppVerticalDivider()
            // In this layout the sheet scrolls by itself and has its own scrollbar.
            SheetColumn(
                state,
                stats,
                Modifier.width(SheetPaneWidth).fillMaxHeight(),
            )
        }
    } else {
        // When stacked, the stats, possibly null, travel as sheetUnder, so the board column adds
        // the sheet below the board inside its own scroll.
        BoardColumn(state, onAction, Modifier.fillMaxSize(), sheetUnder = stats)
    }
}

/**
 * A BoxWithConstraintsScope extension, so it can read maxHeight for the board's minimum height.
 */
@Composable
private fun BoxWithConstraintsScope.boardColumnContent(
    scrollState: ScrollState,
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    sheetUnder: BuildStats?,
) {
    // The board is pushed to a full-page min-height only when nothing sits under it; under a pinned sheet it is
    // free to be content-sized and the sheet below owns the remaining space.

    Column(
        modifier = Modifier
            .fillMaxSize()
            .scrollVeil(scrollState)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With no sheet under it, the board gets at least the viewport height, so CenteredBoard
        // can centre it vertically. With a sheet, it keeps its natural height.
        CenteredBoard(
            state = state,
            onAction = onAction,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (sheetUnder == null) this@boardColumnContent.maxHeight else Dp.Unspecified)
                .padding(AppTheme.spacing.medium),
        )

        // The embedded sheet is separated from the board by a divider and scrolls with the board
        // column.
        if (sheetUnder != null) {
            AppDivider()
            // ownScroll = false, because the board column's verticalScroll already scrolls this
            // sheet.
            SheetColumn(
                state = state,
                stats = sheetUnder,
                modifier = Modifier.fillMaxWidth(),
                ownScroll = false,
            )
        }
    }
}

// The phase is expected to be proven when this detail is shown.
@Composable
private fun provenDetail(state: CalculatorUiState, phase: CalculatorPhase) {
    // The cast throws ClassCastException for any phase other than Proven; ResultSummary calls this
    // only from the Proven branch.
    ProvenDetail(state, (phase as CalculatorPhase.Proven).result)
}

@Composable
private fun provenActions(state: CalculatorUiState, onAction: (CalculatorAction) -> Unit) {
    // The proven certificate uses the shared result actions.
    ResultActions(state, onAction)
}

@Composable
private fun askedDetail(state: CalculatorUiState) {
    // The stopped certificate lists what was asked, through AskedDetail.
    AskedDetail(state)
}

@Composable
private fun askedActions(state: CalculatorUiState, onAction: (CalculatorAction) -> Unit) {
    // The stopped certificate offers the same actions as the proven one.
    ResultActions(state, onAction)
}

@Composable
private fun askedDetailRepeat(state: CalculatorUiState) {
    // The infeasible certificate shows the same asked-for detail as the stopped one.
    AskedDetail(state)
}

/** Le personnage configuré (figure + emblème), avec la figure animée en surcouche quand elle est chargée. */
@Composable
private fun BoardFigure(state: CalculatorUiState) {
    // The base figure and emblem always render. The animation slot is filled only when an animated
    // figure is loaded, and is otherwise null.
    CharacterFigure(
        figure = state.figure,
        emblem = state.emblem,
        contentDescription = state.characterClass.label,
        animation = state.animatedFigure?.let { pose: Figure ->
            {
                // The animated figure fills the slot and carries a test tag and a semantics label,
                // so tests and accessibility tools can find it.
                AnimatedFigure(
                    figure = pose,
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("calculator-animated-figure")
                        .semantics {
                            // The label is the class name, the same as the static figure's content
                            // description.
                            contentDescription = state.characterClass.label
                        },
                ) {
                    // The inner static figure has no emblem and no description, so the outer one
                    // stays the only one announced.
                    CharacterFigure(state.figure, emblem = null, contentDescription = null)
                }
            }
        },
    )
}

/**
 * Unparsable keys give null rather than an error.
 */
private fun itemAt(state: CalculatorUiState, key: String): EquipmentItem? =
    LoadoutPosition.parse(key)?.let(state::itemAt)

/**
 * The set id of the item at the position, or null when the key does not parse or the slot is
 * empty.
 */
private fun setIdAt(state: CalculatorUiState, key: String): Int? = itemAt(state, key)?.setId

private fun togglePinAt(onAction: (CalculatorAction) -> Unit, key: String) {
    // Keys that do not parse send nothing.
    LoadoutPosition.parse(key)?.let { onAction(CalculatorAction.TogglePin(it)) }
}

private fun pinSet(onAction: (CalculatorAction) -> Unit, setId: Int) {
    // Sends PinSet for the set id found at a slot.
    onAction(CalculatorAction.PinSet(setId))
}

private fun openPickerAt(onAction: (CalculatorAction) -> Unit, key: String) {
    // Opens the picker only for keys that parse as a position.
    LoadoutPosition.parse(key)?.let { onAction(CalculatorAction.OpenPicker(it)) }
}

/** Actions d'un slot de stuff : bannir l'item des recherches, hors recherche et hors édition des bans. */
private fun bannedSlotActions(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    key: String
): List<SlotAction>  {
    // No item at the position, or a key that does not parse, means no actions.
    val item = LoadoutPosition.parse(key)?.let { state.itemAt(it) } ?: return emptyList()
    // The ban action is hidden while searching, while editing bans and for an item already banned.
    if (state.isSearching || state.isEditingBans || item.id in state.bannedItemIds) return emptyList()
    // The single action bans this item's id; SetBanned carries true.
    return listOf(SlotAction("Bannir cet item des recherches") { onAction(CalculatorAction.SetBanned(item.id, true)) })
}

/** Le bloc « que faire de cette recherche ? » : une ligne d'actions sur le résultat courant. */
@Composable
private fun FlowRowScope.ResultActionsContent(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // Saving is disabled once savedAs is set.
    AppButton(
        text = "Enregistrer dans mes stuffs",
        onClick = remember(onAction) { { onAction(CalculatorAction.SaveResult) } },
        enabled = state.savedAs == null,
        icon = AppIcons.check,
    )
    // Sends OpenInStuff.
    AppSecondaryButton(
        text = "Ouvrir dans la page Stuff",
        onClick = remember(onAction) { { onAction(CalculatorAction.OpenInStuff) } },
        icon = AppIcons.stuff,
    )
    // This button sends ClearUnpinnedSlots.
    AppSecondaryButton(
        text = "Vider les slots",
        onClick = remember(onAction) { { onAction(CalculatorAction.ClearUnpinnedSlots) } },
        icon = AppIcons.delete,
    )
    // The label changes once something has been exported, and the button needs a recorded request
    // to be enabled.
    AppSecondaryButton(
        text = CalculatorLabels.exportButton(state.exportedTo != null),
        onClick = remember(onAction) { { onAction(CalculatorAction.ExportSearch) } },
        enabled = state.askedRequest != null,
        icon = AppIcons.download,
    )
}

// Shows the card of the item equipped at the slot named by key; nothing when the key
// is not a position or the slot is empty.
@Composable
private fun BoardSlot(
    state: CalculatorUiState,
    shownBuild: BuildDefinition?,
    invalidNotes: Map<LoadoutPosition, String>,
    key: String) {

    // Without a shown build, the forge falls back to ItemForge.none and transcendence stays null.
    // A null from forgeAt also gives ItemForge.none.
    LoadoutPosition.parse(key)
        ?.let { at -> state.itemAt(at)?.let { item -> at to item } }
        ?.let { (at, item) ->
            ItemCard(
                item = item,
                state = state,
                forge = shownBuild?.forgeAt(at) ?: ItemForge.none,
                transcendence = shownBuild?.transcendenceAt(at),
                invalidNote = invalidNotes[at]
            )
        }
}

/**
 * Sends the query text as it is, on each change.
 */
private fun search(onAction: (CalculatorAction) -> Unit, query: String) {
    onAction(CalculatorAction.Search(query))
}

/**
 * Sends ToggleType for the type name.
 */
private fun toggleType(onAction: (CalculatorAction) -> Unit, type: String) {
    onAction(CalculatorAction.ToggleType(type))
}

/**
 * Either bound can be null, meaning no limit on that side.
 */
private fun setLevelFilter(onAction: (CalculatorAction) -> Unit, low: Int?, high: Int?) {
    onAction(CalculatorAction.SetLevelFilter(low, high))
}

/**
 * A null minimum is passed through with the id.
 */
private fun setThreshold(onAction: (CalculatorAction) -> Unit, id: Int, minimum: Int?) {
    onAction(CalculatorAction.SetThreshold(id, minimum))
}

/**
 * Adds one display-mode toggle per PickerMode entry into the filter bar's mode slot.
 */
@Composable
private fun PickerFilterContent(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit) {

    // Placed in a FilterGroup labelled "Affichage".
    FilterGroup(label = "Affichage") {
        // The toggle for the current mode is selected. LIST gets the list glyph and any other mode
        // the grid glyph, sized to the group content height.
        PickerMode.entries.forEach { mode
            ->
            IconToggleButton(
                null,
                StuffLabels.labelOf(mode),
                state.pickerMode == mode,
                { onAction(CalculatorAction.SetPickerMode(mode)) },
                glyph = if (mode == PickerMode.LIST) AppIcons.listView else AppIcons.gridView,
                size = filterGroupContentHeight
            )
        }
    }
}

/**
 * Sends HoverItem with the given id, which may be null.
 */
private fun hoverCandidate(onAction: (CalculatorAction) -> Unit, id: Int?) {
    onAction(CalculatorAction.HoverItem(id))
}

// Pins the candidate with this id, if it is still among the candidates.
private fun pinCandidate(state: CalculatorUiState, onAction: (CalculatorAction) -> Unit, id: Int) {
    // Looks the id up in the current candidates and sends Pin with the matching item.
    state.candidates.firstOrNull { it.id == id }?.let { onAction(CalculatorAction.Pin(it)) }
}

// Stats of the candidate with this id, cached per id; empty when no candidate has it.
private fun candidateStats(
    statsCache: MutableMap<Int, List<DetailStat>>,
    state: CalculatorUiState,
    id: Int
): List<DetailStat> =
    statsCache.getOrPut(id) {
        // getOrPut stores even an empty list, so an id with no candidate is not searched again
        // until the cache is reset.
        state.candidates.firstOrNull { it.id == id }?.let { statsOf(it, state) } ?: emptyList()
    }
