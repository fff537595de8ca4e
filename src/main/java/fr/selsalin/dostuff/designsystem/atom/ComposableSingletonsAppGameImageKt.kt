/*
 * Holds one shared, do-nothing composable lambda for use as an empty content slot.
 */
package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.runtime.Composable

@Suppress("unused")
internal object ComposableSingletonsAppGameImageKt {
    internal val emptyContent: @Composable () -> Unit = {}
}
