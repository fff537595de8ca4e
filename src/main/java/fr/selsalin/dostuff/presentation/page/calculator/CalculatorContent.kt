package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.molecule.PrimaryEditorWidth
import fr.selsalin.dostuff.designsystem.molecule.StepperFieldWidth
import fr.selsalin.dostuff.designsystem.organism.BoardWidth
import fr.selsalin.dostuff.designsystem.organism.CharacterPanelRowWidth
import fr.selsalin.dostuff.designsystem.template.PanePadding
import fr.selsalin.dostuff.designsystem.template.SidePaneLayout
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveWeights
import kotlin.comparisons.maxOf

private val ScrollFieldWidth = StepperFieldWidth
/**
 * The sheet pane must fit whichever is wider, the primary editor or a character panel row, plus
 * padding on both sides.
 */
private val SheetPaneWidth = maxOf(PrimaryEditorWidth, CharacterPanelRowWidth) + PanePadding * 2
/**
 * The board pane is the board's width plus padding on the left and right.
 */
private val BoardPaneWidth = BoardWidth + PanePadding * 2
/**
 * Weights are clamped from 1 up to the ceiling set by ObjectiveWeights.
 */
private val MINIMUM_WEIGHT = 1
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
    SidePaneLayout(
        mainPane = { mainPane(state, onAction) },
        modifier = modifier,
        sidePane = { sidePane(state, onAction) },
    )
}
