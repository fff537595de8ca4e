package fr.selsalin.dostuff.presentation.page.settings

import androidx.compose.runtime.Composable

// Empty slot content.
val settingsContentEmpty: @Composable () -> Unit = {}
