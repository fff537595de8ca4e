/*
 * Builds the Compose pieces of an equipment detail panel: offer rows for merchants, small header
 * facts, the stat column, and the armor set section with its bonus matrix. All data and callbacks
 * come from EquipmentDetailModel, PriceOfferModel and SetLadder. Clicks are forwarded to callbacks
 * on the detail model rather than handled here. Which merchants are expanded is read from
 * detail.expandedMerchants, so the only state held locally is the matrix scroll position.
 * StatColumn and SetSection wrap their content in DetailSection, which gives every block the same
 * uppercase title and spacing.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.StatLine
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
private fun OfferRow(detail: EquipmentDetailModel, offer: PriceOfferModel) {
    // Expansion is looked up by merchant name, so two offers with the same merchantName expand and
    // collapse together; the row keeps no state and redraws when the model's set changes.
    val expanded = detail.expandedMerchants.contains(offer.merchantName)
    // The same expanded flag also picks the chevron at the end of the row, so shape and icon
    // switch in the same recomposition.
    val rowShape = if (expanded) {
        AppTheme.shapes.darkLockupTopRounded
    } else {
        AppTheme.shapes.merchantRow
    }

    // Modifier order matters here: clip runs before background so the fill follows rowShape, and
    // clickable runs before padding so the whole padded surface takes the tap that toggles this
    // merchant.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(color = AppTheme.colorScheme.surfaceContainerHighest)
            .clickable { detail.onToggleMerchant(offer.merchantName) }
            .padding(
                horizontal = AppTheme.spacing.medium,
                vertical = AppTheme.spacing.small,
            ),
    ) {
        // Rangée principale : nom + source dans un chip grisé cliquable + indicateur + menu
        // + prix/stock.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Subtle left accent bar by the merchant name showing the offer's bonus tier.
            val accentColor = BonusTierPalette.offerAccent(offer.bonusTierLevel)
            // The bar is fixed at 2 by 20 dp and its color depends only on offer.bonusTierLevel;
            // the semantics block gives this text-less box an accessibility label.
            Box(
                modifier = Modifier
                    .size(width = 2.dp, height = 20.dp)
                    .background(accentColor, RoundedCornerShape(1.dp))
                    .semantics { contentDescription = "Lien palier bonus" },
            )
            Spacer(modifier = Modifier.size(AppTheme.spacing.small))
            // weight(1f) gives the name whatever width is left after the unweighted items, and it
            // ellipsizes on one line so the price and other labels keep their natural size.
            AppText(
                text = offer.merchantName,
                color = AppTheme.colorScheme.onSurface,
                style = AppTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.size(AppTheme.spacing.small))
            // The price is colored from the stock value through TabemenQuality.forStock, not from
            // the price itself.
            AppText(
                text = offer.priceText,
                color = TabemenQuality.forStock(offer.stock).color,
                style = AppTheme.typography.labelSmall,
                maxLines = 1,
            )
            Spacer(modifier = Modifier.size(AppTheme.spacing.small))
            // The plural form is used only above one; for example tiersCount 3 reads "3 paliers"
            // and 1 reads "1 palier".
            AppText(
                text = if (offer.tiersCount > 1) "${offer.tiersCount} paliers" else "1 palier",
                color = AppTheme.colorScheme.onSurfaceVariant,
                style = AppTheme.typography.caption,
                maxLines = 1,
            )

            // The sparkline and its leading spacer are emitted together, so an empty history
            // leaves no extra gap in the row.
            if (offer.priceHistory.isNotEmpty()) {
                Spacer(modifier = Modifier.size(AppTheme.spacing.small))
                PriceSparkline(points = offer.priceHistory, modifier = Modifier.size(width = 40.dp, height = 14.dp))
            }

            // This spacer is always emitted; the comment branch adds its own trailing spacer, so
            // the source chip has one spacer before it whether or not a comment is shown.
            Spacer(modifier = Modifier.size(AppTheme.spacing.small))
            // When a comment exists it also takes weight(1f), so it splits the leftover width
            // equally with the merchant name and either may be ellipsized.
            TabemenQuality.offerComment(offer.stock)?.let { comment ->
                AppText(
                    text = comment.label,
                    color = comment.color.copy(alpha = 0.65f),
                    style = AppTheme.typography.caption,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.size(AppTheme.spacing.small))
            }

            // An empty sourceLabel falls back to the merchant name. On click, a non-null
            // sourceScreen is passed to detail.onOpenScreen; when sourceScreen is null the elvis
            // falls through to toggling the merchant instead.
            SourceChip(
                label = offer.sourceLabel.ifEmpty { offer.merchantName },
                glyph = offer.sourceGlyph,
                onClick = {
                    offer.sourceScreen?.let(detail.onOpenScreen)
                        ?: detail.onToggleMerchant(offer.merchantName)
                },
            )

            Spacer(modifier = Modifier.size(AppTheme.spacing.small))
            // onAcsyExternal is null when the offer has no acsyExternalUrl; otherwise it is a
            // lambda that captures that URL for detail.onAcsyExternalOffer.
            WantOfferMenu(
                onAcsyGame = { detail.onAcsyGameOffer(offer.merchantName) },
                onAcsyExternal = offer.acsyExternalUrl?.let { url -> { detail.onAcsyExternalOffer(url) } },
            )

            Spacer(modifier = Modifier.size(AppTheme.spacing.small))
            AppIcon(
                bytes = if (expanded) icChevronUp else icChevronDown,
                size = 18.dp,
            )
        }

        // Ligne paliers : le résultat de recherche si l'offre a déjà été explorée, sinon un
        // déclencheur explicite.
        offer.quoteResult?.let { result ->
            Spacer(modifier = Modifier.height(AppTheme.spacing.extraSmall))
            // A non-null quoteResult takes precedence: the quote trigger is reached only when
            // quoteResult is null and onQuote is set, and with both null the row ends after the
            // main line.
            QuoteResultView(result = result)
        } ?: offer.onQuote?.let { quote ->
            Spacer(modifier = Modifier.height(AppTheme.spacing.extraSmall))
            QuoteTrigger(onClick = quote)
        }
    }
}

/**
 * The tone argument tints only the icon; the label always uses onSurfaceVariant, and the trailing
 * end padding spaces out several facts placed in one row.
 */
@Composable
private fun HeaderFact(
    icon: ByteArray?,
    label: String,
    tone: Color = Color.Unspecified,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(end = AppTheme.spacing.medium),
    ) {
        AppIcon(
            bytes = icon,
            size = 16.dp,
            tint = tone,
        )
        // The icon-to-label gap is a fixed 5 dp rather than a theme spacing value.
        Spacer(modifier = Modifier.size(5.dp))
        AppText(
            text = label,
            color = AppTheme.colorScheme.onSurfaceVariant,
            style = AppTheme.typography.bodySmall,
        )
    }
}

/**
 * As a ColumnScope extension this can only be called inside a Column. Sections come out in a fixed
 * order (damage, characteristics, conditions), each skipped when its list is empty, so a model
 * with all three empty draws nothing.
 */
@Composable
private fun ColumnScope.StatColumn(
    detail: EquipmentDetailModel,
) {
    val colors = AppTheme.colorScheme
    if (detail.damageLines.isNotEmpty()) {
        DetailSection(title = "Dégâts") {
            // Damage lines and stats pass the same five fields to StatLine, so both lists render
            // with one look, including penalty and removal markers.
            detail.damageLines.forEach { line ->
                StatLine(
                    value = line.value,
                    label = line.label,
                    iconBytes = line.iconBytes,
                    isPenalty = line.isPenalty,
                    showsRemoval = line.showsRemoval,
                )
            }
        }
    }
    if (detail.stats.isNotEmpty()) {
        DetailSection(title = "Caractéristiques") {
            detail.stats.forEach { stat ->
                StatLine(
                    value = stat.value,
                    label = stat.label,
                    iconBytes = stat.iconBytes,
                    isPenalty = stat.isPenalty,
                    showsRemoval = stat.showsRemoval,
                )
            }
        }
    }
    // Conditions are plain strings drawn in the theme's warning color, one text per entry.
    if (detail.conditions.isNotEmpty()) {
        DetailSection(title = "Conditions") {
            detail.conditions.forEach { condition ->
                AppText(
                    text = condition,
                    style = AppTheme.typography.bodySmall,
                    color = colors.warning,
                )
            }
        }
    }
}

/**
 * The member icon row appears only when memberIcons is non-empty; the caption and the bonus matrix
 * are always drawn inside the section.
 */
@Composable
private fun SetSection(ladder: SetLadder) {
    val colors = AppTheme.colorScheme
    DetailSection(title = "Set d'armures") {
        // Icônes des pièces qui composent la panoplie.
        if (ladder.memberIcons.isNotEmpty()) {
            Row(
                modifier = Modifier.padding(bottom = AppTheme.spacing.extraSmall),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
                verticalAlignment = Alignment.Top,
            ) {
                // contentDescription is null, so these piece icons are decorative for
                // accessibility services.
                ladder.memberIcons.forEach { iconBytes ->
                    AppGameImage(
                        imageBytes = iconBytes,
                        contentDescription = null,
                        size = 30.dp,
                        modifier = Modifier
                            .clip(AppTheme.shapes.extraSmall)
                            .background(colors.surfaceVariant),
                    )
                }
            }
        }
        AppText(
            text = "Bonus obtenu selon le nombre de pièces portées",
            style = AppTheme.typography.labelSmall,
            color = colors.contentSubtle,
            modifier = Modifier.padding(bottom = AppTheme.spacing.extraSmall),
        )
        SetBonusMatrix(ladder = ladder)
    }
}

/**
 * One header row of tier totals plus one row per ladder row, with one column per tierColumns
 * entry. Each tier column has a 72 dp minimum width, so with several tiers the grid can exceed the
 * screen width; the remembered scroll state keeps the horizontal offset across recompositions.
 */
@Composable
private fun SetBonusMatrix(ladder: SetLadder) {
    val horizontalScroll = rememberScrollState()

    // horizontalScroll comes after clip and background, so the rounded background stays still
    // while its content scrolls, and the padding after it belongs to the scrolled content.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppTheme.shapes.extraSmall)
            .background(AppTheme.colorScheme.surfaceVariant)
            .horizontalScroll(horizontalScroll)
            .padding(AppTheme.spacing.small),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            modifier = Modifier.widthIn(min = 180.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title is weighted so the tier headers line up at the end, matching the
                // weighted row titles below.
                AppText(
                    text = "PALIERS D'ARMURE",
                    style = AppTheme.typography.labelSmall,
                    color = AppTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )

                // Header tier columns: simple totals, no “à…” suffix.
                ladder.tierColumns.forEach { col ->
                    AppText(
                        text = "${col.totalArmor} ARMURE",
                        style = AppTheme.typography.labelSmall,
                        color = AppTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.End,
                        modifier = Modifier
                            .defaultMinSize(minWidth = 72.dp)
                            .padding(start = AppTheme.spacing.small),
                    )
                }
            }

            ladder.rows.forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppText(
                        text = row.title,
                        style = AppTheme.typography.bodySmall,
                        color = AppTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(1f),
                    )

                    // Row body: for each tier column, print:
                    // row.cells[0].text + row.cells[colIndex + 1].text
                    val baseText = row.cells.getOrNull(0)?.text ?: "Déverrouillé"
                    // Worked example: with two tier columns and cells ["A", "B"], the first column
                    // shows A over B and the second shows only A, because cells[2] is missing. A
                    // row with no cells shows "Déverrouillé" in every column.
                    ladder.tierColumns.forEachIndexed { colIndex, _ ->
                        val suffixText = row.cells.getOrNull(colIndex + 1)?.text
                        Column(
                            horizontalAlignment = Alignment.End,
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            modifier = Modifier
                                .defaultMinSize(minWidth = 72.dp)
                                .padding(start = AppTheme.spacing.small),
                        ) {
                            AppText(
                                text = baseText,
                                style = AppTheme.typography.labelSmall,
                                color = AppTheme.colorScheme.onSurface,
                                textAlign = TextAlign.End,
                            )
                            // When the cell for this column is absent, only the shared base text
                            // is drawn, so columns in one row may differ in height.
                            if (suffixText != null) {
                                AppText(
                                    text = suffixText,
                                    style = AppTheme.typography.labelSmall,
                                    color = AppTheme.colorScheme.onSurface,
                                    textAlign = TextAlign.End,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The outer column spaces the uppercased title from the body with small spacing, while the inner
 * column spaces the caller's items with the tighter extraSmall spacing.
 */
@Composable
private fun DetailSection(
    title: String,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
    ) {
        AppText(
            text = title.uppercase(),
            style = AppTheme.typography.labelLarge,
            color = AppTheme.colorScheme.onSurfaceVariant,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
            modifier = Modifier.fillMaxWidth(),
        ) {
            content()
        }
    }
}
