/*
 * Renders an update panel from one AppUpdate snapshot: the phase picks the status sentence, which
 * details appear (download progress, release notes, closing warning) and which primary button is
 * offered. The composable keeps no state of its own. Every button only reports an UpdateAction
 * through onAction, so the panel changes only when the caller supplies a new AppUpdate. A close
 * button appears only when onClose is given, and it sends DISMISS before calling onClose.
 */
package fr.selsalin.dostuff.presentation.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppLinearProgressIndicator
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.AppUpdate
import fr.selsalin.dostuff.domain.model.UpdatePhase

@Composable
fun UpdateContent(
    state: AppUpdate,
    onAction: (UpdateAction) -> Unit,
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null,
) {
    AppSurface(
        modifier = modifier.fillMaxWidth(),
        color = AppTheme.colors.surfaceElevated,
    ) {
        Column(
            modifier = Modifier.padding(AppTheme.spacing.large),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            AppText(text = "Mises à jour de Dostuff", style = AppTheme.typography.titleMedium)
            // This when is an expression with no else branch, so the compiler requires a message
            // for every UpdatePhase value.
            val phaseText = when (state.phase) {
                UpdatePhase.IDLE -> "Vérifie si une nouvelle version est disponible."
                UpdatePhase.CHECKING -> "Recherche d’une nouvelle version…"
                UpdatePhase.CURRENT -> "Dostuff est à jour."
                UpdatePhase.AVAILABLE -> "Dostuff ${state.version} est disponible. Souhaites-tu la télécharger ?"
                UpdatePhase.DOWNLOADING -> "Téléchargement de Dostuff ${state.version}…"
                UpdatePhase.READY -> "Dostuff ${state.version} est prêt. Installer maintenant ?"
                UpdatePhase.INSTALLING -> "Vérification du fichier et lancement de l’installateur…"
                UpdatePhase.LAUNCHED -> "Installateur lancé. Fermeture de Dostuff…"
            }
            AppText(text = phaseText)
            if (state.phase == UpdatePhase.DOWNLOADING) {
                // The fraction is received over total, so 5 MiB of 20 MiB gives 0.25. A total of
                // zero or less passes null instead, which avoids dividing by zero.
                val progress = if (state.totalBytes > 0) state.receivedBytes.toFloat() / state.totalBytes.toFloat() else null
                AppLinearProgressIndicator(modifier = Modifier.fillMaxWidth(), progress = progress)
                // Integer division by 1,048,576 truncates, so 5,767,168 bytes shows as 5 and
                // anything under 1 MiB shows as 0.
                AppText(
                    text = "${state.receivedBytes / (1024 * 1024)} / ${state.totalBytes / (1024 * 1024)} Mo",
                    style = AppTheme.typography.code,
                )
            }
            if (state.phase == UpdatePhase.READY) {
                AppText(
                    text = "Dostuff se fermera après le lancement de l’installateur.",
                    style = AppTheme.typography.bodySmall,
                )
            }
            // Notes appear only while a version is offered, in AVAILABLE or READY. take(1200) caps
            // the characters and maxLines caps the displayed lines at 8.
            if (state.notes.isNotBlank() && state.phase in listOf(UpdatePhase.AVAILABLE, UpdatePhase.READY)) {
                AppText(text = state.notes.take(1200), style = AppTheme.typography.bodySmall, maxLines = 8)
            }
            // The error line is independent of the phase, so it can appear alongside any status.
            state.error?.let { AppText(text = it, style = AppTheme.typography.bodySmall, color = AppTheme.colors.danger) }
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                verticalAlignment = Alignment.Top,
            ) {
                // CHECKING, DOWNLOADING, INSTALLING and LAUNCHED fall to else and get no primary
                // button, so no new action can start while one is in progress.
                when (state.phase) {
                    UpdatePhase.IDLE, UpdatePhase.CURRENT -> AppSecondaryButton(
                        text = "Vérifier",
                        onClick = remember(onAction) { { onAction(UpdateAction.CHECK) } },
                        icon = AppIcons.refresh,
                    )
                    UpdatePhase.AVAILABLE -> AppButton(
                        text = "Télécharger",
                        onClick = remember(onAction) { { onAction(UpdateAction.DOWNLOAD) } },
                        icon = AppIcons.download,
                    )
                    UpdatePhase.READY -> AppButton(
                        text = "Installer maintenant",
                        onClick = remember(onAction) { { onAction(UpdateAction.INSTALL) } },
                    )
                    else -> Unit
                }
                if (onClose != null) {
                    // "Plus tard" replaces "Fermer" while a download or install is still on offer.
                    val closeLabel = if (state.phase in listOf(UpdatePhase.AVAILABLE, UpdatePhase.READY)) "Plus tard" else "Fermer"
                    AppSecondaryButton(
                        text = closeLabel,
                        onClick = remember(onAction, onClose) {
                            {
                                // DISMISS is reported before onClose runs, so the caller records
                                // the dismissal before the panel is closed.
                                onAction(UpdateAction.DISMISS)
                                onClose()
                            }
                        },
                    )
                }
            }
        }
    }
}
