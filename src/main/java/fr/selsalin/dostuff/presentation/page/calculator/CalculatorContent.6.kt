package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.stepperWidth
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import kotlin.math.roundToInt

// En-tête de colonne aligné à droite, de la largeur d'un stepper.
@Composable
private fun ValueColumnHeading(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed stepperWidth keeps the centred heading over the stepper column below it.
        AppText(
            text = text,
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentSubtle,
            modifier = Modifier.width(stepperWidth),
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

// Toggle de la grille (secondaire, pleine largeur).
@Composable
private fun PickerToggle(
    isOpen: Boolean,
    closedLabel: String,
    onToggle: () -> Unit,
) {
    AppSecondaryButton(
        text = if (isOpen) "Fermer la grille" else closedLabel,
        onClick = onToggle,
        modifier = Modifier.fillMaxWidth(),
        leadingIcon = if (isOpen) AppIcons.close else AppIcons.add,
    )
}

// Case d'arrivée du glissé : la position d'origine décalée du nombre de cases parcourues,
// bornée aux indices valides de la liste.
private fun landingOf(origin: Int, travelled: Float, pitch: Float, last: Int): Int =
    if (pitch <= 0f || last < 0) origin
    else (origin + (travelled / pitch).roundToInt()).coerceIn(0, last)

// Décalage d'affichage d'une ligne pendant le glissé de la poignée : la ligne glissée suit
// le doigt ; les lignes entre l'origine et la case d'arrivée se décalent d'une case dans
// le sens inverse pour matérialiser l'insertion.
private fun shiftOf(index: Int, held: Int?, landing: Int?, travelled: Float, pitch: Float): Float =
    when {
        // No drag in progress, or no landing slot yet, so every row stays in place.
        held == null || landing == null -> 0f
        // The held row follows the finger by the raw distance, not snapped to a slot.
        index == held -> travelled
        // Dragging down, e.g. held=1 and landing=3: rows 2 and 3 move up one pitch to fill the
        // gap.
        held < landing && index in (held + 1)..landing -> -pitch
        // Dragging up, e.g. held=3 and landing=1: rows 1 and 2 move down one pitch.
        landing < held && index in landing..(held - 1) -> pitch
        else -> 0f
    }
