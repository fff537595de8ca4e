/*
 * Draws the detail panel for a gap against the perfect roll as a Compose column with four parts: a
 * header, fixed column headings, a scrolling table of lines and a footer. GapDetailPanel reads a
 * GapDetailModel and hands each line, together with the icon found under its characteristicId in
 * icons, to Line. LineHeadings and Line use the same width constants at the bottom of the file, so
 * each heading sits above its column. The lazy list, its scroll veil and its scrollbar all share
 * one list state.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Détail d'un écart au jet parfait. En-tête (icône de l'objet, nom, badges
 * et score), tableau par caractéristique (jet, jet parfait, remplissage,
 * écart, poids), total en pied.
 */
@Composable
fun GapDetailPanel(
    model: GapDetailModel,
    icons: Map<Int, ByteArray>,
    itemIcon: ByteArray?,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // The LazyColumn, scrollVeil and AppScrollbar all receive this one remembered state, so the
    // veil and the scrollbar follow the real scroll position. Giving each its own state would let
    // them drift apart from the list.
    val listState = rememberLazyListState()

    Column(modifier.fillMaxSize()) {
        // En-tête : objet, badges et score.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = AppTheme.spacing.large,
                    vertical = AppTheme.spacing.medium,
                ),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppGameImage(itemIcon, null, size = HeaderIconSize)
            // With weight(1f), the name block takes whatever width is left after the icon and the
            // score column. That is why the name and subtitle are cut to one line with an ellipsis
            // instead of pushing the score out.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
            ) {
                AppText(model.name, style = AppTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                AppText(
                    model.subtitle,
                    style = AppTheme.typography.bodySmall,
                    color = colors.contentMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Badges are drawn in list order. An empty list leaves an empty row that still
                    // takes its place in the column spacing.
                    model.badges.forEach { badge -> GapPill(badge.text, badge.tone) }
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // The score is coloured by the model tone. The footer pill reuses the same
                // scoreText and tone, so the header and footer always agree.
                AppText(
                    model.scoreText,
                    style = AppTheme.typography.codeTitle,
                    color = model.tone.color(colors),
                    maxLines = 1,
                )
                AppText(
                    "écart au jet parfait, en poids de forgemagie",
                    style = AppTheme.typography.labelSmall,
                    color = colors.contentSubtle,
                    textAlign = TextAlign.End,
                )
            }
        }

        AppDivider()

        // En-têtes de colonnes ; celui du jet parfait vient du modèle.
        LineHeadings(model.perfectHeading)

        AppDivider()

        // La liste seule défile ; en-tête et pied restent sous les yeux.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                Modifier.fillMaxSize().scrollVeil(listState),
                state = listState,
            ) {
                // The key joins characteristicId, tag and label, with a null tag turned into an
                // empty string. For example, id 12 with no tag and label Force gives "12::Force".
                // LazyColumn requires keys to be unique, so two lines must never share all three
                // values. A missing entry in icons gives a null icon for that row.
                items(
                    items = model.lines,
                    key = { "${it.characteristicId}:${it.tag.orEmpty()}:${it.label}" },
                ) { line -> Line(line, icons[line.characteristicId]) }
            }
            // The scrollbar is aligned to the end edge of the Box that holds the list, and fills
            // its height. It is drawn over the list, not beside it.
            AppScrollbar(
                listState = listState,
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            )
        }

        AppDivider()

        // Pied : résumé et score.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = AppTheme.spacing.large,
                    vertical = AppTheme.spacing.small,
                ),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The summary takes the remaining width and may wrap onto a second line. The score
            // pill keeps its natural width at the end.
            AppText(
                model.summary,
                Modifier.weight(1f),
                style = AppTheme.typography.bodySmall,
                color = colors.contentMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            GapPill(model.scoreText, model.tone)
        }
    }
}

@Composable
private fun LineHeadings(perfectHeading: String) {
    val subtle = AppTheme.colors.contentSubtle
    val label = AppTheme.typography.labelSmall
    // This row uses the same horizontal padding, spacing and column widths as each row in Line. If
    // a width changes in one place, it must change in the other, or the headings will drift away
    // from their values.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(
                horizontal = AppTheme.spacing.large,
                vertical = AppTheme.spacing.extraSmall,
            ),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Colonne icône réservée.
        Box(Modifier.width(LineIconSize))
        AppText("LIGNE", Modifier.weight(1f), style = label, color = subtle)
        AppText("JET", Modifier.width(ValueWidth), style = label, color = subtle, textAlign = TextAlign.End)
        // The heading for the perfect column comes from the model and is upper-cased here, to
        // match the fixed headings.
        AppText(
            perfectHeading.uppercase(),
            Modifier.width(PerfectWidth),
            style = label,
            color = subtle,
            textAlign = TextAlign.End,
        )
        AppText("REMPLISSAGE", Modifier.width(GaugeWidth), style = label, color = subtle)
        AppText("ÉCART", Modifier.width(DeltaWidth), style = label, color = subtle, textAlign = TextAlign.End)
        // This heading uses DeltaWidth because the weight cell in Line has the same width as the
        // gap cell.
        AppText("POIDS", Modifier.width(DeltaWidth), style = label, color = subtle, textAlign = TextAlign.End)
    }
}

/**
 * Draws one table row at the fixed height LineHeight. The line tone colours the actual value, the
 * gauge, the gap and the weight. The perfect value always stays in the subtle colour.
 */
@Composable
internal fun Line(line: GapLineModel, icon: ByteArray?) {
    val colors = AppTheme.colors
    val tone = line.tone
    // Valeur en couleur neutre pour une ligne sans teinte.
    val valueColor =
        when (tone) {
            GapTone.NONE -> colors.content
            else -> tone.color(colors)
        }
    Row(
        Modifier
            .fillMaxWidth()
            .height(LineHeight)
            .padding(horizontal = AppTheme.spacing.large),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppGameImage(icon, null, size = LineIconSize)

        // LIGNE : libellé suivi du repère éventuel.
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                line.label,
                style = AppTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The tag pill appears only when a tag is present. It uses its own tagTone, which is
            // separate from the row tone.
            line.tag?.let { GapPill(it, line.tagTone) }
        }

        AppText(
            line.actual,
            Modifier.width(ValueWidth),
            style = AppTheme.typography.code,
            color = valueColor,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
        )
        AppText(
            line.perfect,
            Modifier.width(PerfectWidth),
            style = AppTheme.typography.code,
            color = colors.contentSubtle,
            textAlign = TextAlign.End,
        )

        // Remplissage : jauge teintée, estompée sans teinte.
        Box(
            Modifier
                .width(GaugeWidth)
                .height(GaugeHeight)
                .clip(AppTheme.shapes.pill)
                .background(colors.surfaceVariant)
                .border(1.dp, colors.outline, AppTheme.shapes.pill),
        ) {
            // Fill is clamped to between 0 and 1 before it is used as a fraction of the gauge
            // width. For example, 0.45 gives a bar 63dp wide in the 140dp gauge; 1.3 fills the
            // gauge completely and -0.2 draws nothing.
            Box(
                Modifier
                    .fillMaxWidth(line.fill.coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .background(if (tone == GapTone.NONE) colors.contentSubtle else tone.color(colors)),
            )
        }

        // Unlike the actual value and the gauge, the gap and weight cells have no fallback for
        // GapTone.NONE. They use tone.color directly in every case.
        AppText(
            line.delta,
            Modifier.width(DeltaWidth),
            style = AppTheme.typography.code,
            color = tone.color(colors),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
        AppText(
            line.weight,
            Modifier.width(DeltaWidth),
            style = AppTheme.typography.code,
            color = tone.color(colors),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Apart from the label, each column has a fixed width. The fixed parts add up to 22 + 80 + 100 +
 * 140 + 84 + 84 = 510dp, plus six gaps of medium spacing and the large padding on both sides. The
 * label column gets whatever width is left.
 */
private val HeaderIconSize = 60.dp
private val LineIconSize = 22.dp
private val LineHeight = 40.dp
private val ValueWidth = 80.dp
private val PerfectWidth = 100.dp
private val GaugeWidth = 140.dp
/**
 * The 8dp gauge is centred vertically inside the 40dp row.
 */
private val GaugeHeight = 8.dp
private val DeltaWidth = 84.dp
