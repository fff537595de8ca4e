/*
 * Lays out a label-and-value row for prices, optionally wrapped in a tooltip.
 */
package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * One price line: the label on the left, the value (and its optional detail) on the right. With a
 * [hint], hovering the line shows it in a tooltip.
 */
@Composable
fun PriceLine(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
    hint: String? = null,
) {
    // The row is held in a lambda so it can be handed to AppTooltip as content or called directly,
    // without being written twice.
    val line: @Composable () -> Unit = {
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the label takes the leftover width and ends in an ellipsis. A long label
            // shrinks, while the value and detail keep their full width.
            AppText(
                text = label,
                modifier = Modifier.weight(1f),
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            AppText(text = value, style = AppTheme.typography.code, color = AppTheme.colors.content, maxLines = 1)
            // The detail is drawn only when one is given, after the value, in a smaller and
            // subtler style.
            detail?.let { AppText(text = it, style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentSubtle, maxLines = 1) }
        }
    }
    if (hint != null) AppTooltip(text = hint, content = line) else line()
}
