/*
 * Renders the craft page's pricing panel from a CraftUiState and keeps no state of its own. Every
 * user change goes back to the caller as a CraftAction through onAction, so the panel only changes
 * when a new state is passed in. The header row shows either the total cost or a count of missing
 * prices, and adds a known subtotal when some costs exist. Below it sit the price-source switch, a
 * freshness limit in days and the HDV verification block. Settings open through onOpenSettings,
 * which is also offered when no server is chosen.
 */
package fr.selsalin.dostuff.presentation.page.craft

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppOptionalNumberField
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.molecule.FilterGroup
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.organism.HdvVerification
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.craft.CraftPriceSource

// Icône d'information sur le calcul du coût des ingrédients.
@Composable
internal fun CraftPricingInfoIcon() {
    AppIcon(
        icon = AppIcons.info,
        contentDescription = "Calcul du coût des ingrédients",
        tint = AppTheme.colors.contentMuted
    )
}

/**
 * Only reads state; source, freshness and follow changes leave as SetPriceSource, SetStaleDays,
 * Follow and FollowNeeded actions.
 */
@Composable
fun CraftPricingPanel(
    state: CraftUiState,
    onAction: (CraftAction) -> Unit,
    onOpenSettings: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            // A non-null totalCost gives "Coût total"; otherwise missingCount is shown with a
            // plural suffix, e.g. 1 gives "1 prix manquant" and 3 gives "3 prix manquants".
            // weight(1f) lets this label take the free width, pushing the amount and icon to the
            // end.
            AppText(
                text = if (state.pricing.totalCost != null) {
                    "Coût total"
                } else {
                    "Total incomplet · ${state.pricing.missingCount} prix manquant${if (state.pricing.missingCount == 1) "" else "s"}"
                },
                style = AppTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            // While isPricing is true an ellipsis replaces the amount; otherwise CraftLabels.kamas
            // formats totalCost for the current price source, including when totalCost is null.
            AppText(
                text = if (state.isPricing) "…" else CraftLabels.kamas(state.pricing.totalCost, state.priceSource),
                style = AppTheme.typography.code,
                color = AppTheme.colors.accent,
                maxLines = 1,
            )
            AppTooltip("Prix moyen : estimation par unité. HDV : coût des lots nécessaires, surplus inclus. La fraîcheur indique les relevés à vérifier ; les prix anciens restent utilisables.") {
                CraftPricingInfoIcon()
            }
        }
        // Partial sum is only worth showing when at least one ingredient has a known price.
        if (state.pricing.totalCost == null && state.pricing.ingredients.any { it.cost != null }) {
            // Formatted with the same price source as the total so both figures read alike.
            AppText(
                text = "Sous-total connu : ${CraftLabels.kamas(state.pricing.knownCost, state.priceSource)}",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
        }

        // Options are every CraftPriceSource entry in declaration order; AVERAGE is labelled "Prix
        // moyen" and any other entry "Relevés HDV".
        SegmentedControl(
            options = CraftPriceSource.entries,
            selected = state.priceSource,
            onSelect = { onAction(CraftAction.SetPriceSource(it)) },
            label = { if (it == CraftPriceSource.AVERAGE) "Prix moyen" else "Relevés HDV" },
            modifier = Modifier.fillMaxWidth(),
            fillEqually = true,
        )

        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            FilterGroup(label = "Fraîcheur · jours") {
                // A null value means no age limit, shown by the "Illimitée" placeholder; the range
                // 0..365 is handed to the field, and the width is twice the section spacing.
                AppOptionalNumberField(
                    value = state.staleDays,
                    onValueChange = { onAction(CraftAction.SetStaleDays(it)) },
                    placeholder = "Illimitée",
                    modifier = Modifier.width(AppTheme.spacing.section * 2),
                    range = 0..365,
                )
            }
            // The item list is built by CraftLabels.verificationItems from the whole state, and
            // hasServer is derived from whether server is null.
            HdvVerification(
                items = CraftLabels.verificationItems(state),
                followedIds = state.followedIds,
                hasServer = state.server != null,
                canCapture = state.canCapture,
                onFollow = { onAction(CraftAction.Follow(it)) },
                onFollowAll = { onAction(CraftAction.FollowNeeded) },
                onOpenSettings = onOpenSettings,
            )
        }

        // Appears only without a server, with a settings button wired to the same onOpenSettings
        // as the verification block.
        if (state.server == null) {
            StatusMessage(
                text = "Choisis ton serveur pour chiffrer les ingrédients.",
                action = { AppIconButton(AppIcons.settings, "Choisir un serveur", onOpenSettings) },
            )
        }
    }
}
