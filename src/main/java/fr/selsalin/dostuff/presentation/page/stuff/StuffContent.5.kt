package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.organism.ForgeWindow
import fr.selsalin.dostuff.designsystem.organism.LevelDialog
import fr.selsalin.dostuff.domain.model.build.ItemNaturals

/**
 * Forge window for the edited item. Reset sends CancelForge rather than clearing the draft here.
 */
@Composable
private fun ForgePane(
    state: StuffUiState,
    editor: ForgeEditor,
    onAction: (StuffAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same naturals feed the rows, the margin and the addable list, so all three read one
    // baseline.
    val naturals = state.forgeNaturals

    // Caractéristiques des effets d'origine de l'objet, dans leur ordre.
    val order = remember(editor.item, state.effectTemplates) {
        // Effects with no matching characteristic are dropped, so the order can be shorter than
        // the effect list. It is recomputed only when the item or the templates change.
        editor.item.effects.mapNotNull { ItemNaturals.characteristicOf(it, state.effectTemplates) }
    }
    ForgeWindow(
        name = editor.item.name,
        levelLabel = "${editor.item.typeName} · niveau ${editor.item.level}",
        iconUrl = state.itemIcons[editor.item.iconId],
        rows = StuffLabels.toForgeRows(editor.draft, naturals, state.characteristics, order),
        margin = editor.draft.weight(naturals),
        weightMax = 10100,
        addable = StuffLabels.toForgeAddable(editor.draft, naturals, state.characteristics),
        characteristicIcons = state.characteristicIcons,
        onAdjust = { skinId, delta -> onAction(StuffAction.AdjustEffect(skinId, delta)) },
        onAdd = { onAction(StuffAction.AddEffect(it)) },
        onRemove = { onAction(StuffAction.RemoveEffect(it)) },
        onReset = { onAction(StuffAction.CancelForge) },
        onConfirm = { onAction(StuffAction.ConfirmForge) },
        modifier = modifier,
    )
}

@Composable
private fun LevelPane(
    state: StuffUiState,
    editor: PetLevelEditor,
    onAction: (StuffAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sans table d'évolution pour cet objet, rien n'est affiché.
    val progression = state.progressions[editor.item.id] ?: return
    // Keyed on the whole editor, which holds the level, so the rows are rebuilt whenever a
    // different editor value arrives.
    val lines = remember(editor, progression, state.characteristics, state.effectTemplates) {
        StuffLabels.toLevelRows(editor.item, editor.level, progression, state.characteristics, state.effectTemplates)
    }
    LevelDialog(
        title = editor.item.name,
        subtitle = StuffLabels.petLevelSubtitle(editor.item, progression),
        iconUrl = state.itemIcons[editor.item.iconId],
        level = editor.level,
        levels = progression.levels,
        marks = StuffLabels.petLevelMarks(progression),
        rows = lines,
        onStep = { onAction(StuffAction.StepPetLevel(it)) },
        onCancel = { onAction(StuffAction.CancelPetLevel) },
        onConfirm = { onAction(StuffAction.ConfirmPetLevel) },
        disclaimer = "Valeurs lues dans les données du jeu : chaque niveau ajoute ce que la " +
            "table d'évolution de cet objet indique, arrondi à l'entier inférieur.",
        modifier = modifier,
    )
}
