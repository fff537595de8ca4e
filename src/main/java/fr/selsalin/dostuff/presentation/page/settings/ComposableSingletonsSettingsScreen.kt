/*
 * A shared composable lambda whose only content is UpdateScreen called without arguments.
 */
package fr.selsalin.dostuff.presentation.page.settings

import androidx.compose.runtime.Composable
import fr.selsalin.dostuff.presentation.update.UpdateScreen

val settingsScreenContent: @Composable () -> Unit = {
    UpdateScreen()
}
