package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * The characteristic list: each group sits under its uppercase heading, and groups are
 * separated by an [AppDivider]. Each line is `value · icon · label · note · delta` in that
 * order, with the value right-aligned against one value column shared by the whole sheet.
 * Wasted points (beyond the row's ceiling) render in danger with an explanatory tooltip.
 * Icons resolve from [characteristicIcons], image bytes keyed by characteristic id.
 */
@Composable
fun CharacteristicSheet(
    sheet: List<SheetGroup>,
    characteristicIcons: Map<Int, ByteArray>,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 0.dp,
) {
    // Must stay the same style that Value draws with (bodySmall), or the measured column width
    // won't fit the rendered values.
    val valueStyle = AppTheme.typography.bodySmall
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // One value-column width for the whole sheet, sized to the longest value + a small
    // gutter, so every group's rows line up.
    val valueWidth = remember(sheet, valueStyle, density) {
        // Picks by character count, not measured width. With no rows at all, "0" is measured so
        // the column still has a width.
        val longest = sheet.asSequence().flatMap { it.rows.asSequence() }
            .map { it.value.toString() }.maxByOrNull { it.length } ?: "0"
        // Measurement is in pixels, so it is converted with the current density. Example: 30 px at
        // density 2 gives 15.dp, plus the 10.dp gutter makes 25.dp.
        with(density) { measurer.measure(longest, valueStyle).size.width.toDp() + ValueGutter }
    }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Dividers go only between groups, never before the first one.
        sheet.forEachIndexed { index, group ->
            if (index > 0) AppDivider()
            // The heading gets a `medium` gap above and an `extraSmall` gap below.
            AppText(
                text = group.title.uppercase(),
                modifier = Modifier.padding(
                    start = horizontalPadding, top = AppTheme.spacing.medium,
                    end = horizontalPadding, bottom = AppTheme.spacing.extraSmall,
                ),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
            )
            Column(
                modifier = Modifier.padding(horizontal = horizontalPadding, vertical = AppTheme.spacing.small),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A characteristic id missing from characteristicIcons passes a null image through.
                group.rows.forEach { row -> SheetLine(row, characteristicIcons[row.characteristicId], valueWidth) }
            }
        }
    }
}

@Composable
private fun SheetLine(row: SheetRow, icon: ByteArray?, valueWidth: Dp) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.spacing.hairline),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The danger colour and the tooltip naming the ceiling come only from isWasted; the
        // ceiling is not compared here.
        if (row.isWasted) {
            AppTooltip(text = "Au-delà de ${row.ceiling}, les points supplémentaires ne servent à rien.") {
                Value(row.value.toString(), AppTheme.colors.danger, valueWidth)
            }
        } else {
            Value(row.value.toString(), AppTheme.colors.content, valueWidth)
        }
        AppGameImage(bytes = icon, contentDescription = null, size = IconSize)
        // The label ellipsizes when room runs out, so the trailing note and delta stay visible.
        AppText(
            text = row.label,
            modifier = Modifier.weight(1f, fill = false),
            style = AppTheme.typography.bodySmall,
            color = AppTheme.colors.contentMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A null note adds no icon. The note text is also the icon's content description.
        row.note?.let { note ->
            AppTooltip(text = note) {
                AppIcon(
                    AppIcons.help,
                    note,
                    size = NoteIconSize,
                    tint = AppTheme.colors.contentSubtle,
                )
            }
        }
        // A null or zero delta shows nothing. A positive delta gets an explicit "+" in success
        // colour (3 shows "+3"). A negative delta already carries its "-" and shows in danger (-2
        // shows "-2").
        row.delta?.takeIf { it != 0 }?.let {
            AppText(
                text = if (it > 0) "+$it" else "$it",
                style = AppTheme.typography.labelSmall,
                color = if (it > 0) AppTheme.colors.success else AppTheme.colors.danger,
            )
        }
    }
}

/** One value on the sheet-wide column, right-aligned. */
@Composable
private fun Value(text: String, color: Color, width: Dp) =
    AppText(
        text = text,
        modifier = Modifier.width(width),
        style = AppTheme.typography.bodySmall,
        color = color,
        textAlign = TextAlign.End,
        maxLines = 1,
    )

private val IconSize = 15.dp
private val NoteIconSize = 13.dp
private val ValueGutter = 10.dp
