package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

// The PlanLockBar composable: a column with a button that
// locks or unlocks the leveling plan, and an optional advice line below it.
/** Verrouille le plan : il ne se recalcule plus. Tant qu'il n'est pas verrouillé, une suggestion
 * invite à relever d'abord les prix manquants, pour un plan peut-être meilleur ensuite.
 */
@Composable
private fun PlanLockBar(
    state: XpMetierUiState,
    onAction: (XpMetierAction) -> Unit,
) {
    // A null plan counts as having no capture suggestions.
    val suggestions = state.plan?.captureSuggestions.orEmpty()
    // Locked takes precedence over capture suggestions. When the plan is unlocked and has no
    // suggestions, the hint is null and no advice line is drawn.
    val hint = when {
        state.planLocked ->
            "Plan verrouillé. Tes achats et relevés ne le changeront plus. Déverrouille pour le recalculer."
        suggestions.isNotEmpty() ->
            "Relève d'abord les prix manquants pour un plan peut-être meilleur, puis verrouille-le avant d'acheter."
        else -> null
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
    ) {
        if (state.planLocked) {
            // The click lambda is remembered per onAction, so the button keeps the same instance
            // across recompositions until onAction changes.
            AppButton(
                text = "Déverrouiller le plan",
                onClick = remember(onAction) { { onAction(XpMetierAction.SetPlanLocked(false)) } },
                leadingIcon = AppIcons.lock,
            )
        } else {
            // The lock action uses the secondary button style. Both states show the same lock
            // icon.
            AppSecondaryButton(
                text = "Verrouiller le plan",
                onClick = remember(onAction) { { onAction(XpMetierAction.SetPlanLocked(true)) } },
                leadingIcon = AppIcons.lock,
            )
        }
        if (hint != null) {
            AppText(
                text = hint,
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
                textAlign = TextAlign.Center,
            )
        }
    }
}
