package fr.selsalin.dostuff.presentation.page.encyclopedia

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.EquipmentSlot

@Composable
fun EncyclopediaContent(
    state: EncyclopediaUiState,
    onAction: (EncyclopediaAction) -> Unit,
    modifier: Modifier = Modifier,
    watchlist: Boolean = false,
) {
    // Restarted whenever the watchlist mode changes.
    DisposableEffect(watchlist) {
        // On every start of the effect, the mode action is dispatched before ScreenEntered.
        onAction(if (watchlist) EncyclopediaAction.EnterWatchlist else EncyclopediaAction.LeaveWatchlist)
        onAction(EncyclopediaAction.ScreenEntered)
        // On dispose the mode always falls back to non-watchlist. When the watchlist key changes,
        // this runs before the new effect starts, so a switch dispatches LeaveWatchlist,
        // ScreenLeft, then the new mode and ScreenEntered.
        onDispose {
            onAction(EncyclopediaAction.LeaveWatchlist)
            onAction(EncyclopediaAction.ScreenLeft)
        }
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AppTheme.colors.background),
    ) {
        // Branches are checked in order: a pending first sync hides the filling progress, and the
        // catalogue shows only when neither applies.
        when {
            state.needsFirstSync -> FirstSyncPrompt(onAction)
            state.isFilling() -> FillingProgress(state.availability)
            else -> Catalogue(state, onAction)
        }
    }
}

@Composable
private fun FirstSyncPrompt(onAction: (EncyclopediaAction) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(AppTheme.spacing.section),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppText("L'encyclopédie est vide", style = AppTheme.typography.headline)
        AppText(
            "Les items sont récupérés une seule fois depuis DofusDB, puis gardés en local. " +
                "Compte une dizaine de secondes.",
            style = AppTheme.typography.bodyMedium,
            color = AppTheme.colors.contentMuted,
        )
        AppButton(text = "Récupérer les items", onClick = { onAction(EncyclopediaAction.SyncRequested) })
    }
}

private val SPLIT_SLOTS = setOf(EquipmentSlot.WEAPON, EquipmentSlot.PET, EquipmentSlot.DOFUS)
