package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.runtime.Composable
import fr.selsalin.dostuff.designsystem.organism.PortraitPlaceholder

/** Lambdas composables singleton du calculateur : espace réservé du portrait. */
internal object ComposableSingletonsCalculatorContent {

    /**
     * Stored once in an object so each recomposition reuses this lambda instance.
     */
    val portraitPlaceholderFirst: @Composable () -> Unit = { PortraitPlaceholder() }

    val portraitPlaceholderSecond: @Composable () -> Unit = { PortraitPlaceholder() }
}
