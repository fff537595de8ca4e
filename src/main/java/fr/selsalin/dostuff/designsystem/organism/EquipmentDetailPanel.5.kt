/*
 * Renders an equipment detail sheet as a vertical flow of a title, a list of label/value rows, and
 * a foot with description, caller-supplied figure and optional price. EquipmentDetailPanel fills
 * the three slots of AppearanceContent and hands the whole model and the figure down to
 * AppearanceFoot. Head and body use fixed dp padding, while the foot takes its spacing from
 * AppTheme.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Fiche détaillée d'un équipement.
 *
 * Trois zones en flux vertical ([AppearanceContent]) :
 * 1. **Tête** (titre) ;
 * 2. **Corps** — liste de paires Label/Valeur ;
 * 3. **Pied** — description, figure, puis [PriceBlock].
 */
@Composable
fun EquipmentDetailPanel(
    detail: EquipmentDetailModel,
    figure: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    AppearanceContent(
        modifier = modifier.fillMaxSize(),
        head = {
            Text(
                text = detail.title,
                style = AppTheme.typography.title,
                color = AppTheme.colors.textHigh,
                fontWeight = FontWeight.Bold,
                modifier =
                    Modifier
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                        .semantics(mergeDescendants = true) {
                            // Marks the title as a heading for accessibility, and merging
                            // descendants exposes the text as one node.
                            heading()
                            contentDescription = detail.title
                        },
            )
        },
        body = AppearanceBodySlot {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // One SpecRow per property, in list order; an empty list leaves an empty column
                // that still keeps its padding.
                detail.properties.forEach { SpecRow(label = it.label, value = it.value) }
            }
        },
        foot = AppearanceFootSlot {
            AppearanceFoot(detail = detail, figure = figure)
        },
    )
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
    val spacing = AppTheme.spacing
    Column(
        modifier = modifier.padding(horizontal = spacing.large, vertical = spacing.medium),
        verticalArrangement = Arrangement.spacedBy(spacing.medium),
    ) {
        // An empty description drops both the text and its spacedBy gap.
        if (detail.description.isNotEmpty()) {
            DescriptionText(detail.description)
        }
        // weight(1f) gives this box all the height left after the description and price. The inner
        // box takes 85% of that and is centred, leaving 7.5% above and below.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // La figure n'occupe que 85 % de la hauteur disponible.
            Box(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.85f)) {
                figure()
            }
        }
        // When price is null nothing is drawn below the figure, so the weighted box above also
        // takes that height.
        detail.price?.let { PriceBlock(it, detail, fillHeight = false) }
    }
}
