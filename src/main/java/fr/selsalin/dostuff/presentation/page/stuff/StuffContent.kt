package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.template.BuilderLayout
import fr.selsalin.dostuff.designsystem.template.panePadding
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// Draws the stuff screen: a column holding an optional error message and the builder layout.
@Composable
fun StuffContent(
    state: StuffUiState,
    onAction: (StuffAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize()) {
        // With a null errorMessage nothing is drawn here, so the builder fills the whole column.
        state.errorMessage?.let { message ->
            StatusMessage(
                text = message,
                modifier = Modifier.padding(horizontal = panePadding, vertical = AppTheme.spacing.small),
                tone = StatusTone.Error,
                action = { statusMessageContent(onAction, this) },
            )
        }

        // The builder takes all height left under the message through a Column weight; extra
        // content shows only while a selection exists and no position is being chosen.
        BuilderLayout(
            slot1 = { builderSlot1(state, onAction) },
            slot2 = { builderSlot2(state, onAction) },
            slot3 = { builderSlot3(state, onAction) },
            hasExtraContent = state.selection != null && !state.isChoosingPosition,
            modifier = Modifier.weight(1f),
            slot4 = { builderSlot4(state) },
            slot5 = { builderSlot5(state, onAction) },
        )
    }
}
