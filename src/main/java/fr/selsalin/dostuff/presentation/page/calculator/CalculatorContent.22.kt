package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.UnavailableVeil
import fr.selsalin.dostuff.designsystem.organism.DetailStat
import fr.selsalin.dostuff.designsystem.organism.ItemTooltip
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.TranscendenceRune
import fr.selsalin.dostuff.presentation.page.stuff.StuffLabels

/**
 * No forge or transcendence is passed here, and only the stats of the built tooltip are kept.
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
    forge: ItemForge = ItemForge.None,
    transcendence: TranscendenceRune? = null,
    invalidNote: String? = null,
) {
    // The tooltip is rebuilt only when one of these keys changes. characteristicIcons and
    // elementIcons are passed to toTooltip but are not keys, so a change to them alone reuses the
    // cached tooltip.
    val tooltip = remember(
        item,
        state.characteristics,
        state.effectTemplates,
        state.setNames,
        state.itemIcons,
        forge,
        transcendence,
    ) {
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
    ItemTooltip(
        name = tooltip.name,
        type = tooltip.typeName,
        level = tooltip.level,
        iconBytes = state.itemIcons[item.iconId],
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

private fun setObjectiveOrderRowHeight(rowHeight: MutableIntState, value: Int) {
    rowHeight.intValue = value
}

/**
 * A null value is passed through unchanged.
 */
private fun objectiveOrderHeld(held: MutableState<Int?>): Int? = held.value

private fun setObjectiveOrderHeld(held: MutableState<Int?>, value: Int?) {
    held.value = value
}

private fun objectiveOrderTravelled(travelled: MutableFloatState): Float = travelled.floatValue

private fun setObjectiveOrderTravelled(travelled: MutableFloatState, value: Float) {
    travelled.floatValue = value
}

@Composable
private fun calculatorContentRequestPane(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    RequestPane(state, onAction)
}

@Composable
private fun calculatorContentResultPane(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    ResultPane(state, onAction)
}

@Composable
private fun requestPaneCharacterSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    CharacterSection(state, onAction)
}

@Composable
private fun requestPaneObjectiveSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    ObjectiveSection(state, onAction)
}

@Composable
private fun requestPaneMinimumSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    MinimumSection(state, onAction)
}

@Composable
private fun requestPaneBansContent(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    CalculatorBansContent(state, onAction)
}

@Composable
private fun requestPaneAttackObjectiveSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    AttackObjectiveSection(state, onAction)
}

// Objectif d'attaque affiché mais voilé comme indisponible, précédé de la raison.
@Composable
private fun requestPaneUnavailable(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    AppText(
        "Indisponible pour le moment : la preuve d'un objectif de dégâts ne se ferme pas encore en un temps raisonnable.",
        style = AppTheme.typography.bodySmall,
        color = AppTheme.colors.contentMuted,
    )
    // The attack objective section is still composed after the reason text, wrapped in the veil.
    UnavailableVeil(false) { AttackObjectiveSection(state, onAction) }
}

@Composable
private fun calculatorContentRecompose(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
    modifier: Modifier,
) {
    CalculatorContent(state, onAction, modifier)
}
