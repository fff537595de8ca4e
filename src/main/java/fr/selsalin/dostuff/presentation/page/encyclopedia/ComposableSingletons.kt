package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.compose.runtime.Composable

// Composable content that draws nothing.
internal val lambda19295520: @Composable () -> Unit = {}
