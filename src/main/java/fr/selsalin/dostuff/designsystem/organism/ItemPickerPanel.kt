package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Taille de l'icône de chaque ligne. */
private val RowIconSize = 28.dp

/**
 * Panneau de sélection d'item (organism) : la liste des [PickerEntry],
 * ou [emptyMessage] quand elle est vide.
 *
 * [onHover] remonte l'item survolé ; [onPick] le valide. [itemIcons] alimente
 * [PickerRow] par identifiant d'icône.
 */
@Composable
fun ItemPickerPanel(
    items: List<PickerEntry>,
    itemIcons: Map<Int, ByteArray?>,
    hoveredId: Int?,
    onHover: (itemId: Int) -> Unit,
    onPick: (itemId: Int) -> Unit,
    modifier: Modifier = Modifier,
    emptyMessage: String = "Aucun item ne correspond.",
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    // The state is created outside the empty check, so the scroll position survives the list
    // briefly becoming empty.
    val listState = rememberLazyListState()

    Column(modifier.fillMaxSize()) {
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                AppText(emptyMessage, style = AppTheme.typography.bodySmall, color = colors.contentMuted)
            }
        } else {
            // Le weight est posé sur le conteneur qui superpose la liste et sa scrollbar.
            Box(Modifier.weight(1f)) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().scrollVeil(listState),
                ) {
                    // Keys must be unique: a repeated id in items makes LazyColumn throw. Keying
                    // by id keeps each row's pointer handler with its item when the list is
                    // reordered or filtered.
                    items(items, key = { it.id }) { entry ->
                        PickerRow(
                            entry = entry,
                            icon = itemIcons[entry.iconId],
                            isHovered = entry.id == hoveredId,
                            onHover = onHover,
                            onPick = onPick,
                        )
                    }
                }
                // Placed after the list so it draws on top, along the right edge.
                AppScrollbar(listState = listState, modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            }
        }
    }
}

/**
 * Ligne présentationnelle du picker : icône + nom + niveau.
 * Survol détecté à l'entrée du pointeur et remonté via [onHover]. Clic → [onPick].
 */
@Composable
private fun PickerRow(
    entry: PickerEntry,
    icon: ByteArray?,
    isHovered: Boolean,
    onHover: (itemId: Int) -> Unit,
    onPick: (itemId: Int) -> Unit,
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(if (isHovered) colors.accentMuted else colors.surface)
                .clickable { onPick(entry.id) }
                .pointerInput(entry.id) {
                    // Keyed on entry.id, so the loop restarts only when the row shows another
                    // item. It runs until the row leaves composition.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only Enter is reported and events are not consumed, so clickable
                            // still receives presses. Leaving a row reports nothing.
                            if (event.type == PointerEventType.Enter) {
                                onHover(entry.id)
                            }
                        }
                    }
                }
                .padding(horizontal = spacing.medium, vertical = spacing.small),
        horizontalArrangement = Arrangement.spacedBy(spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description marks the icon as decorative.
        AppGameImage(icon, null, RowIconSize)
        // The name takes the remaining width and truncates to one line, so the level stays
        // visible.
        AppText(
            text = entry.name,
            style = AppTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        AppText("niv. ${entry.level}", style = AppTheme.typography.labelSmall, color = colors.contentSubtle)
    }
}
