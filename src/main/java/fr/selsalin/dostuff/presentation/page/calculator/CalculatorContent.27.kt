package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.molecule.CharacterFigure
import fr.selsalin.dostuff.designsystem.molecule.SlotAction
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.figure.Figure
import fr.selsalin.dostuff.presentation.figure.AnimatedFigure

/** Le personnage configuré (figure + emblème), avec la figure animée en surcouche quand elle est chargée. */
@Composable
private fun BoardFigure(state: CalculatorUiState) {
    CharacterFigure(
        figure = state.figure,
        emblem = state.emblem,
        emblemDescription = state.characterClass.label,
        badge = {},
        overlay = state.animatedFigure?.let { pose: Figure ->
            {
                AnimatedFigure(
                    pose = pose,
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("calculator-animated-figure")
                        .semantics {
                            contentDescription = state.characterClass.label
                        },
                ) {
                    // The inner figure gets no emblem, so only the outer CharacterFigure carries
                    // one.
                    CharacterFigure(state.figure, emblem = null, emblemDescription = null, badge = {})
                }
            }
        },
    )
}

private fun itemAt(state: CalculatorUiState, key: String): EquipmentItem? =
    LoadoutPosition.parse(key)?.let(state::itemAt)

private fun setIdAt(state: CalculatorUiState, key: String): Int? = itemAt(state, key)?.setId

private fun togglePinAt(onAction: (CalculatorAction) -> Unit, key: String) {
    // An unparseable key sends nothing.
    LoadoutPosition.parse(key)?.let { onAction(CalculatorAction.TogglePin(it)) }
}

private fun pinSet(onAction: (CalculatorAction) -> Unit, setId: Int) {
    onAction(CalculatorAction.PinSet(setId))
}

private fun openPickerAt(onAction: (CalculatorAction) -> Unit, key: String) {
    LoadoutPosition.parse(key)?.let { onAction(CalculatorAction.OpenPicker(it)) }
}

/** Actions d'un slot de stuff : bannir l'item des recherches, hors recherche et hors édition des bans. */
private fun bannedSlotActions(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    key: String
): List<SlotAction>  {
    // A key that does not parse, or an empty slot, yields no actions.
    val item = LoadoutPosition.parse(key)?.let { state.itemAt(it) } ?: return emptyList()
    // Offers no action while a search runs, while bans are being edited, or when the item is
    // already banned, so it cannot be banned twice.
    if (state.isSearching || state.isEditingBans || item.id in state.bannedItemIds) return emptyList()
    return listOf(SlotAction("Bannir cet item des recherches") { onAction(CalculatorAction.SetBanned(item.id, true)) })
}

/** Le bloc « que faire de cette recherche ? » : une ligne d'actions sur le résultat courant. */
@Composable
private fun FlowRowScope.ResultActionsContent(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    AppButton(
        text = "Enregistrer dans mes stuffs",
        onClick = remember(onAction) { { onAction(CalculatorAction.SaveResult) } },
        enabled = state.savedAs == null,
        icon = AppIcons.check,
    )
    AppSecondaryButton(
        text = "Ouvrir dans la page Stuff",
        onClick = remember(onAction) { { onAction(CalculatorAction.OpenInStuff) } },
        icon = AppIcons.stuff,
    )
    AppSecondaryButton(
        text = "Vider les slots",
        onClick = remember(onAction) { { onAction(CalculatorAction.ClearUnpinnedSlots) } },
        icon = AppIcons.delete,
    )
    AppSecondaryButton(
        text = CalculatorLabels.exportButton(state.exportedTo != null),
        onClick = remember(onAction) { { onAction(CalculatorAction.ExportSearch) } },
        enabled = state.askedRequest != null,
        icon = AppIcons.download,
    )
}
