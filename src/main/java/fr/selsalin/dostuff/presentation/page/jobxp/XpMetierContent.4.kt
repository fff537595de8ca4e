package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.molecule.MetricTile
import fr.selsalin.dostuff.designsystem.molecule.MetricTone
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.organism.HdvVerification
import fr.selsalin.dostuff.designsystem.organism.HdvVerificationItem
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

@Composable
private fun PlanResults(state: XpMetierUiState, onAction: (XpMetierAction) -> Unit, onOpenSettings: () -> Unit) {
    // Without a plan nothing is rendered, not even the notices or the lock bar.
    val plan = state.plan ?: return
    val spacing = AppTheme.spacing
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(spacing.small)) {
        // Métriques + notices + ordre d'action, lus de haut en bas.
        Column(
            Modifier.padding(start = spacing.medium, end = spacing.medium, top = spacing.medium),
            verticalArrangement = Arrangement.spacedBy(spacing.small),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(spacing.small)) {
                // Prix total : accent ; crafts/XP gardent le ton par défaut.
                MetricTile("Coût total estimé", XpMetierLabels.kamas(plan.totalKamas), Modifier.weight(1f), tone = if (plan.totalKamas != null) MetricTone.Accent else MetricTone.Unknown)
                // A null total switches the tile to the Unknown tone, as for the cost tile.
                MetricTile("Revente estimée", XpMetierLabels.kamas(plan.totalResale), Modifier.weight(1f), tone = if (plan.totalResale != null) MetricTone.Neutral else MetricTone.Unknown)
                MetricTile("Crafts", XpMetierLabels.number(plan.totalCrafts), Modifier.weight(1f))
                MetricTile("XP gagnée", XpMetierLabels.number(plan.totalExperience), Modifier.weight(1f))
            }
            // Notices d'avertissement : statut du plan, serveur manquant, objets plafonnés.
            XpMetierLabels.statusNotice(plan.status)?.let { StatusMessage(it, tone = StatusTone.Warning) }
            // Prices requested without a server are warned about here.
            if (state.usePrices && !state.hasServer) StatusMessage("Choisis ton serveur dans les réglages pour prendre en compte tes prix.", tone = StatusTone.Warning)
            // Capped ids with no known item are dropped from the names. A null label shows no
            // notice.
            XpMetierLabels.capped(plan.cappedItemIds.mapNotNull { state.itemsById[it]?.name })?.let { StatusMessage(it, tone = StatusTone.Warning) }
            // Counts trips whose target level the live level has reached. For example, trips
            // ending at 20, 40 and 60 with a live level of 45 give 2. A null live level gives 0,
            // so the line is hidden.
            val done = state.liveLevel?.let { live -> plan.trips.count { it.levelTo <= live } } ?: 0
            if (done > 0) AppText(text = XpMetierLabels.voyagesDone(done), style = AppTheme.typography.bodySmall, color = AppTheme.colors.success)
            // Bandeau de verrouillage du plan.
            PlanLockBar(state, onAction)
            // Capture des prix manquants (HDV sous les yeux).
            // La nature (prix manquant / moyen / ancien) aide à savoir quoi regarder sans changer la décision.
            val pending = plan.captureSuggestions.map { s ->
                val ing = plan.ingredients.firstOrNull { it.itemId == s.itemId }
                // A suggestion with no matching ingredient also counts as a missing price. Once
                // unitPrice is non-null, ing is known to be non-null for the reliable check.
                val nature = when {
                    ing?.unitPrice == null -> "Prix manquant"
                    !ing.reliable -> "Prix moyen"
                    else -> "Relevé ancien"
                }
                // Unknown items fall back to a label built from their id.
                HdvVerificationItem(s.itemId, state.itemsById[s.itemId]?.name ?: "Objet ${s.itemId}", state.iconOf(s.itemId), note = nature)
            }
            HdvVerification(
                items = pending,
                followedIds = state.followedIds,
                hasServer = state.hasServer,
                canCapture = state.canCapture,
                onItemClick = { id -> onAction(XpMetierAction.ViewItem(id)) },
                onCaptureNeeded = { onAction(XpMetierAction.CaptureNeeded) },
                onOpenSettings = onOpenSettings,
            )
        }
        // PLAN + RESSOURCES côte à côte, grisés ensemble tant que le plan n'est pas verrouillé.
        Row(
            Modifier.weight(1f).alpha(if (state.planLocked) 1f else 0.45f),
            horizontalArrangement = Arrangement.spacedBy(spacing.small),
        ) {
            TitledSection("Plan de montée", AppIcons.forge, Modifier.weight(1f).fillMaxHeight()) {
                // Any capture suggestion switches the section to craft steps instead of the trip
                // timeline.
                val isGearCraft = plan.captureSuggestions.isNotEmpty()
                when {
                    isGearCraft -> CraftSteps(plan, state)
                    else -> {
                        // Stops are rebuilt only when plan.trips changes.
                        val stops = remember(plan.trips) { TripTimelineEvents.tripStops(plan) }
                        // The live job level takes precedence; the current level is only a
                        // fallback.
                        val active = TripTimelineEvents.tripActiveIndex(plan, state.liveJobLevel ?: state.currentLevel)
                        // One flag per trip, in trip order, so indices line up with the stops.
                        val followed = plan.trips.map { it.mapId in state.followedIds }
                        StageCatalog(stops, activeIndex = active, followedSet = followed)
                    }
                }
            }
            AppVerticalDivider(Modifier.fillMaxHeight())
            // Ressources du plan ; sans prix demandés, un simple message.
            TitledSection(XpMetierLabels.resourcesTitle(plan.trips.size), AppIcons.prices, Modifier.weight(1f).fillMaxHeight()) {
                if (state.usePrices) {
                    // Nombre d'ingrédients au prix fiable.
                    val followedItems = plan.ingredients.count { it.reliable }
                    // The followed count appears only when at least one ingredient has a reliable
                    // price.
                    if (followedItems > 0) {
                        AppText(
                            text = XpMetierLabels.CaptureItemsFollowed(followedItems),
                            style = AppTheme.typography.bodySmall,
                            color = AppTheme.colors.success,
                        )
                    }
                } else {
                    StatusMessage("Prix désactivés : dans ${state.jobName} tu n'étudies pas le marché et n'achètes pas, tu actualises les prix une fois pour toutes.", tone = StatusTone.Neutral)
                }
            }
        }
    }
}
