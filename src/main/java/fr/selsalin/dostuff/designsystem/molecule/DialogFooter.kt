/*
 * Renders a two-action dialog footer. DialogFooter lays out a divider and a fixed-height row, and
 * Half draws each tappable, centred label. The dismiss half is always clickable and muted, while
 * confirmEnabled controls both the colour and the clickability of the confirm half.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// Bottom bar of a dialog: a top divider, then two clickable halves separated by a full-height divider.
@Composable
fun DialogFooter(
    dismissLabel: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    confirmEnabled: Boolean = true,
) {
    val colors = AppTheme.colors
    Column(modifier.fillMaxWidth()) {
        AppDivider()
        Row(
            Modifier
                .fillMaxWidth()
                .height(FooterHeight),
        ) {
            // Both halves take weight 1f, so they split the width left after the 1dp separator
            // equally.
            Half(dismissLabel, colors.contentMuted, onDismiss, Modifier.weight(1f))
            Box(
                Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(colors.outline),
            )
            // When confirmEnabled is false, the label turns contentSubtle and clicks are disabled,
            // so onConfirm is not called.
            Half(
                confirmLabel,
                if (confirmEnabled) colors.accent else colors.contentSubtle,
                onConfirm,
                Modifier.weight(1f),
                enabled = confirmEnabled,
            )
        }
    }
}

@Composable
private fun Half(
    label: String,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Using fillMaxHeight together with clickable makes the whole half of the row the touch
    // target, not just the text.
    Box(
        modifier.fillMaxHeight().clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        AppText(label, style = AppTheme.typography.label, color = color)
    }
}

/**
 * Both the separator and each half fill this height.
 */
private val FooterHeight = 42.dp
