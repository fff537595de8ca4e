package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.molecule.PriceLine

/** Prix moyen. */
@Composable
private fun ColumnScope.PriceAverage(average: PriceLineModel) {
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
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the lot lines all the width left over, which pushes the date to the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            price.lots.forEach { lot ->
                PriceLine(label = lot.label, value = lot.value, hint = lot.hint)
            }
        }
        // With no lotsDetail, no date is drawn and the lot lines fill the whole row.
        price.lotsDetail?.let { LotsDate(detail = it, hint = price.lotsHint) }
    }
}
