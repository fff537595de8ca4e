package fr.selsalin.dostuff.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import kotlinx.coroutines.flow.FlowCollector

internal class FloatingPlacementCollector(
    private val floatingPosition: MutableState<WindowPosition>,
    private val floatingSize: MutableState<DpSize>,
) : FlowCollector<Triple<WindowPlacement, WindowPosition, DpSize>> {

    override suspend fun emit(value: Triple<WindowPlacement, WindowPosition, DpSize>) {
        val (placement, position, size) = value
        // Only floating geometry is recorded, so a maximized or fullscreen window never overwrites
        // the last floating position and size.
        if (placement == WindowPlacement.Floating) {
            floatingPosition.value = position
            floatingSize.value = size
        }
    }
}
