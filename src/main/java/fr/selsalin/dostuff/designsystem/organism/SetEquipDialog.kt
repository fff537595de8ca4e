/*
 * Draws a fixed-width card for equipping a set: a header with icon, name and subtitle, a divider,
 * a scrollable list of checkable rows built from pieces, an optional warning, and a cancel/confirm
 * footer. The dialog keeps no selection of its own. Each row reads piece.isSelected, and a click
 * only forwards the piece id to onToggle, so a checkmark changes only when the caller recomposes
 * with an updated pieces list. The confirm button's enabled state is worked out again from that
 * same list on every composition.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.pointerBarrier
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.CheckableRow
import fr.selsalin.dostuff.designsystem.molecule.DialogFooter
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Fixed card metrics. SetDialogPadding is shared by the header, the list's horizontal inset and
 * the warning, so their left edges line up.
 */
private val SetDialogWidth: Dp = 380.dp
private val SetListHeight: Dp = 360.dp
private val SetHeaderIconSize: Dp = 30.dp
private val SetDialogPadding: Dp = 14.dp

/**
 * Équiper une panoplie : une ligne cochable par pièce, dans l'ordre de [pieces]. Cocher ou décocher
 * envoie l'id de la pièce à `onToggle` ; la sélection vient de l'appelant. [warning] signale ce que
 * l'équipement remplacerait. `onConfirm` n'est actif qu'avec au moins une pièce cochée.
 */
@Composable
fun SetEquipDialog(
    setName: String,
    subtitle: String,
    icon: ByteArray?,
    pieces: List<SetPiece>,
    warning: String?,
    onToggle: (id: Int) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // The caller's modifier comes first, then the fixed 380 dp width. The border is applied after
    // the background, on the same medium shape, so it is drawn over the fill along the clipped
    // edge.
    Column(
        modifier = modifier
            .width(SetDialogWidth)
            .clip(AppTheme.shapes.medium)
            .background(colors.surfaceElevated)
            .pointerBarrier()
            .border(1.dp, colors.outline, AppTheme.shapes.medium),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(SetDialogPadding),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative here, so it has no content description; the title beside it
            // names the set.
            AppGameImage(bytes = icon, contentDescription = null, size = SetHeaderIconSize)
            // weight(1f) gives the text column whatever width is left after the icon and spacing.
            // A long name is then cut at one line instead of widening the card.
            Column(modifier = Modifier.weight(1f)) {
                AppText(text = setName, style = AppTheme.typography.titleSmall, maxLines = 1)
                AppText(text = subtitle, style = AppTheme.typography.labelSmall, color = colors.contentSubtle)
            }
        }

        AppDivider()

        // The same ScrollState drives both scrollVeil and verticalScroll, so the veil follows the
        // list's real scroll position.
        val scroll = rememberScrollState()
        // heightIn caps the list at SetListHeight (360 dp): shorter lists keep their natural
        // height and only longer ones scroll. The padding comes after verticalScroll, so it
        // scrolls with the rows.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = SetListHeight)
                .scrollVeil(scroll)
                .verticalScroll(scroll)
                .padding(horizontal = SetDialogPadding, vertical = AppTheme.spacing.small),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
        ) {
            // Rows carry no key, so Compose matches them to earlier compositions by their position
            // in pieces.
            pieces.forEach { piece ->
                CheckableRow(
                    label = piece.name,
                    selected = piece.isSelected,
                    onClick = { onToggle(piece.id) },
                    modifier = Modifier.fillMaxWidth(),
                    iconBytes = piece.icon,
                    trailing = {
                        // A worn piece says so; the others show their kind.
                        AppText(
                            text = if (piece.isWorn) "portée" else piece.kind,
                            style = AppTheme.typography.labelSmall,
                            color = if (piece.isWorn) colors.success else colors.contentSubtle,
                            maxLines = 1,
                        )
                    },
                )
            }
        }

        // The message is composed only when warning is non-null; otherwise the footer follows the
        // list directly.
        warning?.let {
            StatusMessage(
                text = it,
                modifier = Modifier.padding(horizontal = SetDialogPadding, vertical = AppTheme.spacing.small),
                tone = StatusTone.Warning,
            )
        }

        // confirmEnabled is derived from pieces on each composition. For example, three pieces
        // with only the second selected give true, while an empty list or one with nothing
        // selected gives false.
        DialogFooter(
            dismissLabel = "Annuler",
            confirmLabel = "Équiper",
            onDismiss = onDismiss,
            onConfirm = onConfirm,
            confirmEnabled = pieces.any { it.isSelected },
        )
    }
}
