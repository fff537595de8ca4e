package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppLevelGauge
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppVerticalGauge
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import kotlin.math.roundToInt

/** Height of the per-core gauge strips. */
private val CoreHeight = 54.dp

/** Height of the RAM / swap spine gauges. */
private val MemoryHeight = 9.dp

/**
 * A run of thin per-core load gauges in a single row — the CPU "VU-meter". Handed N load fractions,
 * it always spans the container width, so with many cores the strips simply narrow. Each strip gets
 * a percentage label below it when there are at most 16 strips; otherwise the labels are omitted.
 */
@Composable
fun CoreLoadGauges(loads: List<Float>, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    // Decided once for the whole row, so either every strip carries a label or none does; past 16
    // strips the text would no longer fit the narrowed columns.
    val labelled = loads.size <= 16

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
        verticalAlignment = Alignment.Top,
    ) {
        // An empty list renders an empty row with no strips.
        loads.forEach { load ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Fills its weighted column, so every strip has equal width and the row always
                // spans the container whatever the core count.
                AppVerticalGauge(
                    ratio = load,
                    colour = colors.accent,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(CoreHeight),
                )
                if (labelled) {
                    // The label is clamped to 0..1 before scaling, so 0.427 reads "43" and an
                    // out-of-range 1.2 reads "100"; the gauge above still receives the raw load.
                    AppText(
                        text = (load.coerceIn(0f, 1f) * 100).roundToInt().toString(),
                        style = AppTheme.typography.labelSmall,
                        color = colors.contentSubtle,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * A single slim RAM / swap spine: a small caption above it, then the filled level gauge, which
 * switches to the warning colour past the given ceiling.
 */
@Composable
fun MemoryGauge(
    value: String,
    ratio: Float,
    ceiling: Float?,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(
            text = value,
            style = AppTheme.typography.code,
            color = colors.content,
            maxLines = 1,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The ceiling is forwarded unchanged as the warning threshold, including when it is
            // null.
            AppLevelGauge(
                ratio = ratio,
                colour = colors.accent,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(MemoryHeight),
                mark = ceiling,
                markColour = colors.warning,
            )
        }
    }
}
