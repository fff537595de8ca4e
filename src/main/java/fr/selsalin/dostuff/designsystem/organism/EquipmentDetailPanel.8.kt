package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Shows the offers under an optional one-line label. A null label shows only the rows. An empty
 * list leaves the label, plus an empty scroll area when fillHeight is set.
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
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // scrollVeil comes before verticalScroll, so it applies to the fixed viewport
                // rather than to the content that moves.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .scrollVeil(scrollState)
                        .verticalScroll(scrollState),
                ) {
                    offers.forEach { offer -> OfferRow(detail = detail, offer = offer) }
                }
                // Placed after the rows in the Box, so it draws over their end edge.
                AppScrollbar(
                    scrollState = scrollState,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight(),
                )
            }
        }
    } else {
        // Without fillHeight there is no scroll of its own, and the column grows to fit every row.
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
            offers.forEach { offer -> OfferRow(detail = detail, offer = offer) }
        }
    }
}
