package fr.selsalin.dostuff.designsystem.template

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * The window frame under the title bar: a side column holding the [logo] above the [rail], then
 * the page [content], which takes the remaining width. Both side slots may be left empty.
 */
@Composable
fun AppShell(
    logo: @Composable () -> Unit = {},
    rail: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    Row(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
        Column(Modifier.fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
            logo()
            rail()
        }
        Box(Modifier.weight(1f).fillMaxHeight()) { content() }
    }
}
