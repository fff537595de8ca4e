/*
 * Shows a list of set summaries as a grid of cards under a header line that gives how many
 * summaries there are and the sum of their worn counts. SetPanel works out how many columns fit
 * the width and splits the list into rows. SetCard stacks the private pieces in order: name and
 * worn/total, worn then missing piece icons, a fill gauge, a tier label, the bonus lines and an
 * optional next-rung line. Only the bonus list keeps state: a scroll position that its column, its
 * edge veil and its scrollbar all share.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * A card is never laid out narrower than this, so this width sets the number of columns.
 */
private val SetCardMinimumWidth = 340.dp
/**
 * The bonus list grows to this height at most, then scrolls.
 */
private val BonusMaximumHeight = 108.dp
private val PieceSize = 22.dp
private val PieceIconSize = 17.dp
private val GaugeHeight = 3.dp
private val BonusIconSize = 15.dp
private val BonusValueWidth = 30.dp

@Composable
fun SetPanel(
    summaries: List<SetSummary>,
    modifier: Modifier = Modifier,
) {
    // An empty list draws nothing, not even the header.
    if (summaries.isEmpty()) return
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small), verticalAlignment = Alignment.CenterVertically) {
            AppText("PANOPLIES", style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentSubtle)
            AppText("${summaries.size} actives · ${summaries.sumOf { it.worn }} pièces", style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentMuted)
        }
        val gap = AppTheme.spacing.small
        // Adding the gap to both sides solves n·card + (n−1)·gap ≤ width: with width 700 and gap
        // 8, 708 / 348 ≈ 2.03 gives 2 columns.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Autant de colonnes que la largeur minimale d'une carte le permet, au moins une.
            val columns = ((maxWidth + gap) / (SetCardMinimumWidth + gap)).toInt().coerceAtLeast(1)
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
                // chunked leaves the last row short when the count is not a multiple of columns.
                summaries.chunked(columns).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                        row.forEach { SetCard(it, Modifier.weight(1f)) }
                        // Weighted empty boxes fill the short last row, so its cards keep the
                        // width of the cards above. With 5 summaries and 2 columns, the last row
                        // holds 1 card and 1 spacer.
                        repeat(columns - row.size) { Box(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

@Composable
fun SetCard(summary: SetSummary, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    // A complete set takes the success color for its count, gauge and border. Otherwise the accent
    // color is used and the border stays neutral.
    val accent = if (summary.isComplete) colors.success else colors.accent
    Column(modifier
        .clip(AppTheme.shapes.small)
        .background(colors.surface)
        .border(1.dp, if (summary.isComplete) accent else colors.outline, AppTheme.shapes.small)
        .padding(AppTheme.spacing.small), verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
        Header(summary, accent)
        Pieces(summary)
        Gauge(summary, accent)
        // The tier shown is the worn count itself.
        AppText(if (summary.isComplete) "PANOPLIE COMPLÈTE" else "PALIER ${summary.worn}", style = AppTheme.typography.labelSmall, color = if (summary.isComplete) accent else colors.contentSubtle)
        Bonuses(summary.bonuses)
        // The footer appears only when both the next rung and its gain are present.
        if (summary.nextRung != null && summary.nextGain != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small), verticalAlignment = Alignment.Top) {
                AppText("À ${summary.nextRung}", style = AppTheme.typography.labelSmall, color = colors.contentSubtle)
                AppText(summary.nextGain, style = AppTheme.typography.labelSmall, color = colors.warning, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun Header(summary: SetSummary, accent: Color) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            AppText(summary.name, style = AppTheme.typography.bodyMedium, maxLines = 1)
            AppText("niveau ${summary.level}", style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentSubtle)
        }
        AppText(summary.worn.toString(), style = AppTheme.typography.titleSmall, color = accent)
        AppText("/${summary.total}", style = AppTheme.typography.code, color = AppTheme.colors.contentMuted)
    }
}

@Composable
private fun Pieces(summary: SetSummary) {
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline), verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline)) {
        // Worn icons come first, then missing ones, so a card's worn pieces always lead its row.
        summary.wornIcons.forEach { Piece(it, true) }
        summary.missingIcons.forEach { Piece(it, false) }
    }
}

@Composable
private fun Piece(icon: ByteArray, isWorn: Boolean) {
    Box(Modifier
        .size(PieceSize)
        .clip(AppTheme.shapes.extraSmall)
        .background(AppTheme.colors.surfaceVariant)
        .border(1.dp, AppTheme.colors.outline, AppTheme.shapes.extraSmall), contentAlignment = Alignment.Center) {
        // Missing pieces are drawn desaturated. No content description is given.
        AppGameImage(icon, null, PieceIconSize, desaturated = !isWorn)
    }
}

@Composable
private fun Gauge(summary: SetSummary, accent: Color) {
    // A total of zero or less gives an empty bar instead of dividing by zero, and the clamp caps
    // worn above total at a full bar. For example, 3 of 5 gives 0.6.
    val fraction = if (summary.total <= 0) 0f else (summary.worn.toFloat() / summary.total).coerceIn(0f, 1f)
    Box(Modifier.fillMaxWidth().height(GaugeHeight).clip(AppTheme.shapes.pill).background(AppTheme.colors.surfaceVariant)) {
        // The filled part takes the fraction of the track's width and its full height.
        Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(accent))
    }
}

@Composable
private fun Bonuses(lines: List<SetBonusLine>) {
    // With no bonuses, no scroll state is created and no space is taken.
    if (lines.isEmpty()) return
    val scroll = rememberScrollState()
    // Bonuses go two per row. For example, 3 lines give rows of 2 and 1.
    val rows = lines.chunked(2)
    Box {
        // One scroll state drives the veil, the scrolling and the scrollbar below, so all three
        // stay in step.
        Column(Modifier.fillMaxWidth().heightIn(max = BonusMaximumHeight).scrollVeil(scroll).verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline)) {
            rows.forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small), verticalAlignment = Alignment.Top) {
                    row.forEach { BonusLine(it, Modifier.weight(1f)) }
                    // An odd last row gets one spacer, so its single bonus keeps half the width.
                    repeat(2 - row.size) { Box(Modifier.weight(1f)) }
                }
            }
        }
        // matchParentSize lays the scrollbar over the list's right edge without changing the
        // list's size.
        Box(Modifier.matchParentSize(), contentAlignment = Alignment.CenterEnd) {
            AppScrollbar(scroll, Modifier.fillMaxHeight())
        }
    }
}

@Composable
private fun BonusLine(line: SetBonusLine, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline), verticalAlignment = Alignment.CenterVertically) {
        AppGameImage(line.icon, null, BonusIconSize)
        // A fixed width with end alignment lines the values up across rows, and the label then
        // takes the width that is left.
        AppText(line.value, Modifier.width(BonusValueWidth), AppTheme.typography.code, AppTheme.colors.success, textAlign = TextAlign.End, maxLines = 1)
        AppText(line.label, Modifier.weight(1f), AppTheme.typography.labelSmall, AppTheme.colors.contentMuted, maxLines = 1)
    }
}
