/*
 * Shows a fixed-width dialog that asks which occupied slot to give up when all slots of a kind are
 * full. A header shows the incoming item's icon, name and a prompt, a scrolling row shows one card
 * per OccupiedPosition, and a footer holds cancel and confirm. The dialog holds no state of its
 * own: the selection is read from each position's isChosen flag, and tapping a card only reports
 * its index through onChoose. The caller must therefore send back updated positions before the
 * highlight changes or confirm becomes enabled.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.pointerBarrier
import fr.selsalin.dostuff.designsystem.molecule.DialogFooter
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Largeur du dialogue de choix. */
private val ChoiceDialogWidth: Dp = 330.dp

/** Largeur d'une carte d'option. */
private val ChoiceWidth: Dp = 130.dp

/**
 * Icon size inside each option card, larger than the header icon.
 */
private val ChoiceIconSize: Dp = 40.dp

/**
 * Icon size for the incoming item shown in the header.
 */
private val HeaderIconSize: Dp = 30.dp

/** Marge intérieure de l'en-tête et de la rangée d'options. */
private val DialogPadding: Dp = 14.dp

/**
 * Choix du remplacement quand tous les emplacements prévus sont remplis. Propose une carte par
 * emplacement occupé : sélectionner pousse l'index à `onChoose`, et `onConfirm` n'est actif qu'une
 * fois un choix fait. On ne peut que quitter (`onDismiss`) ou confirmer.
 */
@Composable
fun PositionChoiceDialog(
    itemName: String,
    itemIcon: ByteArray?,
    slotName: String,
    positions: List<OccupiedPosition>,
    onChoose: (Int) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Clip comes before background so the fill follows the rounded shape, and the border is drawn
    // last so it sits on top of the clipped content.
    Column(
        modifier = modifier
            .width(ChoiceDialogWidth)
            .clip(AppTheme.shapes.medium)
            .background(colors.surfaceElevated)
            .pointerBarrier()
            .border(1.dp, colors.outline, AppTheme.shapes.medium),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(DialogPadding),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppGameImage(bytes = itemIcon, contentDescription = null, size = HeaderIconSize)
            // Weight 1f gives the text column whatever width remains after the header icon and
            // spacing, so a long item name is cut to one line rather than pushing the icon out.
            Column(modifier = Modifier.weight(1f)) {
                AppText(
                    text = itemName,
                    style = AppTheme.typography.titleSmall,
                    maxLines = 1,
                )
                // slotName is inserted as given, so the caller supplies the plural form that fits
                // the sentence.
                AppText(
                    text = "les $slotName sont pleins : lequel remplacer ?",
                    style = AppTheme.typography.labelSmall,
                    color = colors.contentSubtle,
                )
            }
        }

        AppDivider()

        // The inner width is 330 - 2 × 14 = 302dp. Each card is 130dp wide, and the row scrolls
        // horizontally when the cards do not fit.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(DialogPadding),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.Top,
        ) {
            // Cards appear in list order and show no empty-state text, so an empty list leaves a
            // blank row and confirm stays disabled.
            positions.forEach { position ->
                Choice(position = position, onChoose = onChoose)
            }
        }

        // Confirm is enabled as soon as any position is marked chosen; with an empty list or no
        // chosen position, only cancelling is possible.
        DialogFooter(
            dismissLabel = "Annuler",
            confirmLabel = "Remplacer",
            onDismiss = onDismiss,
            onConfirm = onConfirm,
            confirmEnabled = positions.any { it.isChosen },
        )
    }
}

/** Option « remplacer cet emplacement » : icône, nom de la pièce occupant la position et numéro d'emplacement. */
@Composable
private fun Choice(position: OccupiedPosition, onChoose: (Int) -> Unit) {
    val colors = AppTheme.colors
    // Clickable sits after the border and before the padding, so the whole card, padding included,
    // reacts to taps. A chosen card gets a thicker accent border and a muted accent background.
    Column(
        modifier = Modifier
            .width(ChoiceWidth)
            .clip(AppTheme.shapes.small)
            .background(if (position.isChosen) colors.accentMuted else colors.surfaceVariant)
            .border(
                width = if (position.isChosen) 2.dp else 1.dp,
                color = if (position.isChosen) colors.accent else colors.outline,
                shape = AppTheme.shapes.small,
            )
            .clickable { onChoose(position.index) }
            .padding(AppTheme.spacing.small),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppGameImage(bytes = position.icon, contentDescription = null, size = ChoiceIconSize)
        AppText(
            text = position.name,
            style = AppTheme.typography.labelSmall,
            color = colors.content,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
        // Index is zero-based, so the card for index 0 reads "emplacement 1" and index 2 reads
        // "emplacement 3".
        AppText(
            text = "emplacement ${position.index + 1}",
            style = AppTheme.typography.labelSmall,
            color = colors.contentSubtle,
        )
    }
}
