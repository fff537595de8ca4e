package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.frameBorderWidth
import fr.selsalin.dostuff.designsystem.foundation.frameInset
import fr.selsalin.dostuff.designsystem.foundation.frameShape
import fr.selsalin.dostuff.designsystem.foundation.LocalInsideFramedBox
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Derives filterGroupContentHeight below, so changing it resizes the filters too.
 */
private val FilterGroupHeight = 36.dp

/** Hauteur utile des filtres dans un [FilterGroup]. */
val filterGroupContentHeight = FilterGroupHeight - frameInset * 2

private val LabelInset = 6.dp
/**
 * The Row's spacedBy(frameInset) is added after the label, so the label-to-filters gap totals
 * LabelInset (6.dp). frameInset must stay at most 6.dp, because Compose rejects negative padding.
 */
private val LabelGap = LabelInset - frameInset

/**
 * Groupe de filtres : un libellé suivi de ses filtres, le tout dans une boîte encadrée.
 * Le contenu est composé avec [LocalInsideFramedBox] à `true`.
 */
@Composable
fun FilterGroup(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Mêmes rayon, épaisseur de bordure et padding intérieur que les encadrés.
    val shape = frameShape
    // clip comes before background and border so the content cannot draw past the rounded corners.
    // padding comes last so the content sits inside the border.
    Row(
        modifier = modifier
            .height(FilterGroupHeight)
            .clip(shape)
            .background(AppTheme.colors.surfaceVariant, shape)
            .border(frameBorderWidth, AppTheme.colors.outline, shape)
            .padding(frameInset),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(frameInset),
    ) {
        AppText(
            text = label,
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentMuted,
            modifier = Modifier.padding(start = LabelInset, end = LabelGap),
            maxLines = 1,
        )
        // Only the filters see the local as true, not the label.
        CompositionLocalProvider(LocalInsideFramedBox provides true) {
            content()
        }
    }
}
