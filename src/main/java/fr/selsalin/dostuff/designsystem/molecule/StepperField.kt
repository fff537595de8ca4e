/*
 * Composable numeric stepper that lays out a minus button, a number field and a plus button in one
 * row. The caller owns the value: every change, from either button or from typing, goes out
 * through onValueChange, and the new value only appears once it is passed back in. Both buttons
 * use the same size and icon size constants. Their shape follows whether the stepper sits inside a
 * framed box.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppNumberField
import fr.selsalin.dostuff.designsystem.foundation.LocalInsideFramedBox
import fr.selsalin.dostuff.designsystem.foundation.frameInnerShape
import fr.selsalin.dostuff.designsystem.foundation.frameShape
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Largeur de la capsule centrale d'un [StepperField]. */
val StepperFieldWidth = 62.dp
/**
 * stepperWidth derives from this: 62 + (26 + 1) * 2 = 116.dp.
 */
private val StepSize = 26.dp

/** Largeur totale d'un [StepperField] (centrale + deux boutons, hors paddings parents). */
val stepperWidth = StepperFieldWidth + (StepSize + 1.dp) * 2

/**
 * Glyph size drawn inside each 26.dp step button; it does not enter stepperWidth.
 */
private val StepIconSize = 14.dp

/**
 * Sélecteur numérique : [AppNumberField] central flanqué de deux boutons minus/plus. Les boutons
 * sont désactivés à l'atteinte des bornes de [range].
 */
@Composable
fun StepperField(
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    range: IntRange = 0..Int.MAX_VALUE,
    enabled: Boolean = true,
    fieldWidth: Dp = StepperFieldWidth,
    contentDescription: String? = null,
    /** Couleur de la valeur centrale, transmise à [AppNumberField]. */
    valueColor: Color = Color.Unspecified,
) {
    // Inside a framed box (LocalInsideFramedBox true) the buttons take the inner frame shape,
    // otherwise the plain frame shape.
    val stepShape = if (LocalInsideFramedBox.current) frameInnerShape else frameShape
    // Three children give two gaps of the hairline spacing.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Emits value - 1 clamped to range. With range 0..10, value 3 emits 2, and value 0
        // disables the button. The clamp also pulls an out-of-range value back in, so value 15
        // emits 10.
        AppIconButton(
            icon = AppIcons.minimize,
            onClick = { onValueChange((value - 1).coerceIn(range)) },
            enabled = enabled && value > range.first,
            contentDescription = contentDescription?.let { "$it : un de moins" },
            size = StepSize,
            iconSize = StepIconSize,
            shape = stepShape,
        )
        // Typed input reaches the caller through the same callback, and range is passed on to the
        // field. The width is fieldWidth, so stepperWidth matches only at the default width.
        AppNumberField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.width(fieldWidth),
            range = range,
            enabled = enabled,
            contentDescription = contentDescription,
            contentColor = valueColor,
        )
        // The default range ends at Int.MAX_VALUE, where the button is disabled. So value + 1 is
        // only computed below the upper bound.
        AppIconButton(
            icon = AppIcons.add,
            onClick = { onValueChange((value + 1).coerceIn(range)) },
            enabled = enabled && value < range.last,
            contentDescription = contentDescription?.let { "$it : un de plus" },
            size = StepSize,
            iconSize = StepIconSize,
            shape = stepShape,
        )
    }
}
