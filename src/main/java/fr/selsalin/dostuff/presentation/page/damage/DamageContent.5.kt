package fr.selsalin.dostuff.presentation.page.damage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.template.panePadding
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Heading for a run of sources. The label is uppercased here, so callers can pass it in any case.
 */
@Composable
private fun SourcesRunHeading(label: String, horizontalPadding: Dp = panePadding) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)
    ) {
        // Only the text gets horizontal padding, so the divider below still spans the full width.
        AppText(
            text = label.uppercase(),
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentSubtle,
            modifier = Modifier.padding(
                start = horizontalPadding,
                top = AppTheme.spacing.medium,
                end = horizontalPadding
            ),
            maxLines = 1
        )
        AppDivider()
    }
}
