package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// A section with an uppercase single-line label drawn above its content.
@Composable
private fun DetailSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
        // Kotlin's uppercase() ignores the device locale, so the label's casing never varies by
        // language.
        AppText(
            text = title.uppercase(),
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentSubtle,
            maxLines = 1,
        )
        // Content is emitted straight into the Column, so each of its top-level elements gets the
        // same extraSmall gap.
        content()
    }
}
