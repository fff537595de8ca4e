package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.organism.ProofLedger
import fr.selsalin.dostuff.designsystem.organism.SummaryCards
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.optimize.OptimizationResult

// Preuve : ce qui a été demandé face au résultat optimisé.
@Composable
private fun ProvenDetail(state: CalculatorUiState, result: OptimizationResult) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        // Attack rows follow the objective rows and are checked against the optimized build.
        ProofLedger(
            label = "Ce que j'ai demandé, et ce qui est prouvé",
            rows = CalculatorLabels.ledger(
                result, state.askedObjective, state.characteristics,
                state.characteristicIcons, state.askedSubstitutions,
            ) + CalculatorLabels.attackLedger(state.askedRequest, state.stats, result.build),
        )
        // Les cartes Forge et Transcendance ne s'affichent que si l'option a été demandée.
        val forgeCard = CalculatorLabels.forgeCard(result, state.characteristics, state.effectTemplates)
        val transcendenceCard = CalculatorLabels.transcendenceCard(result, state.characteristics)
        // An option that was not asked yields null from takeIf, and listOfNotNull drops it, so the
        // list holds zero to two cards.
        val cards = listOfNotNull(
            forgeCard.takeIf { state.askedForge.isEnabled },
            transcendenceCard.takeIf { state.askedTranscendence.isEnabled },
        )
        // With no card left, SummaryCards is not composed at all rather than drawn empty.
        if (cards.isNotEmpty()) {
            SummaryCards(cards = cards)
        }
        if (state.askedForge.isEnabled) {
            AppText(
                text = "Les objectifs prouvés sont conservés, puis les statistiques complémentaires sont maximisées dans le budget FM. Ce budget est un plafond, pas une dépense imposée.",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
        }
    }
}

@Composable
private fun AskedDetail(state: CalculatorUiState) {
    // Without an asked request the composable returns before emitting anything, so this detail
    // stays empty.
    val request = state.askedRequest ?: return
    // Attack rows here use the board build, since no optimized result exists yet.
    ProofLedger(
        label = "Ce que j'ai demandé",
        rows = CalculatorLabels.ledgerOf(
            request,
            state.characteristics,
            state.characteristicIcons,
            state.stats?.values,
        ) + CalculatorLabels.attackLedger(request, state.stats, state.boardBuild),
    )
}
