package fr.selsalin.dostuff.presentation.forge

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.molecule.ValueSlider

/**
 * Le curseur du budget de forgemagie par objet, de 0 à 101 poids. Pendant qu'on le règle, il
 * affiche le repère de difficulté de [ForgeBudgetGuidance].
 */
@Composable
fun ForgeBudgetSlider(
    maxWeight: Int,
    onMaxWeightChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
) {
    ValueSlider(
        value = maxWeight,
        range = 0..101,
        onValueChange = onMaxWeightChange,
        format = { "$it / 101" },
        modifier = modifier,
        enabled = enabled,
        contentDescription = contentDescription,
        interactionHint = ForgeBudgetGuidance.hint(maxWeight),
    )
}
