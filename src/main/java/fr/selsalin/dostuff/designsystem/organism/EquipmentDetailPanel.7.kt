package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import java.util.Locale

@Composable
private fun PriceBlock(price: PriceBlockModel, detail: EquipmentDetailModel, fillHeight: Boolean, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
    ) {
        // Uppercased with Locale.ROOT so the header stays the same on every device locale. A null
        // server name is dropped, so the header is "PRIX" alone, or "PRIX · NORD" for serverName
        // "Nord".
        AppText(
            text = listOfNotNull("Prix", price.serverName).joinToString(" \u00b7 ").uppercase(Locale.ROOT),
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentSubtle,
            maxLines = 1,
        )
        price.average?.let { average ->
            PriceCard {
                PriceLine(average)
            }
        }
        // An empty lots list shows no card, rather than an empty one.
        if (price.lots.isNotEmpty()) {
            PriceCard {
                PriceLots(price)
            }
        }
        if (price.offers.isNotEmpty()) {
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

@Composable
private fun PriceCard(content: @Composable ColumnScope.() -> Unit) {
    AppSurface(
        modifier = Modifier.fillMaxWidth(),
        color = AppTheme.colors.surface,
        shape = AppTheme.shapes.small,
        border = AppTheme.colors.outline,
    ) {
        // Gives the card content a ColumnScope receiver, so callers can use column-only modifiers
        // such as weight.
        Column {
            content()
        }
    }
}

// Shows the date line, wrapped in a tooltip when a hint is given.
@Composable
private fun LotsDate(detail: String, hint: String?) {
    // Built once as a lambda so both branches show the same text.
    val line: @Composable () -> Unit = {
        AppText(
            text = detail,
            style = AppTheme.typography.bodySmall,
            color = AppTheme.colors.contentMuted,
        )
    }
    if (hint != null) {
        AppTooltip(
            text = hint,
            content = { line() },
        )
    } else {
        line()
    }
}
