/*
 * Renders one saved build as a grid card. For the build at the given index, it looks up each
 * forged position's item through the build's item ids and the state's catalogue. It turns forges
 * and transcendences into notes with StuffLabels, then has BuildsLabels.toBoard split everything
 * into left, right and bottom board sections. The card also gets gender-specific portraits,
 * per-build action objects and a tooltip for each position.
 */
package fr.selsalin.dostuff.presentation.page.builds

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import fr.selsalin.dostuff.designsystem.organism.BuildCard
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.build.ItemNaturals
import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.presentation.page.stuff.StuffLabels

/**
 * Grid cell: turns a [SavedBuild] and the catalogue held by [BuildsUiState]
 * into a fully-populated [BuildCard].
 */
internal class BuildGridItem(
    private val items: List<SavedBuild>,
    private val state: BuildsUiState,
    private val onAction: (BuildsAction) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be within items, or the list lookup throws IndexOutOfBoundsException.
        val build = items[index]
        // A forge is dropped when its slot has no id list, its index is past the list's end, the
        // id is missing from itemsById, or forgeNote returns null.
        val forgeNotes = build.forges.mapNotNull { (position, forge) ->
            val item = build.itemIds[position.slot]
                ?.getOrNull(position.index)
                ?.let { state.itemsById[it] }
                ?: return@mapNotNull null
            StuffLabels.forgeNote(
                forge,
                ItemNaturals.of(item, state.effectTemplates),
                state.characteristics,
            )?.let { position to it }
        }.toMap()
        // Unlike the forge notes, every transcendence position keeps its key here, without any
        // item lookup.
        val transcendenceNotes = build.transcendences.mapValues { (_, rune) ->
            StuffLabels.transcendenceNote(rune = rune, characteristics = state.characteristics)
        }
        val (boardLeft, boardRight, boardBottom) = BuildsLabels.toBoard(
            build,
            slotIcons = state.slotIcons,
            itemIcons = state.itemIcons,
            itemsById = state.itemsById,
            forgeNotes = forgeNotes,
            transcendenceNotes = transcendenceNotes,
        )
        // Female builds use their own set of class portraits.
        val portraits = if (build.gender == Gender.FEMALE) state.femaleClassIcons else state.classIcons
        // Each action object is rebuilt only when onAction or build changes, so recomposition
        // reuses the same instances.
        BuildCard(
            build.name,
            build.level,
            build.characterClass.label,
            { BuildGridCardPortrait(state, build, portraits)() },
            boardLeft,
            boardRight,
            boardBottom,
            remember(onAction, build) { OpenBuildAction(onAction, build) },
            remember(onAction, build) { SendBuildToCalculatorAction(onAction, build) },
            remember(onAction, build) { DuplicateBuildAction(onAction, build) },
            remember(onAction, build) { ExportBuildAction(onAction, build) },
            remember(onAction, build) { DeleteBuildAction(onAction, build) },
            positionTooltip = { key -> BuildGridPositionCard(build, state)(key) },
        )
    }
}
