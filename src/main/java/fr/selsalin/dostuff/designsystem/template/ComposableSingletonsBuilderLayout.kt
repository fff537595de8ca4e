/*
 * Holds two shared composable lambdas, each of which emits no content when invoked.
 */
package fr.selsalin.dostuff.designsystem.template

import androidx.compose.runtime.Composable

internal object ComposableSingletonsBuilderLayout {
    val lambda1: @Composable() () -> Unit = KeepContent@{ }

    val lambda2: @Composable() () -> Unit = KeepContent@{ }
}
