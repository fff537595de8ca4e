/*
 * Renders an equipment board as a grid of slot cells: a top row with a vertical column of cells on
 * each side of a portrait, and a bottom row below. Each cell comes from a BoardPosition. Occupied
 * cells get a delayed tooltip through Hoverable and a context menu built by menuFor. SlotBoard
 * builds one MenuLabels and one MenuActions bundle per composition and passes the same pair to
 * both columns and the bottom row, so every cell gets the same menu wording and callbacks. The
 * board's width depends only on how many cells the bottom row holds.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppRichTooltip
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.SlotAction
import fr.selsalin.dostuff.designsystem.molecule.SlotCell
import fr.selsalin.dostuff.designsystem.molecule.slotGap
import fr.selsalin.dostuff.designsystem.molecule.slotSize
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Largeur de portrait. */
val portraitSize = 88.dp

/**
 * Largeur fixe du plateau : six cellules séparées par un espace.
 */
val boardWidth = slotSize * 6 + slotGap * 5

/** Hauteur mini du portrait. */
private val PortraitMinHeight = 190.dp

/**
 * Plateau d'équipement : colonne gauche, portrait, colonne droite, et ligne du bas.
 *
 * [leftColumn], [rightColumn] et [bottomRow] portent chacun leurs [BoardPosition].
 * Le portrait s'insère entre les deux colonnes ; un placeholder est rendu par défaut.
 */
@Composable
fun SlotBoard(
    leftColumn: List<BoardPosition>,
    rightColumn: List<BoardPosition>,
    bottomRow: List<BoardPosition>,
    onPositionClick: (key: String) -> Unit,
    modifier: Modifier = Modifier,
    portrait: @Composable () -> Unit = { PortraitPlaceholder() },
    onPositionRemove: (key: String) -> Unit = {},
    onPositionForge: (key: String) -> Unit = {},
    onPositionTranscend: (key: String) -> Unit = {},
    onPositionUntranscend: (key: String) -> Unit = {},
    onPositionLevel: (key: String) -> Unit = {},
    setIdAt: (key: String) -> Int? = { null },
    onPositionSet: (setId: Int) -> Unit = {},
    removeLabel: String = "Déséquiper",
    forgeLabel: String = "Forgemagie…",
    setLabel: String = "Équiper la panoplie…",
    transcendLabel: String = "Transcender…",
    untranscendLabel: String = "Retirer la rune",
    positionActions: (key: String) -> List<SlotAction> = { emptyList() },
    positionTooltip: @Composable (key: String) -> Unit = { key ->
        SlotTooltip((leftColumn + rightColumn + bottomRow).first { it.key == key }.label)
    },
) {
    // Bundles the five menu wordings so that BoardColumn and menuFor take a single parameter.
    // menuFor treats a null wording as a reason to leave out that entry.
    val labels = MenuLabels(
        remove = removeLabel,
        forge = forgeLabel,
        set = setLabel,
        transcend = transcendLabel,
        untranscend = untranscendLabel,
    )
    // The extra entry is positionActions, which menuFor appends after the built-in entries of
    // every occupied cell.
    val menuActions = MenuActions(
        onRemove = onPositionRemove,
        onForge = onPositionForge,
        onTranscend = onPositionTranscend,
        onUntranscend = onPositionUntranscend,
        onLevel = onPositionLevel,
        onSet = onPositionSet,
        extra = positionActions,
    )
    val gap = slotGap
    // The column lists have no effect on the width, so a column longer than the bottom row only
    // makes the board taller.
    val slots = bottomRow.size
    // Width follows the bottom row, not the columns. Six cells give slotSize * 6 + slotGap * 5,
    // which equals boardWidth. An empty bottom row gives slotSize * 0 - slotGap, a negative width,
    // so it is raised to one slotSize.
    val width = (slotSize * slots + gap * (slots - 1)).coerceAtLeast(slotSize)
    // The same gap separates the top row from the bottom row and each cell from the next.
    Column(
        modifier = modifier.width(width),
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        // The left column, the portrait and the right column appear from left to right, with their
        // tops aligned by default.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top,
        ) {
            BoardColumn(leftColumn, onPositionClick, setIdAt, labels, menuActions, positionTooltip)

            // weight(1f) gives the portrait all the width left after both columns and the two
            // gaps. CenterVertically overrides the row's Top alignment for this box only, so the
            // portrait is centred against the taller column.
            Box(
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                contentAlignment = Alignment.Center,
            ) {
                portrait()
            }

            BoardColumn(rightColumn, onPositionClick, setIdAt, labels, menuActions, positionTooltip)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top,
        ) {
            // Cells follow the list order from left to right, and each goes through Hoverable so
            // that only occupied cells get a tooltip.
            for (position in bottomRow) {
                Hoverable(position, positionTooltip) {
                    // The click lambda is remembered with the callback and the position as keys.
                    // It is rebuilt only when one of them changes by equality, so recompositions
                    // reuse the same lambda while both stay equal.
                    val click = remember(onPositionClick, position) { { onPositionClick(position.key) } }
                    // A missing slot icon is passed as an empty byte array, while itemIcon is
                    // passed as it is, null included.
                    SlotCell(
                        slotIcon = position.slotIcon ?: ByteArray(0),
                        itemIcon = position.itemIcon,
                        onClick = click,
                        isSelected = position.isSelected,
                        isTargeted = position.isTargeted,
                        isPinned = position.isPinned,
                        forgeNote = position.forgeNote,
                        transcendenceNote = position.transcendenceNote,
                        invalidNote = position.invalidNote,
                        contentDescription = position.label,
                        menu = menuFor(position, labels, setIdAt(position.key), menuActions),
                    )
                }
            }
        }
    }
}

/**
 * Builds the context menu in a fixed order: set, level, forge, transcend or untranscend, remove,
 * then the caller's extra actions. For example, take an occupied, forgeable, untranscended
 * position with setId 3 and no level or remove label of its own. The result is [set → onSet(3),
 * forge, transcend, remove] followed by extra(key).
 */
private fun menuFor(
    position: BoardPosition,
    labels: MenuLabels,
    setId: Int?,
    actions: MenuActions,
): List<SlotAction> {
    // An empty cell gets no menu at all, and positionActions is not consulted for it either.
    if (!position.isOccupied) return emptyList()
    // Une position transcendée propose de retirer la rune ; sinon, la transcendance
    // si la case est forgeable.
    val transcend = when {
        // A transcendence note means the position is already transcended, so untranscend is
        // offered whether or not the cell is forgeable.
        position.transcendenceNote != null -> labels.untranscend?.let { label ->
            SlotAction(label) { actions.onUntranscend(position.key) }
        }
        else -> labels.transcend?.takeIf { position.isForgeable }?.let { label ->
            SlotAction(label) { actions.onTranscend(position.key) }
        }
    }
    // listOfNotNull drops each entry whose condition or wording came out null. The set entry needs
    // both a set id from setIdAt and a set wording, and it passes the id to the callback rather
    // than the key. A removeLabel on the position replaces the shared remove wording for that cell
    // only.
    return listOfNotNull(
        setId?.let { id ->
            labels.set?.let { label -> SlotAction(label) { actions.onSet(id) } }
        },
        position.levelLabel?.let { level ->
            SlotAction(level) { actions.onLevel(position.key) }
        },
        labels.forge?.takeIf { position.isForgeable }?.let { label ->
            SlotAction(label) { actions.onForge(position.key) }
        },
        // L'entrée de la transcendance précède le retrait.
        transcend,
        (position.removeLabel ?: labels.remove)?.let { label ->
            SlotAction(label) { actions.onRemove(position.key) }
        },
    ) + actions.extra(position.key)
}

/**
 * Wraps a cell in a rich tooltip that appears after a 1000 ms delay, but only when the position is
 * occupied.
 */
@Composable
private fun Hoverable(
    position: BoardPosition,
    tooltip: @Composable (key: String) -> Unit,
    content: @Composable () -> Unit,
) {
    // Because only occupied positions reach the tooltip, the default positionTooltip only ever
    // looks up keys taken from the board's own lists. When several positions share a key, it shows
    // the label of the first match across the left column, the right column and the bottom row.
    if (position.isOccupied) {
        AppRichTooltip(
            tooltip = { tooltip(position.key) },
            delayMillis = 1000,
            content = content,
        )
    } else {
        // An empty cell is drawn directly, with no tooltip wrapper.
        content()
    }
}

/**
 * Une colonne verticale de cellules.
 */
@Composable
private fun BoardColumn(
    positions: List<BoardPosition>,
    onPositionClick: (key: String) -> Unit,
    setIdAt: (key: String) -> Int?,
    labels: MenuLabels,
    actions: MenuActions,
    positionTooltip: @Composable (key: String) -> Unit,
) {
    // Each column builds its cells the same way as the bottom row and stacks them with the same
    // slotGap, keeping the spacing equal in both directions.
    Column(verticalArrangement = Arrangement.spacedBy(slotGap)) {
        for (position in positions) {
            Hoverable(position, positionTooltip) {
                val click = remember(onPositionClick, position) { { onPositionClick(position.key) } }
                SlotCell(
                    slotIcon = position.slotIcon ?: ByteArray(0),
                    itemIcon = position.itemIcon,
                    onClick = click,
                    isSelected = position.isSelected,
                    isTargeted = position.isTargeted,
                    isPinned = position.isPinned,
                    forgeNote = position.forgeNote,
                    transcendenceNote = position.transcendenceNote,
                    invalidNote = position.invalidNote,
                    contentDescription = position.label,
                    menu = menuFor(position, labels, setIdAt(position.key), actions),
                )
            }
        }
    }
}

/** Bulle par défaut d'une position occupée : son libellé dans une surface de bulle. */
@Composable
private fun SlotTooltip(label: String) {
    // Uses the elevated surface colour with an outline border and a small shape, so the tooltip
    // stands out from the cells beneath it.
    AppSurface(color = AppTheme.colors.surfaceElevated, shape = AppTheme.shapes.small, borderColor = AppTheme.colors.outline) {
        AppText(label, Modifier.padding(AppTheme.spacing.small), style = AppTheme.typography.bodySmall)
    }
}

/** Emplacement du portrait par défaut, visible tant qu'aucun portrait n'est fourni. */
@Composable
internal fun PortraitPlaceholder() {
    // Fills the width the portrait box gives it and stays at least PortraitMinHeight tall, so the
    // top row keeps some height even when both columns are short or empty.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = PortraitMinHeight)
            .border(1.dp, AppTheme.colors.outlineVariant, AppTheme.shapes.small)
            .padding(AppTheme.spacing.small),
        contentAlignment = Alignment.Center,
    ) {
        AppText(
            text = "Personnage",
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentSubtle,
            textAlign = TextAlign.Center,
        )
    }
}
