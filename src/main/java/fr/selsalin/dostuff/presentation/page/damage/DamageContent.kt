package fr.selsalin.dostuff.presentation.page.damage

import androidx.compose.runtime.Composable

import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** An empty composable slot. */
private val EmptyContent: @Composable () -> Unit = {}

/** The "Hypothèses" section title. */
@Composable
private fun HypothesesTitle() {
    // The label is hard-coded, so renaming the section means editing this string.
    AppText(
        text = "Hypothèses",
        style = AppTheme.typography.titleSmall,
    )
}
