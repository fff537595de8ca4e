package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.runtime.Immutable

/** Un échantillon `(écoulé, best, bound)` de la courbe de progression. */
@Immutable
data class ProgressSample(val elapsedMillis: Long, val best: Long, val bound: Long)
