package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import fr.selsalin.dostuff.designsystem.atom.AppNumberField
import fr.selsalin.dostuff.designsystem.molecule.StepperField
import fr.selsalin.dostuff.designsystem.molecule.stepperFieldWidth
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveLine
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveStrategy
import kotlin.math.roundToInt

/** Width of the page-wide scroll field. */
private val ScrollFieldWidth = stepperFieldWidth

/** Bounds of an objective's weight. */
private val MINIMUM_WEIGHT = ObjectiveEngine.MIN_WEIGHT
/**
 * The field's range reuses ObjectiveEngine's bounds, so both use the same limits.
 */
private val MAXIMUM_WEIGHT = ObjectiveEngine.MAX_WEIGHT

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

@Composable
private fun requestPaneSubstitute(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) = SubstituteSection(state, onAction)

@Composable
private fun requestPaneAssumptions(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) = Assumptions(state, onAction)

private fun characterSectionSetLevel(onAction: (CalculatorAction) -> Unit, it: Int) =
    onAction(CalculatorAction.SetLevel(it))

// Unknown class ids are ignored.
private fun characterSectionSetClass(onAction: (CalculatorAction) -> Unit, id: Int) {
    CharacterClass.byId[id]?.let { onAction(CalculatorAction.SetCharacterClass(it)) }
}

private fun characterSectionSetGender(onAction: (CalculatorAction) -> Unit, female: Boolean) =
    onAction(CalculatorAction.SetGender(if (female) Gender.FEMALE else Gender.MALE))

@Composable
private fun characterSectionScrollAll(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) = AppNumberField(
    state.scrollAll,
    { onAction(CalculatorAction.SetScrollAll(it)) },
    Modifier.width(ScrollFieldWidth),
    0..100,
    label = "Parchotage de toutes les primaires",
)

private fun objectiveSectionSetStrategy(onAction: (CalculatorAction) -> Unit, it: ObjectiveStrategy) =
    onAction(CalculatorAction.SetStrategy(it))

@Composable
private fun objectiveSectionWeightField(
    line: ObjectiveLine,
    onAction: (CalculatorAction) -> Unit,
) = StepperField(
    line.weight,
    { onAction(CalculatorAction.SetWeight(line.characteristicId, it)) },
    range = MINIMUM_WEIGHT..MAXIMUM_WEIGHT,
)

private fun objectiveSectionToggle(onAction: (CalculatorAction) -> Unit, it: Int) =
    onAction(CalculatorAction.ToggleObjective(it))

/** Vertical offset of a dragged row. */
private fun Density.objectiveOrderOffset(shift: Float): IntOffset = IntOffset(0, shift.roundToInt())

private fun objectiveOrderMeasured(rowHeight: MutableIntState, it: IntSize) {
    // The height comes from IntSize, so it is in whole pixels.
    rowHeight.intValue = it.height
}

private fun objectiveOrderDragStarted(
    index: Int,
    held: MutableState<Int?>,
    travelled: MutableFloatState,
) {
    held.value = index
    // The distance is zeroed at the start so a previous drag's total never carries into this one.
    travelled.floatValue = 0f
}

private fun objectiveOrderDrag(travelled: MutableFloatState, distance: Float) {
    // Deltas are summed, so this holds the total distance travelled since the drag started.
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
    // Nothing is dispatched when no drag is in progress, but the drag state below is still
    // cleared.
    held.value?.let { origin ->
        val to = landingOf(origin, travelled.floatValue, pitch, lines.lastIndex)
        // A drag that lands on its own index sends no move action.
        if (to != origin) {
            onAction(CalculatorAction.MoveObjective(origin, to))
        }
    }
    // Both values are reset so the next drag starts with no held row and zero distance.
    held.value = null
    travelled.floatValue = 0f
}
