/*
 * Builds a settings row whose whole surface toggles a boolean, with the trailing switch only
 * showing the state. The toggle handling and the switch role sit on the row modifier, and one
 * interaction source is passed to both the modifier and the row.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import fr.selsalin.dostuff.designsystem.atom.AppSwitch
import org.jetbrains.compose.resources.DrawableResource

/**
 * A settings row with a trailing [AppSwitch], the whole row toggling the state on click and
 * showing a hand cursor while enabled.
 */
@Composable
public fun LabeledSwitch(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    icon: DrawableResource? = null,
    description: String? = null,
    enabled: Boolean = true,
) {
    // Remembered so the same source survives recomposition and is shared by the toggle and the
    // row.
    val interactionSource = remember { MutableInteractionSource() }
    // Indication is null, so the toggle draws no default press effect of its own.
    val base = modifier.toggleable(
        value = checked,
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        role = Role.Switch,
        onValueChange = onCheckedChange,
    )
    // A disabled row keeps the default pointer.
    val clickable = if (enabled) base.pointerHoverIcon(PointerIcon.Hand) else base
    // The switch gets no change handler, so clicks are handled only by the row's toggleable
    // modifier.
    SettingRow(
        title = label,
        modifier = clickable,
        icon = icon,
        description = description,
        enabled = enabled,
        interactionSource = interactionSource,
        control = { AppSwitch(checked = checked, onCheckedChange = null, enabled = enabled) },
    )
}
