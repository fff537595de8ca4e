/*
 * Renders the craft profitability page from a single CraftProfitUiState and reports filter changes
 * and selections as CraftProfitAction through onAction. The composables here keep no page data
 * themselves, only scroll positions. CraftProfitContent stacks an optional error banner over
 * either a loading notice or a side-pane layout. Controls holds the filters, and Results holds the
 * header, server warning, price-capture check and a split between Ranking and Detail. Clicking a
 * ranking row sends SelectResult, and Detail then draws state.selectedBatch, so the right half
 * depends on the state filling that batch. Prices, quality marks and reasons are formatted by
 * CraftProfitLabels.
 */
package fr.selsalin.dostuff.presentation.page.craftprofit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppOptionalNumberField
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTooltip
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.molecule.FilterGroup
import fr.selsalin.dostuff.designsystem.molecule.LabeledSwitch
import fr.selsalin.dostuff.designsystem.molecule.PriceLine
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.molecule.StepperField
import fr.selsalin.dostuff.designsystem.organism.HdvVerification
import fr.selsalin.dostuff.designsystem.organism.HdvVerificationItem
import fr.selsalin.dostuff.designsystem.organism.SearchableSelect
import fr.selsalin.dostuff.designsystem.template.SidePaneLayout
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.craftprofit.CraftOpportunity
import fr.selsalin.dostuff.domain.model.craftprofit.CraftRanking

/** Rentabilité de craft : filtres à gauche, crafts classés et détail du craft choisi à droite. */
@Composable
fun CraftProfitContent(
    state: CraftProfitUiState,
    onAction: (CraftProfitAction) -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The body below the banner takes weight(1f), so showing or dismissing an error only changes
    // the body's height instead of pushing it off screen.
    Column(modifier = modifier.fillMaxSize().background(AppTheme.colors.background)) {
        // Dismissing only sends DismissError; the banner stays until errorMessage comes back null.
        state.errorMessage?.let { message ->
            StatusMessage(
                text = message,
                modifier = Modifier.padding(horizontal = AppTheme.spacing.medium, vertical = AppTheme.spacing.small),
                tone = StatusTone.Error,
                action = {
                    AppIconButton(AppIcons.close, "Fermer", { onAction(CraftProfitAction.DismissError) })
                },
            )
        }
        // Until isLoaded is true, neither filters nor results are composed; the notice fills the
        // remaining height.
        if (!state.isLoaded) {
            Notice("Chargement des métiers…", Modifier.weight(1f))
        } else {
            // The pane and the content get the same state and onAction. Only Results receives
            // onOpenSettings, which it passes to the server warning and the capture check.
            SidePaneLayout(
                pane = { Controls(state, onAction) },
                content = { Results(state, onAction, onOpenSettings) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Filter column. Each control shows the value held in state and sends the new value as an action,
 * so what it displays changes only once the state is updated.
 */
@Composable
private fun Controls(state: CraftProfitUiState, onAction: (CraftProfitAction) -> Unit) {
    val scrollState = rememberScrollState()
    // The Box lets the scrollbar sit over the scrolling column's right edge. Both share
    // scrollState, so the thumb tracks the column.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(AppTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
        ) {
            // The selected option's key is turned into the Int profession id with toInt() before
            // SelectProfession is sent.
            SearchableSelect(
                label = "Métier",
                selected = CraftProfitLabels.selection(state),
                placeholder = "Choisis un métier",
                options = CraftProfitLabels.professions(state),
                query = state.professionQuery,
                onQueryChange = { onAction(CraftProfitAction.SearchProfessions(it)) },
                onSelect = { onAction(CraftProfitAction.SelectProfession(it.toInt())) },
                searchPlaceholder = "Rechercher un métier",
                emptyMessage = "Aucun métier",
            )
            // Two halves of equal width. Each stepper is bounded to levels 1..200 by its own range
            // and sends its own action.
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)) {
                FilterGroup("Niveau min.", Modifier.weight(1f)) {
                    StepperField(state.minimumLevel, { onAction(CraftProfitAction.SetMinimumLevel(it)) }, range = 1..200)
                }
                FilterGroup("Niveau max.", Modifier.weight(1f)) {
                    StepperField(state.maximumLevel, { onAction(CraftProfitAction.SetMaximumLevel(it)) }, range = 1..200)
                }
            }
            // One segment per CraftRanking entry, in declaration order, each labelled by
            // CraftProfitLabels.ranking.
            FilterGroup("Classer par") {
                SegmentedControl(
                    options = CraftRanking.entries,
                    selected = state.ranking,
                    onSelect = { onAction(CraftProfitAction.SetRanking(it)) },
                    label = CraftProfitLabels::ranking,
                    modifier = Modifier.fillMaxWidth(),
                    fillEqually = true,
                )
            }
            // The placeholder stands for no age limit; typed values are bounded to 0..365 days.
            FilterGroup("Fraîcheur · jours") {
                AppOptionalNumberField(
                    value = state.staleDays,
                    onValueChange = { onAction(CraftProfitAction.SetStaleDays(it)) },
                    placeholder = "Illimitée",
                    range = 0..365,
                )
            }
            LabeledSwitch(
                "Relevés fiables uniquement",
                state.reliableOnly,
                { onAction(CraftProfitAction.SetReliableOnly(it)) },
                description = "Ignore le prix moyen et n'utilise que tes relevés d'hôtel des ventes.",
            )
            // The switch is disabled while liveLevel is null, and its description then asks the
            // user to open the game. With a known level, say 120, the description reads as crafts
            // up to level 120.
            LabeledSwitch(
                "À mon niveau",
                state.atMyLevel,
                { onAction(CraftProfitAction.SetAtMyLevel(it)) },
                description = state.liveLevel?.let { "Crafts jusqu'au niveau $it de ton personnage." }
                    ?: "Niveau du métier inconnu : ouvre le jeu pour le relever.",
                enabled = state.liveLevel != null,
            )
        }
        AppScrollbar(scrollState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/**
 * Right-hand side. It returns early with a prompt when no profession is chosen, so everything
 * below runs only with state.profession set.
 */
@Composable
private fun Results(state: CraftProfitUiState, onAction: (CraftProfitAction) -> Unit, onOpenSettings: () -> Unit) {
    if (state.profession == null) {
        Notice("Choisis un métier pour classer ses crafts.", Modifier.fillMaxSize())
        return
    }
    val spacing = AppTheme.spacing
    // The header, optional warning and capture check take their natural height first. The
    // Ranking/Detail row takes weight(1f), so it gets the rest, and its lists scroll inside it.
    Column(modifier = Modifier.fillMaxSize().padding(spacing.medium), verticalArrangement = Arrangement.spacedBy(spacing.small)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(spacing.small)) {
            // For example, 42 opportunities with levels set to 1 and 200 read as "42 crafts · niv.
            // 1 à 200".
            AppText(
                text = "${state.opportunities.size} crafts · niv. ${state.minimumLevel} à ${state.maximumLevel}",
                style = AppTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            AppTooltip(
                "Coût : lots d'ingrédients les moins chers. Revente : prix unitaire du résultat. " +
                    "Marge = revente − coût ; ≈ signale un prix moyen.",
                content = ComposableSingletonsCraftProfitContentKt.lambda286497261,
            )
        }
        // Without a server the crafts can't be priced. The warning links to settings through
        // onOpenSettings, and the rest of the page still renders.
        if (state.server == null) {
            StatusMessage(
                text = "Choisis ton serveur dans les réglages pour chiffrer les crafts.",
                tone = StatusTone.Warning,
                action = { AppIconButton(AppIcons.settings, "Choisir un serveur", onOpenSettings) },
            )
        }
        // Each capture reading splits into an item id and a reason. An id missing from state.items
        // is named "Objet <id>", for example "Objet 1234". hasServer and canCapture are passed
        // through unchanged.
        HdvVerification(
            items = state.captureReadings.map { (id, reason) ->
                HdvVerificationItem(id, state.items[id]?.name ?: "Objet $id", state.iconOf(id), CraftProfitLabels.reason(reason))
            },
            followedIds = state.followedIds,
            hasServer = state.server != null,
            canCapture = state.canCapture,
            onFollow = { onAction(CraftProfitAction.Follow(it)) },
            onFollowAll = { onAction(CraftProfitAction.FollowNeeded) },
            onOpenSettings = onOpenSettings,
        )
        Row(modifier = Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(spacing.small)) {
            // Ranking gets 1.2 of 2.2 weight shares (about 55% of the width left after the divider
            // and spacing), and Detail gets the other 1 (about 45%).
            Ranking(state, onAction, Modifier.weight(1.2f).fillMaxHeight())
            AppVerticalDivider(color = AppTheme.colors.outlineVariant)
            Detail(state, onAction, Modifier.weight(1f).fillMaxHeight())
        }
    }
}

/**
 * Lists state.opportunities in the order they arrive; this composable does no sorting or filtering
 * of its own.
 */
@Composable
private fun Ranking(state: CraftProfitUiState, onAction: (CraftProfitAction) -> Unit, modifier: Modifier) {
    val listState = rememberLazyListState()
    Box(modifier = modifier) {
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // While a refresh runs, a leading item is shown and the empty message is held back, so
            // "no crafts" appears only when the list is empty and no refresh is under way.
            if (state.isRefreshing) item(content = ComposableSingletonsCraftProfitContentKt.lambda1661904013)
            if (state.opportunities.isEmpty() && !state.isRefreshing) {
                item { AppText("Aucun craft dans cette tranche de niveaux.", style = AppTheme.typography.bodySmall) }
            }
            // Items carry no key, so rows are tracked by index. A row is highlighted when its
            // resultId equals selectedResultId, so two opportunities with the same resultId would
            // highlight together.
            items(state.opportunities) { quote ->
                OpportunityRow(state, quote, quote.resultId == state.selectedResultId) {
                    onAction(CraftProfitAction.SelectResult(quote.resultId))
                }
            }
        }
        // Shares listState with the LazyColumn, so the thumb follows the list.
        AppScrollbar(listState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/**
 * One ranking row. The lock marker needs a known liveLevel: with liveLevel null the check yields
 * null rather than true, so nothing is locked. With liveLevel 100, a level-101 craft is locked and
 * a level-100 one is not.
 */
@Composable
private fun OpportunityRow(state: CraftProfitUiState, quote: CraftOpportunity, selected: Boolean, onClick: () -> Unit) {
    // The background comes before clickable, so the click indication draws over the highlight. The
    // padding comes after, so the whole padded row responds to clicks.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (selected) AppTheme.colors.accentMuted else AppTheme.colors.background)
            .clickable(onClick = onClick)
            .padding(horizontal = AppTheme.spacing.small, vertical = AppTheme.spacing.hairline),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
    ) {
        AppGameImage(state.iconOf(quote.resultId), contentDescription = null, size = 28.dp)
        Column(modifier = Modifier.weight(1f)) {
            // An item missing from state.items falls back to "Objet <id>".
            AppText(state.items[quote.resultId]?.name ?: "Objet ${quote.resultId}", maxLines = 1)
            // Cost and resale each pass their own quality to CraftProfitLabels.kamas, so each
            // figure carries its own marker. An averaged resale can therefore sit beside a
            // measured cost.
            AppText(
                "niv. ${quote.level} · coût ${CraftProfitLabels.kamas(quote.cost, quote.costQuality)}" +
                    " · revente ${CraftProfitLabels.kamas(quote.resale, quote.resaleQuality)}",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
                maxLines = 1,
            )
        }
        // Above the character's live level: shown, but locked.
        if (state.liveLevel?.let { quote.level > it } == true) ComposableSingletonsCraftProfitContentKt.lambda267580041()
        // A second marker shows when the opportunity lists any capture ids.
        if (quote.captureIds.isNotEmpty()) ComposableSingletonsCraftProfitContentKt.lambda1352406112()
        Column(horizontalAlignment = Alignment.End) {
            // The margin's quality is computed by CraftProfitLabels.marginQuality from the whole
            // opportunity, not read from a single field.
            AppText(CraftProfitLabels.kamas(quote.profit, CraftProfitLabels.marginQuality(quote)), style = AppTheme.typography.code, color = AppTheme.colors.accent, maxLines = 1)
            AppText(CraftProfitLabels.returnText(quote), style = AppTheme.typography.bodySmall, color = AppTheme.colors.contentMuted, maxLines = 1)
        }
    }
}

/**
 * Figures come from state.selectedBatch, not from the clicked row's CraftOpportunity. The stepper
 * only sends SetCraftCount, and new figures appear when the state's batch is replaced.
 */
@Composable
private fun Detail(state: CraftProfitUiState, onAction: (CraftProfitAction) -> Unit, modifier: Modifier) {
    val batch = state.selectedBatch
    if (batch == null) {
        Notice("Choisis un craft pour voir ses ingrédients.", modifier)
        return
    }
    // The summary, a fixed item and the ingredient rows share one LazyColumn, so they scroll
    // together.
    LazyColumn(modifier = modifier, verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)) {
                AppText(state.items[batch.resultId]?.name ?: "Objet ${batch.resultId}", style = AppTheme.typography.titleSmall)
                FilterGroup("Nombre de crafts") {
                    StepperField(state.craftCount, { onAction(CraftProfitAction.SetCraftCount(it)) }, range = 1..9_999)
                }
                PriceLine("Coût", CraftProfitLabels.kamas(batch.cost, batch.costQuality))
                PriceLine(
                    "Revente",
                    CraftProfitLabels.kamas(batch.resale, batch.resaleQuality),
                    detail = CraftProfitLabels.reason(batch.resaleReadReason),
                )
                PriceLine(
                    "Marge",
                    CraftProfitLabels.kamas(batch.profit, CraftProfitLabels.marginQuality(batch)),
                    detail = CraftProfitLabels.returnText(batch),
                )
            }
        }
        item(content = ComposableSingletonsCraftProfitContentKt.lambda30802890)
        // Rows are keyed by itemId, so each id may appear only once in batch.ingredients;
        // LazyColumn throws on a repeated key.
        items(batch.ingredients, key = { it.itemId }) { ingredient ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)) {
                AppGameImage(state.iconOf(ingredient.itemId), contentDescription = null, size = 24.dp)
                Column(modifier = Modifier.weight(1f)) {
                    // For example, an unnamed item 57 with quantity 10 reads "Objet 57 × 10".
                    AppText("${state.items[ingredient.itemId]?.name ?: "Objet ${ingredient.itemId}"} × ${ingredient.quantity}", maxLines = 1)
                    AppText(CraftProfitLabels.reason(ingredient.readReason), style = AppTheme.typography.bodySmall, color = AppTheme.colors.contentMuted)
                }
                AppText(CraftProfitLabels.kamas(ingredient.cost, ingredient.quality), style = AppTheme.typography.code, maxLines = 1)
            }
        }
    }
}

/**
 * Centred muted text for the loading and empty states.
 */
@Composable
private fun Notice(text: String, modifier: Modifier = Modifier) {
    // fillMaxSize is added after the caller's modifier, so callers pass only what places the
    // notice, such as weight(1f).
    Box(modifier = modifier.fillMaxSize().padding(AppTheme.spacing.section), contentAlignment = Alignment.Center) {
        AppText(text, style = AppTheme.typography.bodySmall, color = AppTheme.colors.contentMuted, textAlign = TextAlign.Center)
    }
}
