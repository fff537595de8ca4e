/*
 * Draws a pill-shaped on/off switch whose track colour, thumb colour and thumb position follow the
 * checked and enabled inputs. Each value gets a target from the theme and is animated with one
 * shared tween length, so the thumb slides and recolours together with the track. Click and hover
 * handling are added to the track only when a change callback is given.
 */
package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
fun AppSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = AppTheme.colors
    val durationMillis = AppTheme.motion.normalMillis
    // The hand cursor needs both an enabled switch and a callback, so a disabled switch with a
    // callback keeps toggleable semantics but shows no hand cursor.
    val interactive = enabled && onCheckedChange != null
    val trackTarget =
        when {
            // The disabled case is checked first, so a checked but disabled switch still shows the
            // muted track.
            !enabled -> colors.surfaceVariant
            checked -> colors.accent
            else -> colors.surfaceElevated
        }
    val thumbTarget =
        when {
            !enabled -> colors.contentSubtle
            checked -> colors.onAccent
            else -> colors.contentMuted
        }
    val track by animateColorAsState(
        targetValue = trackTarget,
        animationSpec = tween(durationMillis = durationMillis),
        label = "AppSwitchTrack",
    )
    val thumb by animateColorAsState(
        targetValue = thumbTarget,
        animationSpec = tween(durationMillis = durationMillis),
        label = "AppSwitchThumb",
    )
    // Offsets are measured from the track's left edge. At 3dp, the 18dp thumb leaves 3dp gaps
    // inside the 24dp-tall track. At 21dp, its right edge sits at 39dp, which is 3dp short of the
    // 42dp width.
    val thumbOffsetTarget = if (checked) 21.dp else 3.dp
    val thumbOffset by animateDpAsState(
        targetValue = thumbOffsetTarget,
        animationSpec = tween(durationMillis = durationMillis),
        label = "AppSwitchThumbOffset",
    )

    // The outline is dropped when checked so the accent track reads as a solid pill.
    val base =
        modifier
            .size(width = 42.dp, height = 24.dp)
            .clip(CircleShape)
            .background(track, CircleShape)
            .border(
                width = 1.dp,
                color = if (checked) Color.Transparent else colors.outline,
                shape = CircleShape,
            )
    val trackModifier =
        if (onCheckedChange == null) {
            base
        } else {
            base.toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
        }

    Box(modifier = if (interactive) trackModifier.pointerHoverIcon(PointerIcon.Hand) else trackModifier) {
        Box(
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = thumbOffset)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(thumb, CircleShape),
        )
    }
}
