/*
 * Renders an equipment detail sheet in Compose: a centered placeholder when no item is given,
 * otherwise a header (icon, name, restriction badge, category, level, weight and set facts) above
 * a body whose layout depends on the width left. EquipmentDetailPanel measures the remaining space
 * with BoxWithConstraints and passes it to EquipmentDetailPanelBoxContent. That function picks one
 * of three layouts: the figure foot, a wide layout with stats above a priced foot, or one stacked
 * scrolling column. Stats, set bonuses and prices all read from one EquipmentDetailModel through
 * DetailBody, StatColumn, SetSection and PriceBlock. No state is shared beyond the remembered
 * scroll positions, and each price offer is wrapped in a rich tooltip that shows that offer's own
 * stats.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppRichTooltip
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.PriceLine
import fr.selsalin.dostuff.designsystem.molecule.StatLine
import fr.selsalin.dostuff.designsystem.theme.AppColorScheme
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import java.util.Locale

/**
 * Volet de détail d'un équipement : le `placeholder` centré si aucun item n'est
 * sélectionné, sinon l'icône et l'en-tête de l'item, un séparateur, puis le slot
 * `figure` dans l'espace restant.
 */
@Composable
fun EquipmentDetailPanel(
    detail: EquipmentDetailModel?,
    modifier: Modifier = Modifier,
    placeholder: String = "Sélectionne un item pour voir sa fiche.",
    figure: (@Composable () -> Unit)? = null,
) {
    // Theme values are read once here and reused by both the placeholder branch and the full
    // layout.
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    // A null detail composes only the centered placeholder text, so nothing below this branch
    // needs to handle a missing item.
    if (detail == null) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            AppText(
                text = placeholder,
                style = AppTheme.typography.bodyMedium,
                color = colors.contentSubtle,
            )
        }
        // Returning early keeps the header column from also being composed for a null detail.
        return
    }
    // The header row and divider take their natural height, and the BoxWithConstraints below fills
    // whatever height remains.
    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(spacing.large),
            horizontalArrangement = Arrangement.spacedBy(spacing.medium),
            verticalAlignment = Alignment.Top,
        ) {
            // The arguments are, in order, the icon bytes, no content description and a 64 dp
            // size. Clipping before the background makes the surfaceVariant fill follow the
            // rounded shape.
            AppGameImage(
                detail.iconBytes,
                null,
                64.dp,
                modifier = Modifier
                    .clip(AppTheme.shapes.medium)
                    .background(colors.surfaceVariant),
            )
            // Weight 1f gives the name block all the width left after the 64 dp icon and spacing,
            // so long names wrap or ellipsize instead of overflowing the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(spacing.extraSmall),
            ) {
                HeaderIdentity(detail = detail)
            }
        }
        AppDivider()
        // The constraints measured here supply the maxWidth that the content function uses to
        // choose between the wide and stacked layouts.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            EquipmentDetailPanelBoxContent(detail, figure)
        }
    }
}

/**
 * Lays out the panel's content inside its BoxWithConstraints, choosing between the figure, a
 * wide priced layout and a stacked scrolling layout.
 */
@Composable
private fun BoxWithConstraintsScope.EquipmentDetailPanelBoxContent(
    detail: EquipmentDetailModel,
    figure: (@Composable () -> Unit)?,
) {
  // Wide mode starts at exactly 620 dp, so a 700 dp panel is wide and a 600 dp one is not. The
  // flag is also passed to DetailBody in the stacked branch, where it can still be true when there
  // is no price to show.
  val sideBySide = maxWidth >= 620.dp
  // The body exists when there are statistics or a set ladder. It decides whether a divider
  // separates it from the foot.
  val hasBody = detail.hasStatistics || detail.setLadder != null
  // Only the stacked branch reads this flag. It skips the foot and its divider when there is
  // neither a description nor a price.
  val hasFoot = detail.description.isNotEmpty() || detail.price != null

  when {
    // A figure takes priority over every other layout, and in that case the stats and set section
    // are not shown at all, only the description, the figure and the prices.
    figure != null -> AppearanceFoot(detail, figure, Modifier.fillMaxSize())
    else -> {
      val price = detail.price
      // The wide priced layout needs all three: the width, a price, and either a description or at
      // least one offer. For example, a 700 dp panel whose price has only an average and no
      // description falls through to the stacked branch.
      if (sideBySide && price != null && (detail.description.isNotEmpty() || price.offers.isNotEmpty())) {
        // Wide panel with prices: stats on top, the priced foot takes the remaining height.
        Column(Modifier.fillMaxSize()) {
          // The divider is drawn only with a body, so the priced foot never starts under a stray
          // line.
          if (hasBody) {
            DetailBody(detail, sideBySide = true)
            AppDivider()
          }
          // Weight 1f gives the priced foot the height left after the body. The body does not
          // scroll here, so a tall stats section shrinks the foot.
          PricedFoot(
              detail = detail,
              price = price,
              modifier = Modifier.weight(1f),
          )
        }
      } else {
        // Narrow (or unpriced): stats on top, description + prices stacked beneath, all in one
        // scrolling column with a scrollbar overlaid on its end edge.
        // The scroll position is keyed on the item's name, so it resets when another item is shown.
        val scrollState = remember(detail.name) { ScrollState(0) }
        // The Box lets the scrollbar overlay the scrolling column instead of taking width from it.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
          // scrollVeil and verticalScroll share one scrollState, so the veil follows the same
          // offset the column scrolls to.
          Column(
              modifier = Modifier.fillMaxSize().scrollVeil(scrollState).verticalScroll(scrollState),
          ) {
            // Because the whole column scrolls, the body gets an unbounded height here.
            if (hasBody) DetailBody(detail, sideBySide = sideBySide)
            if (hasFoot) {
              // A divider separates the foot from the body only when both are present.
              if (hasBody) AppDivider()
              DescriptionAndPrices(detail)
            }
          }
          // The scrollbar shares the column's scrollState, so its thumb tracks the content.
          // Aligning it to CenterEnd at full height pins it along the end edge.
          AppScrollbar(
              scrollState = scrollState,
              modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
          )
        }
      }
    }
  }
}

/**
 * Pied de la fiche : description (si non vide), figure centrée occupant l'espace restant,
 * puis bloc de prix s'il existe.
 */
@Composable
private fun AppearanceFoot(
    detail: EquipmentDetailModel,
    figure: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The figure box is weighted, so the description and the price block keep their natural height
    // and the figure takes the rest.
    val spacing = AppTheme.spacing
    Column(
        modifier = modifier.padding(horizontal = spacing.large, vertical = spacing.medium),
        verticalArrangement = Arrangement.spacedBy(spacing.medium),
    ) {
        if (detail.description.isNotEmpty()) {
            DescriptionText(detail.description)
        }
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // La figure n'occupe que 85 % de la hauteur disponible.
            Box(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.85f)) {
                figure()
            }
        }
        // fillHeight is false because the figure box already claims the remaining height, so the
        // offer list must not be weighted as well.
        detail.price?.let { PriceBlock(it, detail, fillHeight = false) }
    }
}

// Stats and set section side by side when there is room and a set, stacked otherwise.
@Composable
private fun DetailBody(detail: EquipmentDetailModel, sideBySide: Boolean) {
    val spacing = AppTheme.spacing
    // Side-by-side needs both width and a set ladder. Without a ladder the stats stay stacked even
    // in a wide panel.
    if (sideBySide && detail.setLadder != null) {
        // IntrinsicSize.Min gives the row a bounded height taken from its children's minimum
        // intrinsic heights. This matters in the stacked branch, where the enclosing scroll column
        // offers no height limit.
        Row(Modifier.height(IntrinsicSize.Min)) {
            // The stats column has a fixed 330 dp width, and the set column takes the rest of the
            // row by weight.
            Column(
                Modifier
                    .width(330.dp)
                    .padding(horizontal = spacing.large, vertical = spacing.medium),
                verticalArrangement = Arrangement.spacedBy(spacing.medium),
                horizontalAlignment = Alignment.Start,
            ) { StatColumn(detail) }
            AppVerticalDivider()
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = spacing.large, vertical = spacing.medium),
                verticalArrangement = Arrangement.spacedBy(spacing.medium),
                horizontalAlignment = Alignment.Start,
            ) { SetSection(detail.setLadder) }
        }
    } else {
        // In the stacked form the set section follows the stats in the same column with the same
        // spacing.
        Column(
            Modifier.padding(horizontal = spacing.large, vertical = spacing.medium),
            verticalArrangement = Arrangement.spacedBy(spacing.medium),
            horizontalAlignment = Alignment.Start,
        ) {
            StatColumn(detail)
            detail.setLadder?.let { SetSection(it) }
        }
    }
}

// Lays out the scrollable description beside a vertical divider and the price block.
@Composable
private fun PricedFoot(
    detail: EquipmentDetailModel,
    price: PriceBlockModel,
    modifier: Modifier = Modifier,
) {
    val spacing = AppTheme.spacing
    // The caller's modifier carries the weight that sets this row's height. The description takes
    // the flexible width and the price block a fixed 360 dp.
    Row(modifier) {
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // This scroll position is separate from the offer list's scroll inside PriceBlock.
            // Unlike the stacked branch, it is not keyed on the item name.
            val descriptionScroll = rememberScrollState()
            Column(
                Modifier
                    .fillMaxHeight()
                    .padding(horizontal = spacing.large, vertical = spacing.medium)
                    .scrollVeil(descriptionScroll)
                    .verticalScroll(descriptionScroll),
            ) {
                // The column can be empty when this layout was chosen only because offers exist.
                if (detail.description.isNotEmpty()) {
                    DescriptionText(detail.description)
                }
            }
            AppScrollbar(descriptionScroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
        AppVerticalDivider()
        // The positional true is fillHeight. It makes the offer list take the height left in the
        // price block and scroll on its own, which works because the block fills the row's bounded
        // height.
        PriceBlock(
            price,
            detail,
            true,
            Modifier
                .width(360.dp)
                .fillMaxHeight()
                .padding(horizontal = spacing.large, vertical = spacing.medium),
        )
    }
}

// ─── Composables : bloc Description + Prix ────────────────────────────────────

@Composable
private fun DescriptionAndPrices(detail: EquipmentDetailModel) {
    val spacing = AppTheme.spacing

    // Used by the stacked branch, whose column already scrolls. Prices are therefore laid out in
    // full, with fillHeight false, rather than in a nested scrolling list.
    Column(
        modifier            = Modifier
            .padding(horizontal = spacing.large, vertical = spacing.medium),
        verticalArrangement = Arrangement.spacedBy(spacing.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        if (detail.description.isNotEmpty()) DescriptionText(text = detail.description)
        detail.price?.let { PriceBlock(price = it, detail = detail, fillHeight = false) }
    }
}

@Composable
private fun DescriptionText(text: String, modifier: Modifier = Modifier) {
    // Description text is styled the same way in all three layouts that show it.
    AppText(
        text = text,
        modifier = modifier,
        style = AppTheme.typography.bodySmall,
        color = AppTheme.colors.contentSubtle,
    )
}

/**
 * Emits up to three siblings into the caller's column: the name row, the category and facts row,
 * and the optional weapon summary.
 */
@Composable
private fun HeaderIdentity(detail: EquipmentDetailModel) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name may take two lines before it is cut with an ellipsis.
        AppText(
            text = detail.name,
            style = AppTheme.typography.titleLarge,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The restriction label becomes a small badge. It is clipped before its background, and
        // the padding is added after, so the padding sits inside the colored shape.
        detail.restrictionLabel?.let { warning ->
            AppText(
                text = warning,
                modifier = Modifier
                    .clip(AppTheme.shapes.extraSmall)
                    .background(colors.dangerMuted, AppTheme.shapes.extraSmall)
                    .padding(horizontal = spacing.extraSmall),
                style = AppTheme.typography.labelSmall,
                color = colors.danger,
                maxLines = 1,
            )
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Le type et l'emplacement ne font pas doublon : quand l'emplacement
        // porte le même nom que le type, on omet la portion d'emplacement.
        val category = buildString {
            append(detail.typeName)
            val slot = detail.slotName
            // The comparison ignores case: typeName "Bouclier" with slotName "bouclier" gives just
            // "Bouclier", a different slot gives "Bouclier · slot", and a null slot gives the type
            // alone.
            if (slot != null && !slot.equals(detail.typeName, ignoreCase = true)) {
                append(" · ").append(slot)
            }
        }
        AppText(
            text = category,
            style = AppTheme.typography.bodySmall,
            color = colors.contentMuted,
            maxLines = 1,
        )
        // The level is always shown, for example level 200 becomes "Niveau 200". Weight and set
        // appear only when present.
        HeaderFact(detail.levelIcon, "Niveau ${detail.level}")
        // A weight of 5 becomes "5 pods".
        detail.weight?.let { HeaderFact(detail.weightIcon, "$it pods") }
        // The set name uses the warning tone for both its icon tint and its label.
        detail.setName?.let { set ->
            HeaderFact(detail.setIcon, set, colors.warning)
        }
    }
    // The weapon summary appears on its own line only when the model provides one.
    detail.weaponSummary?.let { summary ->
        AppText(
            text = summary,
            style = AppTheme.typography.bodySmall,
            color = colors.contentMuted,
        )
    }
}

/**
 * The block is laid out from top to bottom as: header, average card, lots card, offer list, note.
 * Each part except the header is skipped when its data is missing or empty.
 */
@Composable
private fun PriceBlock(price: PriceBlockModel, detail: EquipmentDetailModel, fillHeight: Boolean, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
    ) {
        // A null server name is dropped by listOfNotNull, giving "PRIX". With a server name the
        // result is "PRIX · " followed by that name. Locale.ROOT keeps the uppercasing independent
        // of the device language.
        AppText(
            text = listOfNotNull("Prix", price.serverName).joinToString(" \u00b7 ").uppercase(Locale.ROOT),
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentSubtle,
            maxLines = 1,
        )
        // The average card appears only when an average exists.
        price.average?.let { average ->
            PriceCard {
                PriceAverage(average)
            }
        }
        // The lots card appears only when there is at least one lot.
        if (price.lots.isNotEmpty()) {
            PriceCard {
                PriceLots(price)
            }
        }
        if (price.offers.isNotEmpty()) {
            // The arguments are passed by position: label, offers, detail, fillHeight, then the
            // modifier.
            OfferList(
                price.offersLabel,
                price.offers,
                detail,
                fillHeight,
                // When filling the height, the offer list takes the remaining space.
                if (fillHeight) Modifier.weight(1f) else Modifier,
            )
        }
        price.note?.let { note ->
            AppText(
                text = note,
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
        }
    }
}

/**
 * Every price card is a full-width surface with the same outline and small shape.
 */
@Composable
private fun PriceCard(content: @Composable ColumnScope.() -> Unit) {
    AppSurface(
        modifier = Modifier.fillMaxWidth(),
        color = AppTheme.colors.surface,
        shape = AppTheme.shapes.small,
        borderColor = AppTheme.colors.outline,
    ) {
        // The surface's box scope is forwarded along with the content, which is laid out as a
        // column.
        priceCardContent(content, this)
    }
}

// Shows the date line, wrapped in a tooltip when a hint is given.
@Composable
private fun LotsDate(detail: String, hint: String?) {
    // The date line is wrapped in a lambda so the same content can serve as either the tooltip
    // anchor or the plain line.
    val line: @Composable () -> Unit = { lotsDateValue(detail) }
    // A null hint shows the date without any tooltip.
    if (hint != null) {
        AppTooltip(
            text = hint,
            content = { line() },
        )
    } else {
        lotsDateLine(line)
    }
}

/** Prix moyen. */
@Composable
private fun ColumnScope.PriceAverage(average: PriceLineModel) {
    // The ColumnScope receiver lets this be called directly inside a price card's column.
    PriceLine(
        label = average.label,
        value = average.value,
        detail = average.detail,
        hint = average.hint,
    )
}

/** Prix par lots — le détail (date) s'aligne en colonne droite, sur la ligne du prix. */
@Composable
private fun ColumnScope.PriceLots(price: PriceBlockModel) {
    // The lots column takes the flexible width, pushing the date to the end. Vertical centering
    // lines the date up with the middle of the lots stack.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            price.lots.forEach { lot ->
                PriceLine(label = lot.label, value = lot.value, hint = lot.hint)
            }
        }
        // The date appears only when lotsDetail is set, and its tooltip appears only when lotsHint
        // is also set.
        price.lotsDetail?.let { LotsDate(detail = it, hint = price.lotsHint) }
    }
}

/** Lays out the price card content in a full-width, lightly padded column inside a surface. */
@Composable
private fun priceCardContent(
    content: @Composable ColumnScope.() -> Unit,
    scope: BoxScope,
) {
    // Hairline spacing keeps consecutive price lines tight inside the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.spacing.small, vertical = AppTheme.spacing.extraSmall),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** Small muted single-line label for the lots date detail. */
@Composable
private fun lotsDateValue(detail: String) {
    // Dates are limited to a single line.
    AppText(
        text = detail,
        style = AppTheme.typography.labelSmall,
        color = AppTheme.colors.contentMuted,
        maxLines = 1,
    )
}

@Composable
private fun lotsDateLine(line: @Composable () -> Unit) {
    // The given content is invoked directly, without any wrapper.
    line()
}

@Composable
private fun offerRowPrice(offer: PriceOfferModel) {
    // The price sits left-aligned in a full-width row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Fixed row height.
            .height(22.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Prices use the code style and the success color.
        AppText(
            text = offer.price,
            style = AppTheme.typography.code,
            color = AppTheme.colors.success,
            maxLines = 1,
        )
    }
}

@Composable
private fun offerRowTooltip(
    detail: EquipmentDetailModel,
    offer: PriceOfferModel,
) {
    // Stats come from the offer rather than the equipment detail, so each offer's tooltip shows
    // that offer's own stats. Damage lines and conditions are always empty here.
    ItemTooltip(
        name = detail.name,
        typeName = detail.typeName,
        level = detail.level,
        icon = detail.iconBytes,
        damageLines = emptyList(),
        stats = offer.stats,
        conditions = emptyList(),
        setName = detail.setName,
        description = detail.description,
    )
}

/**
 * Both branches show the same optional label. The fillHeight branch needs a bounded height, which
 * the caller's weight modifier provides.
 */
@Composable
private fun OfferList(
    label: String?,
    offers: List<PriceOfferModel>,
    detail: EquipmentDetailModel,
    fillHeight: Boolean,
    modifier: Modifier = Modifier,
) {
    val spacing = AppTheme.spacing

    if (fillHeight) {
        Column(modifier = modifier) {
            label?.let {
                AppText(
                    text = it,
                    style = AppTheme.typography.labelSmall,
                    color = AppTheme.colors.contentSubtle,
                    modifier = Modifier.padding(top = spacing.extraSmall),
                    maxLines = 1,
                )
            }

            // The rows take all remaining height and scroll, with their own
            // veil and scrollbar.
            val scrollState = rememberScrollState()
            // Weight 1f gives the scrolling rows the height left under the label.
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .scrollVeil(scrollState)
                        .verticalScroll(scrollState),
                ) {
                    // Every offer row is composed at once inside the scrolling column.
                    offers.forEach { offer -> OfferRow(detail = detail, offer = offer) }
                }
                AppScrollbar(
                    scrollState = scrollState,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight(),
                )
            }
        }
    } else {
        Column(modifier = modifier) {
            label?.let {
                AppText(
                    text = it,
                    style = AppTheme.typography.labelSmall,
                    color = AppTheme.colors.contentSubtle,
                    modifier = Modifier.padding(top = spacing.extraSmall),
                    maxLines = 1,
                )
            }
            // Without fillHeight the rows are laid out at full length, leaving any scrolling to an
            // enclosing container.
            offers.forEach { offer -> OfferRow(detail = detail, offer = offer) }
        }
    }
}

@Composable
private fun OfferRow(
    detail: EquipmentDetailModel,
    offer: PriceOfferModel,
) {
    // The row content is built once and handed to the tooltip anchor.
    val row: @Composable () -> Unit = { offerRowPrice(offer) }
    // The price row is the tooltip anchor, and the tooltip lambda builds that offer's item
    // tooltip.
    AppRichTooltip(
        tooltip = { offerRowTooltip(detail, offer) },
        content = row,
    )
}

/**
 * The icon is tinted with the same tone as the label. The tone defaults to contentMuted, and the
 * set fact passes warning instead.
 */
@Composable
private fun HeaderFact(icon: ByteArray?, label: String, tone: Color = AppTheme.colors.contentMuted) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppGameImage(icon, null, 13.dp, tint = tone)
        AppText(label, style = AppTheme.typography.bodySmall, color = tone, maxLines = 1)
    }
}

/**
 * Each of the three sections is skipped when its list is empty, so an item with no damage, effects
 * or conditions adds nothing here. The ColumnScope receiver places the sections in the caller's
 * column with its spacing.
 */
@Composable
private fun ColumnScope.StatColumn(detail: EquipmentDetailModel) {
    val colors = AppTheme.colors
    if (detail.damageLines.isNotEmpty()) {
        DetailSection("Dégâts") { statColumnDamageLines(detail) }
    }
    if (detail.stats.isNotEmpty()) {
        DetailSection("Effets") { statColumnEffects(detail) }
    }
    if (detail.conditions.isNotEmpty()) {
        DetailSection("Conditions" ) { statColumnConditions(detail, colors) }
    }
}

/**
 * The set's name becomes the section title, uppercased by DetailSection.
 */
@Composable
private fun SetSection(ladder: SetLadder) {
    val colors = AppTheme.colors
    DetailSection(ladder.name) { setSectionBody(ladder, colors) }
}

@Composable
private fun statColumnDamageLines(detail: EquipmentDetailModel) = statLines(detail.damageLines)

@Composable
private fun statColumnEffects(detail: EquipmentDetailModel) = statLines(detail.stats)

/**
 * Emits one StatLine per entry, passing each stat's flags and optional forged value and trailing
 * icon through unchanged.
 */
@Composable
private fun statLines(lines: List<DetailStat>) = lines.forEach {
    StatLine(it.value, it.label, it.iconBytes, isPenalty = it.isPenalty, showsRemoval = it.showsRemoval,
        forgedValue = it.forgedValue, isExotic = it.isExotic, trailingIconBytes = it.trailingIconBytes)
}

/**
 * Each condition is drawn as its own line in the warning color.
 */
@Composable
private fun statColumnConditions(detail: EquipmentDetailModel, colors: AppColorScheme) =
    detail.conditions.forEach { AppText(it, style = AppTheme.typography.bodySmall, color = colors.warning) }

// Member icons (skipped when empty), a caption, then the bonus matrix.
@Composable
private fun setSectionBody(ladder: SetLadder, colors: AppColorScheme) {
    // The member icon row is skipped entirely when the set has no member icons.
    if (ladder.memberIcons.isNotEmpty()) {
        Row(
            modifier = Modifier.padding(bottom = AppTheme.spacing.extraSmall),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
            verticalAlignment = Alignment.Top,
        ) {
            // Member icons are 30 dp, clipped and drawn on a surfaceVariant background.
            ladder.memberIcons.forEach { iconBytes ->
                AppGameImage(iconBytes, null, 30.dp, Modifier.clip(AppTheme.shapes.extraSmall).background(colors.surfaceVariant))
            }
        }
    }
    AppText(
        text = "Bonus obtenu selon le nombre de pièces portées",
        style = AppTheme.typography.labelSmall,
        color = colors.contentSubtle,
    )
    // The matrix follows the caption directly inside the section.
    SetBonusMatrix(ladder)
}

// Set bonus table: set rows on the left, then one column per piece count.
@Composable
private fun SetBonusMatrix(ladder: SetLadder) {
    val colors = AppTheme.colors
    // This width applies to each piece-count value column, not to the label column.
    val labelWidth = 58.dp
    val rowHeight = 22.dp
    val horizontalScroll = rememberScrollState()

    Column {
        // The whole table scrolls horizontally as one unit, so the label column scrolls out of
        // view along with the values.
        Row(
            modifier = Modifier
                .scrollVeil(horizontalScroll, Orientation.Horizontal)
                .horizontalScroll(horizontalScroll),
        ) {
            Column {
                // This blank 20 dp cell matches the piece-count headers, keeping the first label
                // row level with the first value row.
                Box(modifier = Modifier.height(20.dp))
                // Each label row has the same fixed height as the value cells. Its end padding
                // separates the labels from the first value column.
                ladder.rows.forEach { row ->
                    Row(
                        modifier = Modifier
                            .height(rowHeight)
                            .padding(end = AppTheme.spacing.medium),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                    ) {
                        AppGameImage(
                            bytes = row.iconBytes,
                            contentDescription = null,
                            size = 15.dp,
                        )
                        AppText(
                            text = row.label,
                            style = AppTheme.typography.bodySmall,
                            color = colors.content,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // Value columns follow the order of pieceCounts.
            ladder.pieceCounts.forEach { pieceCount ->
                Column(horizontalAlignment = Alignment.End) {
                    Box(
                        modifier = Modifier.width(labelWidth).height(20.dp),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        // A piece count of 3 is shown as "3 pc".
                        AppText(
                            text = "$pieceCount pc",
                            style = AppTheme.typography.code,
                            color = colors.contentSubtle,
                            maxLines = 1,
                        )
                    }
                    ladder.rows.forEach { row ->
                        Box(
                            modifier = Modifier.width(labelWidth).height(rowHeight),
                            contentAlignment = Alignment.CenterEnd,
                        ) {
                            // A missing entry shows a dot in the outline color. For example, with
                            // pieceCounts [2, 3, 4] and a row holding values only for 2 and 4, the
                            // 3 column shows "·" for that row.
                            val value = row.valuesByPieceCount[pieceCount]
                            AppText(
                                text = value ?: "·",
                                style = AppTheme.typography.code,
                                color = if (value != null) colors.success else colors.outline,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

// A section with an uppercase single-line label drawn above its content.
@Composable
private fun DetailSection(title: String, content: @Composable () -> Unit) {
    // The title is uppercased with Kotlin's locale-invariant uppercase() and kept to one line
    // above the content.
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
        AppText(
            text = title.uppercase(),
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentSubtle,
            maxLines = 1,
        )
        // The content is placed in this column, with extraSmall spacing between it and the title.
        content()
    }
}
