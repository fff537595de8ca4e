package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** A pointer input handler that does nothing. */
internal object PickerPanePointerHandler : PointerInputEventHandler {
    /**
     * Returns at once without awaiting any pointer event.
     */
    override suspend fun PointerInputScope.invoke() {}
}
