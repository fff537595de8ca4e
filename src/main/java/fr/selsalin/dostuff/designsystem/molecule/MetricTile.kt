package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Reserved height of the one-line hint, so every tile keeps the same height. */
private val HintHeight = 14.dp

/**
 * A small analytics tile: an uppercase [label], a [value], and a one-line [hint].
 *
 * The [hint] is always occupied (empty text when absent), so every tile keeps its height.
 */
@Composable
public fun MetricTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    hint: String? = null,
    tone: MetricTone = MetricTone.Neutral,
) {
    val colors = AppTheme.colors
    // Unknown means no data yet, so its value is drawn in the subtle colour instead of a real
    // tone.
    val valueColor = when (tone) {
        MetricTone.Neutral -> colors.content
        MetricTone.Accent -> colors.accent
        MetricTone.Unknown -> colors.contentSubtle
    }
    // Only Accent also changes the border, from outline to the accent colour. Neutral and Unknown
    // share the outline.
    val accented = tone == MetricTone.Accent
    AppSurface(
        modifier = modifier,
        color = colors.surface,
        contentColor = colors.content,
        shape = AppTheme.shapes.small,
        borderColor = Color(if (accented) colors.accent.value else colors.outline.value),
    ) {
        // The hairline gap is placed between label, value and hint.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppTheme.spacing.small, vertical = AppTheme.spacing.extraSmall),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
        ) {
            // The label is uppercased and cut to one ellipsized line, so a long label cannot grow
            // the tile.
            AppText(
                text = label.uppercase(),
                style = AppTheme.typography.labelSmall,
                color = colors.contentSubtle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // One line, so a long value cannot change the tile's height.
            AppText(
                text = value,
                style = AppTheme.typography.titleLarge,
                color = valueColor,
                maxLines = 1,
            )
            // The hint line is reserved even when there is no hint (empty) so every tile keeps the
            // same height.
            AppText(
                text = hint.orEmpty(),
                modifier = Modifier.height(HintHeight),
                style = AppTheme.typography.labelSmall,
                color = colors.contentMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
