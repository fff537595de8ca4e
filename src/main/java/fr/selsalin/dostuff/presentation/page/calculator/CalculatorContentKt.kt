package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// Lays out a titled section: an uppercase label with a count, the section content,
// and a divider below it unless it is the last section.
@Composable
private fun RequestSection(
    title: String,
    count: String,
    isLast: Boolean = false,
    countColor: Color = AppTheme.colors.contentMuted,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.spacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)
    ) {
        // SpaceBetween pins the count to the right edge, and bottom alignment lines both labels up
        // at their base.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            // Kotlin's uppercase() ignores the device locale, so callers can pass the title in any
            // case.
            AppText(
                text = title.uppercase(),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentSubtle,
                maxLines = 1
            )
            AppText(text = count, style = AppTheme.typography.labelSmall, color = countColor, maxLines = 1)
        }

        content()
    }

    // The divider sits outside the Column, so it skips the horizontal padding, spans the parent's
    // full width, and is placed by whatever layout holds this section.
    if (!isLast) {
        AppDivider(modifier = Modifier.padding(vertical = AppTheme.spacing.medium))
    }
}
