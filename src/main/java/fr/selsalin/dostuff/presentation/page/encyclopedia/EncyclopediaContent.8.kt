/*
 * Shows any composable content in a dismissible popup pinned to the top-start corner of its
 * parent, shifted sideways by a pixel offset.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import fr.selsalin.dostuff.designsystem.organism.CharacteristicPicker
import fr.selsalin.dostuff.designsystem.organism.ResourceTypePicker
import fr.selsalin.dostuff.domain.model.GameMasterVisibility

/** Place le contenu du panneau à son ancre, décalé de [offsetX] et espacé de 6 dp en haut. */
@Composable
private fun AnchoredPanel(offsetX: Int, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // IntOffset is in pixels, not dp, so callers must convert; the vertical offset stays zero
    // because the gap comes from padding.
    Popup(
        alignment = Alignment.TopStart,
        offset = IntOffset(offsetX, 0),
        onDismissRequest = onDismiss,
    ) {
        // The padding sits inside the popup, so it moves the content down without moving the
        // popup's anchor.
        Box(modifier = Modifier.padding(top = 6.dp), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}
