package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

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
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    if (detail == null) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            AppText(
                text = placeholder,
                style = AppTheme.typography.bodyMedium,
                color = colors.contentSubtle,
            )
        }
        // Returning here keeps the detail layout from being composed without an item, and lets the
        // code below treat detail as non-null.
        return
    }
    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(spacing.large),
            horizontalArrangement = Arrangement.spacedBy(spacing.medium),
            verticalAlignment = Alignment.Top,
        ) {
            AppGameImage(
                detail.iconBytes,
                null,
                64.dp,
                modifier = Modifier
                    .clip(AppTheme.shapes.medium)
                    .background(colors.surfaceVariant),
            )
            // The weight gives the header whatever width is left after the 64 dp icon and spacing,
            // so long text wraps instead of overflowing.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(spacing.extraSmall),
            ) {
                HeaderIdentity(detail = detail)
            }
        }
        AppDivider()
        // As the last unweighted child, this box fills the height left under the header and
        // divider, and still takes that space when figure is null.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Le rendu de la figure est délégué au slot fourni par l'appelant.
            figure?.invoke()
        }
    }
}
