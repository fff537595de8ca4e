package fr.selsalin.dostuff.designsystem.template

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.PrimaryEditorWidth
import fr.selsalin.dostuff.designsystem.organism.boardWidth
import fr.selsalin.dostuff.designsystem.organism.characterPanelRowWidth

/** Padding of the sheet, board and combat panes. */
val panePadding = 12.dp

// Width of the combat content, plus padding on both sides for the pane.
private val CombatContentWidth = 252.dp
/**
 * With the 12 dp pane padding this is 252 + 12 × 2 = 276 dp, the width the combat pane takes in
 * the wide layout.
 */
private val CombatPaneWidth = CombatContentWidth + panePadding * 2

// Minimum height of the top-bar strip.
private val TopBarHeight = 54.dp

/**
 * The builder's three-zone layout:
 *  - wide: [sheet] · [board] · [combat], each its own scrolling column;
 *  - medium: [sheet] and [combat] stacked in one scrolling pane, then [board];
 *  - picking (when narrow): [picker] replaces the whole screen;
 *  - otherwise: everything stacked in one scrolling column.
 *
 * Breakpoints are measured against the *available* width, so the layout is
 * always sized within whatever space it's given.
 *
 * @param sheet        the character sheet.
 * @param board        the board, centred in the centre pane.
 * @param combat       the combat panel.
 * @param picker       the gallery/editor, shown in place of the board while picking.
 * @param menu         the builder-menu strip, shown in the top bar above the board.
 * @param isPicking    whether the [picker] replaces the board.
 * @param showSheet    whether to show the sheet; when false its width isn't
 *                     reserved either.
 * @param sheetHeader  top of the sheet; pinned above the sheet pane in the wide
 *                     layout, in the scroll flow otherwise.
 * @param combatHeader top of the combat panel; pinned above the combat pane in
 *                     the wide layout, in the scroll flow otherwise.
 */
@Composable
fun BuilderLayout(
    sheet: @Composable () -> Unit,
    board: @Composable () -> Unit,
    picker: @Composable () -> Unit,
    isPicking: Boolean,
    modifier: Modifier = Modifier,
    combat: @Composable () -> Unit = {},
    menu: @Composable () -> Unit = {},
    sheetHeader: (@Composable () -> Unit)? = null,
    combatHeader: (@Composable () -> Unit)? = null,
    showSheet: Boolean = true,
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        // This is the width this layout was given, not the screen's width, so the breakpoints
        // below follow whatever space the host leaves.
        val available = maxWidth
        val centre = boardWidth + panePadding * 2
        // A hidden sheet counts as 0 dp, so the wide breakpoint drops by its width and the wide
        // layout is reached sooner.
        val sheetPane = if (showSheet) maxOf(PrimaryEditorWidth, characterPanelRowWidth) + panePadding * 2 else 0.dp
        // The medium layout's side pane: the sheet, or the combat pane alone when the sheet is hidden.
        val sidePane = if (showSheet) sheetPane else CombatPaneWidth
        // Every pane shows its scrollbar when it overflows.
        when {
            // Wide: sheet · board · combat, each its own column.
            available >= sheetPane + centre + CombatPaneWidth -> Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                if (showSheet) {
                    ScrollingPane(width = sheetPane, header = sheetHeader) { sheet() }
                    AppVerticalDivider()
                }
                // weight(1f) hands every dp beyond the breakpoint to the centre pane; the side
                // panes keep their fixed widths.
                CentreColumn(isPicking, board, picker, menu, Modifier.weight(1f))
                AppVerticalDivider()
                ScrollingPane(width = CombatPaneWidth, header = combatHeader) { combat() }
            }
            // Medium: (sheet + combat stacked) · board.
            available >= sidePane + centre -> Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // With the sheet hidden, this pane narrows to the combat width. Both headers go
                // into the scroll flow because this pane has no pinned header.
                ScrollingPane(width = sidePane) {
                    if (showSheet) {
                        sheetHeader?.invoke()
                        sheet()
                    }
                    combatHeader?.invoke()
                    combat()
                }
                AppVerticalDivider()
                CentreColumn(isPicking, board, picker, menu, Modifier.weight(1f))
            }
            // Picking only takes over the screen here; the wide and medium layouts show the picker
            // inside the centre column instead.
            isPicking -> Box(Modifier.fillMaxSize()) { picker() }
            else -> StackedPanes(board, sheet, combat, menu, sheetHeader, combatHeader, showSheet)
        }
    }
}

/**
 * The centre pane: the builder-menu strip on top, then the board — centred in a
 * scrollable area — or, while picking, the gallery pinned to the top.
 */
@Composable
private fun CentreColumn(
    isPicking: Boolean,
    board: @Composable () -> Unit,
    picker: @Composable () -> Unit,
    menu: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This is remembered outside the picking branch, so the board's scroll position survives a
    // trip to the picker. It is reset when the layout switches breakpoint, because each branch
    // calls CentreColumn from its own place.
    val scrollState = rememberScrollState()
    Column(modifier.fillMaxHeight()) {
        TopBar { menu() }
        AppDivider()
        if (isPicking) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                picker()
            }
        } else {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // fillMaxSize comes before verticalScroll, so the content is at least as tall as
                // the viewport. Arrangement.Center then centres a short board, and a taller board
                // scrolls.
                Column(
                    Modifier
                        .fillMaxSize()
                        .scrollVeil(scrollState)
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.Center, // vertically centred
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier.padding(panePadding)) { board() }
                }
                // The scrollbar is drawn after the scroll column in the same Box, so it overlays
                // the right edge and takes no width.
                AppScrollbar(scrollState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            }
        }
    }
}

/**
 * The small-screen stack, normal flow and fully scrollable: builder menu, board,
 * sheet, combat in order, so each panel keeps its natural height and is reached
 * by scrolling. The scrollbar overlays the right edge. Picking never reaches here
 * (it takes over the screen first).
 */
@Composable
private fun StackedPanes(
    board: @Composable () -> Unit,
    sheet: @Composable () -> Unit,
    combat: @Composable () -> Unit,
    menu: @Composable () -> Unit,
    sheetHeader: (@Composable () -> Unit)?,
    combatHeader: (@Composable () -> Unit)?,
    showSheet: Boolean,
) {
    // One state covers the whole stack, so the menu, board, sheet and combat scroll together.
    val scrollState = rememberScrollState()
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .scrollVeil(scrollState)
                .verticalScroll(scrollState),
        ) {
            TopBar { menu() }
            AppDivider()
            Box(Modifier.align(Alignment.CenterHorizontally).padding(panePadding)) { board() }
            AppDivider()
            if (showSheet) {
                sheetHeader?.invoke()
                sheet()
                AppDivider()
            }
            // In the stacked flow the combat header joins the scroll instead of
            // pinning to a viewport that no longer exists.
            combatHeader?.invoke()
            combat()
        }
        AppScrollbar(scrollState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/**
 * One scrolling pane of the fixed (wide/medium) layouts: an optional [header]
 * strip pinned above the scroll area, a vertical scroll giving every panel its
 * natural height, and the thin scrollbar overlaid on the right edge.
 */
@Composable
private fun ScrollingPane(
    width: Dp,
    header: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val scrollState = rememberScrollState()
    Column(Modifier.width(width).fillMaxHeight()) {
        if (header != null) {
            header()
            AppDivider()
        }
        // weight(1f) gives the scroll area only the height left under the header, which keeps the
        // header fixed while the content scrolls.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .scrollVeil(scrollState)
                    .verticalScroll(scrollState),
            ) { content() }
            AppScrollbar(scrollState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }
}

/**
 * The strip that hosts the builder menu at the top of the centre pane. Pure
 * layout: the [content] is supplied by the host.
 */
@Composable
fun TopBar(content: @Composable () -> Unit) {
    // The height is a minimum only, so a taller menu makes the strip grow rather than being
    // clipped.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = TopBarHeight)
            .padding(horizontal = panePadding),
        contentAlignment = Alignment.CenterStart,
    ) { content() }
}
