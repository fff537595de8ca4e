/*
 * Renders a saved build as a card: a header row with the build's name, class and level followed by
 * five icon actions, then a divider and a read-only SlotBoard preview. The caller supplies all
 * data and callbacks, and the card holds no state of its own. The edit button and any slot tap
 * both route to onOpen, so opening and editing lead to the same place. The portrait content and
 * the per-slot tooltip are passed straight through to SlotBoard unchanged.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Largeur de la carte : celle du [SlotBoard] augmentée d'une marge fixe. */
val buildCardWidth = boardWidth + 48.dp

/**
 * Miniature d'un build sauvegardé, rendue comme le plateau du Jeu (portrait dessiné).
 * Toucher un slot ouvre le build ; la ligne d'actions de l'en-tête déclenche l'édition,
 * le recalcul, la duplication, l'export ou la suppression.
 *
 * @param portrait contenu du cadre de portrait central.
 */
@Composable
fun BuildCard(
    name: String,
    level: Int,
    className: String,
    portrait: @Composable () -> Unit,
    leftColumn: List<BoardPosition>,
    rightColumn: List<BoardPosition>,
    bottomRow: List<BoardPosition>,
    onOpen: () -> Unit,
    onSendToCalculator: () -> Unit,
    onDuplicate: () -> Unit,
    onExport: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    positionTooltip: @Composable (String) -> Unit = {},
) {
    // Colours are read once from the theme and shared by the card surface, the border and every
    // button tint below.
    val colors = AppTheme.colors
    // The clip comes before background and border so the surface fill is cut to the medium shape's
    // corners. The border is drawn with that same shape so its outline follows the clipped edge.
    Column(
        modifier = modifier
            .clip(AppTheme.shapes.medium)
            .background(colors.surface)
            .border(1.dp, colors.outline, AppTheme.shapes.medium),
    ) {
        // En-tête : nom, niveau, classe, puis les actions secondaires de la carte.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = AppTheme.spacing.medium,
                    top = AppTheme.spacing.small,
                    end = AppTheme.spacing.extraSmall,
                    bottom = AppTheme.spacing.small,
                ),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column whatever width the five buttons leave. A long name
            // then shrinks instead of pushing buttons off the card.
            Column(Modifier.weight(1f)) {
                // Kept to a single line with an ellipsis, so a long build name is truncated rather
                // than making the header taller.
                AppText(
                    name,
                    style = AppTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Class and level are joined into one line. For example, className "Iop" and level
                // 200 give "Iop · niveau 200".
                AppText(
                    "$className · niveau $level",
                    style = AppTheme.typography.labelSmall,
                    color = colors.contentMuted,
                    maxLines = 1,
                )
            }
            // Passes onOpen, the same callback a slot tap uses, so editing and opening are one
            // action. The accessibility label embeds the build name so each card's button can be
            // told apart.
            AppTooltip("Modifier le stuff") {
                AppIconButton(
                    AppIcons.edit,
                    "Modifier $name",
                    onOpen,
                    tint = colors.contentSubtle,
                    hoverTint = colors.accent,
                )
            }
            // Only forwards the tap to onSendToCalculator. Any recalculation is done by the
            // caller, not by the card.
            AppTooltip("Ré-optimiser dans le calculateur") {
                AppIconButton(
                    AppIcons.calculator,
                    "Ré-optimiser $name dans le calculateur",
                    onSendToCalculator,
                    tint = colors.contentSubtle,
                    hoverTint = colors.accent,
                )
            }
            // Duplication is left entirely to onDuplicate. The card shows whatever name and slots
            // it is given next.
            AppTooltip("Dupliquer le stuff") {
                AppIconButton(
                    AppIcons.copy,
                    "Dupliquer $name",
                    onDuplicate,
                    tint = colors.contentSubtle,
                    hoverTint = colors.accent,
                )
            }
            // The export action only calls onExport. No build data is passed with the callback, so
            // the caller must already know which build this card shows.
            AppTooltip("Exporter vers DofusBook") {
                AppIconButton(
                    AppIcons.external,
                    "Exporter $name vers DofusBook",
                    onExport,
                    tint = colors.contentSubtle,
                    hoverTint = colors.accent,
                )
            }
            // The hover tint uses the danger colour instead of the accent to flag a destructive
            // action. The card asks for no confirmation itself, so any confirmation step belongs
            // in onDelete.
            AppTooltip("Supprimer le stuff") {
                AppIconButton(
                    AppIcons.delete,
                    "Supprimer $name",
                    onDelete,
                    tint = colors.contentSubtle,
                    hoverTint = colors.danger,
                )
            }
        }

        // Aperçu : le plateau du build.
        AppDivider()
        // The board is read-only here: every slot tap calls onOpen whatever slot was hit.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(AppTheme.spacing.medium),
            contentAlignment = Alignment.Center,
        ) {
            // Un tap sur n'importe quel slot ouvre le build.
            SlotBoard(
                leftColumn = leftColumn,
                rightColumn = rightColumn,
                bottomRow = bottomRow,
                onPositionClick = { onOpen() },
                positionTooltip = positionTooltip,
                portrait = portrait,
            )
        }
    }
}
