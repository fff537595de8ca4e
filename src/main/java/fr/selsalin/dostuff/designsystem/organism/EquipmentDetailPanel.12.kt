package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil

/**
 * Lays out the panel's content inside its BoxWithConstraints, choosing between the figure, a
 * wide priced layout and a stacked scrolling layout.
 */
@Composable
private fun BoxWithConstraintsScope.EquipmentDetailPanelBoxContent(
    detail: EquipmentDetailModel,
    figure: (@Composable () -> Unit)?,
) {
  val sideBySide = maxWidth >= 620.dp
  val hasBody = detail.hasStatistics || detail.setLadder != null
  val hasFoot = detail.description.isNotEmpty() || detail.price != null

  when {
    // A figure replaces the whole layout, so statistics, set ladder and prices are not drawn here
    // even when they are present.
    figure != null -> AppearanceFoot(detail, figure, Modifier.fillMaxSize())
    else -> {
      val price = detail.price
      // A wide panel whose price has no offers and whose description is empty falls through to the
      // stacked layout below.
      if (sideBySide && price != null && (detail.description.isNotEmpty() || price.offers.isNotEmpty())) {
        // Wide panel with prices: stats on top, the priced foot takes the remaining height.
        Column(Modifier.fillMaxSize()) {
          if (hasBody) {
            DetailBody(detail, sideBySide = true)
            AppDivider()
          }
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
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
          Column(
              modifier = Modifier.fillMaxSize().scrollVeil(scrollState).verticalScroll(scrollState),
          ) {
            // In the stacked branch sideBySide can still be true, when a wide panel has no usable
            // price.
            if (hasBody) DetailBody(detail, sideBySide = sideBySide)
            if (hasFoot) {
              // The divider only separates body from foot, so a foot-only panel starts without a
              // leading rule.
              if (hasBody) AppDivider()
              DescriptionAndPrices(detail)
            }
          }
          // Placed as a sibling of the scrolling column, so it stays put while the content
          // scrolls.
          AppScrollbar(
              state = scrollState,
              modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
          )
        }
      }
    }
  }
}
