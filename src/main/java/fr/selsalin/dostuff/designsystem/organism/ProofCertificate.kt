package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Minimum width of the wrapping objective column. */
private val ObjectiveWidth = 200.dp

/** Icon size inside an identity chip. */
private val ChipIcon = 13.dp

/**
 * A proof certificate — the record that a challenge was witnessed, rather than
 * a bare status. A certified proof reads as a sealed record (a bordered, lifted
 * block), whose verdict and value are the read. An *unproven* result is
 * rendered with a strong non-success `warning` palette and an explicit badge,
 * so it cannot be mistaken for a completed proof.
 *
 * **Token-pure.** Every colour is a semantic token; success marks proven
 * results, warning marks unproven runs, and danger marks contradictions. The
 * toggle glyphs come from [AppIcons].
 *
 * The toggle is shown only when [isDetailOpen] is not null. [chips] carry the
 * exact identity ([ProofChip.isExact]), accent-coded; empty omits the strip
 * entirely.
 *
 * @param verdict the certificate line shown above the value.
 * @param tone the result class, drawing the whole certificate.
 * @param value the proof or best-run value.
 * @param isValueFigure whether [value] is a bare numeric figure rendered at the
 *   larger display size or prose rendered at the headline size.
 * @param objective the wrapping objective line, or null.
 * @param meta the fixed metadata line.
 * @param badge the seal chip label.
 * @param chips the exact-identity strip, or empty.
 * @param isDetailOpen expansion state for the collapsible detail slot, or null
 *   to hide the toggle and always show the slot.
 * @param onToggleDetail toggles the detail slot.
 * @param detail the collapsible body.
 * @param actions the action buttons shown last.
 */
@Composable
fun ProofCertificate(
    verdict: String,
    tone: ProofTone,
    value: String,
    isValueFigure: Boolean,
    objective: String?,
    meta: String,
    badge: String,
    chips: List<ProofChip>,
    isDetailOpen: Boolean?,
    onToggleDetail: () -> Unit,
    modifier: Modifier = Modifier,
    detail: @Composable () -> Unit = {},
    actions: @Composable () -> Unit = {},
) {
    val colors = AppTheme.colors
    // Proven -> success; unproven (a run that did not succeed) -> the strong
    // warning tone; contradicted -> danger. No branch resolves to a success or
    // faint token for an unproven run.
    val accent =
        when (tone) {
            ProofTone.PROVEN -> colors.success
            ProofTone.UNPROVEN -> colors.warning
            ProofTone.CONTRADICTED -> colors.danger
        }
    // Clip comes before background so the fill follows the rounded shape. The border is drawn
    // after the fill so it stays visible, and padding comes last so content sits inside the
    // border.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(AppTheme.shapes.small)
                .background(colors.surfaceVariant)
                .border(1.dp, accent, AppTheme.shapes.small)
                .padding(AppTheme.spacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
    ) {
        // Header: verdict, value, objective, and the seal + toggle. It reflows to
        // a stacked reading order when the width is too narrow.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.large),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            itemVerticalAlignment = Alignment.Bottom,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(
                    text = verdict,
                    style = AppTheme.typography.labelSmall,
                    color = accent,
                )
                // A proven value uses neutral content colour; unproven and contradicted values
                // take the accent, so a failed result never reads as plain success text.
                AppText(
                    text = value,
                    style =
                        if (isValueFigure) {
                            AppTheme.typography.codeDisplay
                        } else {
                            AppTheme.typography.headline
                        },
                    color = if (tone == ProofTone.PROVEN) colors.content else accent,
                )
            }
            // The wrapping objective, free to break across lines. A flexible
            // column at minimum width so, sharing the row with the fixed-width
            // controls, it yields space instead of clipping.
            Column(
                modifier = Modifier.weight(1f, fill = false).widthIn(min = ObjectiveWidth),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With no objective, the meta line still renders, and the column keeps its minimum
                // width.
                if (objective != null) {
                    AppText(
                        text = objective,
                        style = AppTheme.typography.labelSmall,
                        color = colors.contentSubtle,
                    )
                }
                AppText(
                    text = meta,
                    style = AppTheme.typography.code,
                    color = colors.contentMuted,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Seal(label = badge, colour = accent)
                // The toggle exists only when an expansion state is given. Its label and chevron
                // both follow the current state, so the button always names the action it will
                // perform.
                if (isDetailOpen != null) {
                    AppSecondaryButton(
                        text = if (isDetailOpen) "Masquer le détail" else "Afficher le détail",
                        onClick = onToggleDetail,
                        leadingIcon = if (isDetailOpen) AppIcons.chevronDown else AppIcons.chevronRight,
                    )
                }
            }
        }

        // An empty list skips the whole strip, so the column's spacedBy gap is not spent on an
        // empty row.
        if (chips.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            ) {
                // Exact chips always use the success colour, not the certificate accent, so an
                // exact identity reads the same on proven, unproven and contradicted results.
                chips.forEach { Chip(chip = it, exactColour = colors.success) }
            }
        }

        // Three states: null (no toggle) always shows the detail, true shows it, and only false
        // hides it. A caller that passes null cannot collapse the slot.
        if (isDetailOpen != false) {
            detail()
        }
        // Actions render whatever the detail state is, always after the detail slot.
        actions()
    }
}

/** A small uppercase seal chip beside the value. */
@Composable
private fun Seal(
    label: String,
    colour: Color,
) {
    // A single line keeps the seal a compact pill beside the value. The border follows the clipped
    // pill shape, and padding insets the label from it.
    AppText(
        text = label,
        style = AppTheme.typography.labelSmall,
        color = colour,
        maxLines = 1,
        modifier =
            Modifier
                .clip(AppTheme.shapes.pill)
                .border(1.dp, colour, AppTheme.shapes.pill)
                .padding(
                    horizontal = AppTheme.spacing.small,
                    vertical = AppTheme.spacing.hairline,
                ),
    )
}

/** An exact-identity chip; exactness is accent-coded, the rest stays neutral. */
@Composable
private fun Chip(
    chip: ProofChip,
    exactColour: Color,
) {
    val colors = AppTheme.colors
    // Non-exact chips use the neutral outline and muted text, so only exactness is colour-coded.
    Row(
        modifier =
            Modifier
                .clip(AppTheme.shapes.pill)
                .border(
                    1.dp,
                    if (chip.isExact) exactColour else colors.outline,
                    AppTheme.shapes.pill,
                ).padding(horizontal = AppTheme.spacing.small, vertical = AppTheme.spacing.hairline),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon the chip is label only. The null description marks the image as
        // decorative, so the label carries the meaning.
        chip.icon?.let { AppGameImage(it, null, ChipIcon) }
        AppText(
            text = chip.label,
            style = AppTheme.typography.code,
            color = if (chip.isExact) exactColour else colors.contentMuted,
            maxLines = 1,
        )
    }
}
