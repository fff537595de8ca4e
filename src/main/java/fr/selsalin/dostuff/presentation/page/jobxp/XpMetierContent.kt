/*
 * Renders the job-experience leveling screen from an XpMetierUiState and sends user changes back
 * as XpMetierAction values through a single onAction callback; nothing here mutates state.
 * XpMetierContent shows a loading notice or a SidePaneLayout. Its pane holds Controls, where each
 * field emits one action. Its content holds ResultPane, which falls through notices until a usable
 * plan reaches PlanResults. PlanResults stacks metrics, warnings, the lock bar and the HDV capture
 * list above two titled sections, PlanBody and ResourcesBody. Each section shows a card grid when
 * the plan has no trips, or a per-trip VoyageList, and hides trips or segments already passed by
 * liveLevel.
 */
package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items as gridItems
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppGridScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppOptionalNumberField
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppVerticalDivider
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.FilterGroup
import fr.selsalin.dostuff.designsystem.molecule.LabeledSwitch
import fr.selsalin.dostuff.designsystem.molecule.MetricTile
import fr.selsalin.dostuff.designsystem.molecule.MetricTone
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
import fr.selsalin.dostuff.domain.model.jobxp.LevelingPlan
import fr.selsalin.dostuff.domain.model.jobxp.PlanIngredient
import fr.selsalin.dostuff.domain.model.jobxp.PlanObjective
import fr.selsalin.dostuff.domain.model.jobxp.PlanSegment
import fr.selsalin.dostuff.domain.model.jobxp.PlanStatus
import fr.selsalin.dostuff.domain.model.jobxp.PlanTrip
import fr.selsalin.dostuff.domain.model.jobxp.TripCraft
import org.jetbrains.compose.resources.DrawableResource

// Lays out the job-experience page: a background-filled column with an optional error
// banner, then a centred loading notice, or the side-pane layout once loaded.
@Composable
fun XpMetierContent(
    state: XpMetierUiState,
    onAction: (XpMetierAction) -> Unit,
    modifier: Modifier = Modifier,
    onOpenSettings: () -> Unit = {},
) {
    val colors = AppTheme.colors
    Column(
        modifier = modifier.fillMaxSize().background(colors.background),
    ) {
        // The banner exists only while errorMessage is non-null. Its close button sends
        // DismissError, so the banner goes away only when the state holder clears the message in
        // response.
        state.errorMessage?.let { message ->
            StatusMessage(
                text = message,
                modifier = Modifier.padding(horizontal = AppTheme.spacing.medium, vertical = AppTheme.spacing.small),
                tone = StatusTone.Error,
                action = { closeErrorButton(onAction) },
            )
        }
        // Both branches take weight(1f), so they fill whatever height is left below the optional
        // banner. While isLoaded is false, neither the controls nor the results are composed.
        if (!state.isLoaded) {
            CenteredNotice("Chargement des métiers...", Modifier.weight(1f))
        } else {
            // The pane and content slots receive lambdas, so Controls and ResultPane are composed
            // inside SidePaneLayout rather than here.
            SidePaneLayout(
                pane = { controlsSlot(state, onAction) },
                content = { ResultPane(state, onAction, onOpenSettings) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Scrollable filter panel: profession picker, levels, current XP, optimisation
 * switches and harvest limits, with a scrollbar pinned to the right edge.
 */
@Composable
private fun Controls(state: XpMetierUiState, onAction: (XpMetierAction) -> Unit) {
    // One remembered scroll state is shared by scrollVeil, verticalScroll and the AppScrollbar
    // overlay, so all three follow the same offset.
    val scrollState = rememberScrollState()
    // The Box lets the scrollbar sit on top of the scrolling column instead of taking width in the
    // layout.
    Box(modifier = Modifier.fillMaxSize()) {
        // The padding comes after verticalScroll, so it pads the scrolled content and moves with
        // it instead of staying fixed around the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .scrollVeil(scrollState)
                .verticalScroll(scrollState)
                .padding(AppTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
        ) {
            // The callbacks are remembered per onAction, so recomposition reuses the same lambda
            // instances. The selection callback turns the option id back into an Int with toInt(),
            // which expects numeric ids and throws NumberFormatException on any other string.
            SearchableSelect(
                "M\u00e9tier",
                XpMetierLabels.selection(state),
                "Choisis un m\u00e9tier",
                XpMetierLabels.professionOptions(state),
                state.professionQuery,
                remember(onAction) { { query: String -> onAction(XpMetierAction.SearchProfessions(query)) } },
                remember(onAction) { { id: String -> onAction(XpMetierAction.SelectProfession(id.toInt())) } },
                searchPlaceholder = "Rechercher un m\u00e9tier",
                emptyMessage = "Aucun m\u00e9tier",
            )
            // Both groups carry weight(1f), so the current and target level fields split the row
            // evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)) {
                FilterGroup("Niveau actuel", Modifier.weight(1f)) {
                    CurrentLevelField(state, onAction)
                }
                FilterGroup("Niveau vis\u00e9", Modifier.weight(1f)) {
                    TargetLevelField(state, onAction)
                }
            }
            FilterGroup("XP actuel") {
                CurrentXpField(state, onAction)
            }
            FilterGroup("Optimiser") {
                OptimizeField(state, onAction)
            }
            Column {
                // The switch shows state.usePrices and only reports the new checked value; the
                // flag changes once SetUsePrices comes back as new state.
                LabeledSwitch(
                    "Tenir compte des prix",
                    state.usePrices,
                    remember(onAction) { { checked: Boolean -> onAction(XpMetierAction.SetUsePrices(checked)) } },
                    icon = AppIcons.prices,
                    description = "Classe les crafts par co\u00fbt. Sans prix, seule la vitesse compte.",
                )
                // Disabled while usePrices is off. The stored reliableOnly value is still
                // displayed and is not reset by this screen.
                LabeledSwitch(
                    "Relev\u00e9s fiables uniquement",
                    state.reliableOnly,
                    remember(onAction) { { checked: Boolean -> onAction(XpMetierAction.SetReliableOnly(checked)) } },
                    description = "Ignore le prix moyen, moins fiable, et n'utilise que tes relev\u00e9s d'h\u00f4tel des ventes.",
                    enabled = state.usePrices,
                )
            }
            // Pods and the stale-days threshold share one row at equal weight, like the level row
            // above.
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)) {
                FilterGroup("Pods disponibles", Modifier.weight(1f)) {
                    AvailablePodsField(state, onAction)
                }
                FilterGroup("Relever au-del\u00e0 de (jours)", Modifier.weight(1f)) {
                    HarvestAfterDaysField(state, onAction)
                }
            }
            FilterGroup("Max par ressource") {
                ControlsMaxField(state, onAction)
            }
        }
        // Aligned to CenterEnd and stretched to full height, the scrollbar overlays the right edge
        // of the padded column.
        AppScrollbar(scrollState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

// Result pane of the job XP screen: shows a notice or the leveling plan results depending on the
// selected profession and the plan status.
@Composable
private fun ResultPane(state: XpMetierUiState, onAction: (XpMetierAction) -> Unit, onOpenSettings: () -> Unit) {
    // Copying plan into a local lets Kotlin smart-cast it to non-null after the null branch; a
    // smart cast on state.plan itself could not be relied on in the later status checks.
    val plan = state.plan
    // Branch order matters. No profession wins first, then a missing plan, then the two blocking
    // statuses. Every other status, including ones that only carry a warning notice, reaches
    // PlanResults.
    when {
        state.selectedProfession == null ->
            CenteredNotice("Choisis un métier pour voir comment le monter au mieux.", Modifier.fillMaxSize())

        // A selected profession without a computed plan yet reuses the same loading text as the
        // initial load.
        plan == null ->
            CenteredNotice("Chargement des métiers...", Modifier.fillMaxSize())

        // NOT_CRAFTABLE replaces the whole result area, so no metrics or resources are shown for
        // such a profession.
        plan.status == PlanStatus.NOT_CRAFTABLE ->
            CenteredNotice(
                "Ce métier se monte à la forgemagie ou à l'élevage, pas au craft. Le plan ne s'applique pas ici.",
                Modifier.fillMaxSize(),
            )

        plan.status == PlanStatus.TARGET_NOT_ABOVE_CURRENT ->
            CenteredNotice("Choisis un niveau visé plus haut que le niveau actuel.", Modifier.fillMaxSize())

        else -> PlanResults(state, onAction, onOpenSettings)
    }
}

@Composable
private fun PlanResults(state: XpMetierUiState, onAction: (XpMetierAction) -> Unit, onOpenSettings: () -> Unit) {
    // Returns early on a null plan. ResultPane already rules that case out, so this only matters
    // if PlanResults is called from elsewhere.
    val plan = state.plan ?: return
    val spacing = AppTheme.spacing
    // The outer column splits into a fixed-height summary block and a weighted row of sections.
    // Only the row scrolls, through the lazy containers inside it.
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(spacing.small)) {
        // Métriques + notices + ordre d'action, lus de haut en bas.
        Column(
            Modifier.padding(start = spacing.medium, end = spacing.medium, top = spacing.medium),
            verticalArrangement = Arrangement.spacedBy(spacing.small),
        ) {
            // All four tiles have weight(1f), so they share the row width equally whatever their
            // text length.
            Row(horizontalArrangement = Arrangement.spacedBy(spacing.small)) {
                // Prix total : accent ; crafts/XP gardent le ton par défaut.
                MetricTile("Coût total estimé", XpMetierLabels.kamas(plan.totalKamas), Modifier.weight(1f), tone = if (plan.totalKamas != null) MetricTone.Accent else MetricTone.Unknown)
                // A null total switches the tile to MetricTone.Unknown. The null value is still
                // passed as is to XpMetierLabels.kamas for its text.
                MetricTile("Revente estimée", XpMetierLabels.kamas(plan.totalResale), Modifier.weight(1f), tone = if (plan.totalResale != null) MetricTone.Neutral else MetricTone.Unknown)
                // Crafts and XP tiles pass no tone, so they take MetricTile's default.
                MetricTile("Crafts", XpMetierLabels.number(plan.totalCrafts), Modifier.weight(1f))
                MetricTile("XP gagnée", XpMetierLabels.number(plan.totalExperience), Modifier.weight(1f))
            }
            // Notices d'avertissement : statut du plan, serveur manquant, objets plafonnés.
            XpMetierLabels.statusNotice(plan.status)?.let { StatusMessage(it, tone = StatusTone.Warning) }
            // This warning needs both conditions: prices requested and no server chosen. With
            // usePrices off, a missing server is not mentioned.
            if (state.usePrices && !state.hasServer) StatusMessage("Choisis ton serveur dans les réglages pour prendre en compte tes prix.", tone = StatusTone.Warning)
            // Capped ids are turned into names through itemsById, and ids with no known item are
            // dropped by mapNotNull. The warning appears only when capped(...) returns a non-null
            // text.
            XpMetierLabels.capped(plan.cappedItemIds.mapNotNull { state.itemsById[it]?.name })?.let { StatusMessage(it, tone = StatusTone.Warning) }
            // Counts trips already finished in game. For example, with liveLevel 45 and trips
            // ending at 20, 40 and 60, done is 2. With no liveLevel, done is 0 and the line below
            // is hidden.
            val done = state.liveLevel?.let { live -> plan.trips.count { it.levelTo <= live } } ?: 0
            // Shown only for a positive count, in the success colour.
            if (done > 0) AppText(text = XpMetierLabels.voyagesDone(done), style = AppTheme.typography.bodySmall, color = AppTheme.colors.success)
            // Bandeau de verrouillage du plan.
            PlanLockBar(state, onAction)
            // Capture des prix manquants (HDV sous les yeux).
            // La nature (prix manquant / moyen / ancien) aide à savoir quoi regarder sans changer la décision.
            val pending = plan.captureSuggestions.map { s ->
                val ing = plan.ingredients.firstOrNull { it.itemId == s.itemId }
                // The nature is chosen in order. No matching ingredient, or an ingredient with no
                // unitPrice, counts as a missing price. A priced but unreliable ingredient counts
                // as an average price. Anything else is treated as an old reading. The first check
                // also covers ing being null, which is why !ing.reliable compiles on the next
                // line.
                val nature = when {
                    ing?.unitPrice == null -> "Prix manquant"
                    !ing.reliable -> "Prix moyen"
                    else -> "Relevé ancien"
                }
                // An item missing from itemsById falls back to a label built from its id, so every
                // suggestion keeps a visible name.
                HdvVerificationItem(s.itemId, state.itemsById[s.itemId]?.name ?: "Objet ${s.itemId}", state.iconOf(s.itemId), reason = nature)
            }
            // Single follows go through planResultsCapture as XpMetierAction.Capture with the Int
            // the verification widget hands back. Follow-all sends one CaptureNeeded action and
            // leaves choosing the items to the action handler.
            HdvVerification(
                items = pending,
                followedIds = state.followedIds,
                hasServer = state.hasServer,
                canCapture = state.canCapture,
                onFollow = planResultsCapture(onAction),
                onFollowAll = { onAction(XpMetierAction.CaptureNeeded) },
                onOpenSettings = onOpenSettings,
            )
        }
        // PLAN + RESSOURCES côte à côte, grisés ensemble tant que le plan n'est pas verrouillé.
        Row(
            Modifier.weight(1f).alpha(if (state.planLocked) 1f else 0.45f),
            horizontalArrangement = Arrangement.spacedBy(spacing.small),
        ) {
            // The plan shows its segments, or its trips when a POD budget splits it.
            TitledSection("Plan de montée", AppIcons.forge, Modifier.weight(1f).fillMaxHeight(), planSectionBody(plan, state))
            // The divider fills the row height so it runs the full length of both sections.
            AppVerticalDivider(Modifier.fillMaxHeight())
            // Ressources du plan ; sans prix demandés, un simple message.
            TitledSection(XpMetierLabels.resourcesTitle(plan.trips.size), AppIcons.prices, Modifier.weight(1f).fillMaxHeight()) {
                // The status line sits above the resources, and the Box below takes weight(1f) so
                // the list gets the remaining, bounded height.
                Column(verticalArrangement = Arrangement.spacedBy(spacing.small)) {
                    // With prices on, the line counts reliable ingredients; with prices off, an
                    // info message replaces it.
                    if (state.usePrices) {
                        // Nombre d'ingrédients au prix fiable.
                        val followedItems = plan.ingredients.count { it.reliable }
                        // followedItems counts plan ingredients whose reliable flag is set. With
                        // zero, no line is drawn at all.
                        if (followedItems > 0) {
                            AppText(
                                text = XpMetierLabels.captureItemsFollowed(followedItems),
                                modifier = Modifier.padding(horizontal = spacing.medium),
                                style = AppTheme.typography.bodySmall,
                                color = AppTheme.colors.success,
                            )
                        }
                    } else {
                        // selectedProfession is non-null whenever ResultPane reaches this point,
                        // but orEmpty keeps the text valid if its name were null.
                        StatusMessage("Prix désactivés : dans ${state.selectedProfession?.name.orEmpty()} tu n'étudies pas le marché et n'achètes pas, tu actualises les prix une fois pour toutes.", Modifier.padding(horizontal = spacing.medium), tone = StatusTone.Info)
                    }
                    // The resources to gather, by trip when the plan has trips.
                    Box(Modifier.weight(1f)) { resourcesSectionBody(plan, state)() }
                }
            }
        }
    }
}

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
    // orEmpty turns a missing plan into an empty list, so no hint shows unless the plan is locked.
    val suggestions = state.plan?.captureSuggestions.orEmpty()
    // Locked takes priority: once locked, the capture hint is replaced by the unlock explanation
    // even if suggestions remain.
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
        // The two branches differ only in button style and label. Each sends SetPlanLocked with
        // the opposite of the current planLocked.
        if (state.planLocked) {
            AppButton(
                text = "Déverrouiller le plan",
                onClick = remember(onAction) { { onAction(XpMetierAction.SetPlanLocked(false)) } },
                leadingIcon = AppIcons.lock,
            )
        } else {
            AppSecondaryButton(
                text = "Verrouiller le plan",
                onClick = remember(onAction) { { onAction(XpMetierAction.SetPlanLocked(true)) } },
                leadingIcon = AppIcons.lock,
            )
        }
        // With no pending suggestions and an unlocked plan, hint is null and only the button is
        // shown.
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

/**
 * Panneau à titre : l'en-tête reste en haut, une ligne sous le titre trace sa séparation, et le
 * contenu occupe la place restante.
 */
@Composable
private fun TitledSection(
  title: String,
  icon: DrawableResource,
  modifier: Modifier = Modifier,
  body: @Composable () -> Unit,
) {
  // The caller's modifier goes on this column, which is how PlanResults gives each section
  // weight(1f) and full height.
  Column(modifier = modifier) {
    SectionHeader(title, icon)
    Spacer(Modifier.height(AppTheme.spacing.hairline))
    AppDivider()
    // weight(1f) gives the body a bounded height under the header and divider. The lazy grid and
    // list inside need that bound to scroll.
    Box(Modifier.weight(1f).fillMaxWidth()) { body() }
  }
}

/**
 * Le corps du plan : les segments en grille de cartes, ou les voyages s'il y en a. Seules les
 * entrées dont le niveau d'arrivée dépasse le niveau live restent affichées.
 */
@Composable
private fun PlanBody(plan: LevelingPlan, state: XpMetierUiState) {
  // A null liveLevel disables filtering, so the whole plan is shown.
  val live = state.liveLevel
  // A plan without trips is drawn as segments; any trips switch the view to per-trip craft lists.
  if (plan.trips.isEmpty()) {
    // Keeps segments that end above the live level. For example, with live 30, a segment 1→30 is
    // hidden and a segment 30→50 stays.
    val segments =
      if (live == null) plan.segments else plan.segments.filter { it.levelTo > live }
    // If the filter removes everything, the target is treated as reached and a notice replaces the
    // grid.
    if (segments.isEmpty()) {
      CenteredNotice(
        text = "Niveau visé atteint. Il ne reste rien à crafter.",
        modifier = Modifier.fillMaxSize(),
      )
    } else {
      CardGrid(entries = segments, card = segmentCard(state))
    }
  } else {
    // The same strict levelTo > live rule as for segments, applied to trips.
    val trips = if (live == null) plan.trips else plan.trips.filter { it.levelTo > live }
    if (trips.isEmpty()) {
      CenteredNotice(
        text = "Niveau visé atteint. Il ne reste rien à crafter.",
        modifier = Modifier.fillMaxSize(),
      )
    } else {
      // Each kept trip becomes a VoyageCard whose crafts come from tripCraftCards.
      VoyageList(trips = trips, cards = tripCraftCards(state))
    }
  }
}

/**
 * Deux affichages possibles.
 *
 * Complet : la vue voyages.
 * Dégradé : sans voyage, la liste des ressources est donnée telle quelle.
 */
@Composable
private fun ResourcesBody(plan: LevelingPlan, state: XpMetierUiState) {
    // viseLevel holds state.liveLevel, the same value PlanBody uses to hide finished trips.
    val viseLevel = state.liveLevel
    when {
        // Without trips, the ingredient grid is shown whole; unlike segments, ingredients are not
        // filtered by level.
        plan.trips.isEmpty() -> CardGrid(plan.ingredients, ingredientCard(state))
        else -> {
            // Les voyages quittent l'affichage dès que le niveau
            // en jeu a atteint leur cible.
            val trips = if (viseLevel == null) {
                plan.trips
            } else {
                // A trip stays while its levelTo is strictly above the live level. It leaves as
                // soon as the live level equals its end.
                plan.trips.filter { it.levelTo > viseLevel }
            }

            if (trips.isEmpty()) {
                CenteredNotice("Niveau visé atteint. Il ne reste rien à crafter.", Modifier.fillMaxSize())
            } else {
                // Trip ingredients are laid out in each VoyageCard with tripIngredientCards, at
                // fixed card width.
                VoyageList(trips = trips, cards = tripIngredientCards(state))
            }
        }
    }
}

/** Grille de cartes. */
@Composable
private fun <T> CardGrid(
    entries: List<T>,
    card: @Composable (T) -> Unit,
) {
    // The remembered grid state is shared by the grid, its scrollVeil and the scrollbar overlay.
    val gridState = rememberLazyGridState()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Adaptive columns fit as many cards of at least cardWidth() as the width allows and
        // stretch them to fill it. For example, ignoring spacing and padding, a 200.dp minimum in
        // a 650.dp area gives three columns of about 216.dp.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(cardWidth()),
            state = gridState,
            modifier = Modifier
                .fillMaxSize()
                .scrollVeil(gridState),
            contentPadding = PaddingValues(AppTheme.spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) { cardGridContent(entries, card) }
        // The scrollbar overlays the grid's right edge and reads the same gridState.
        AppGridScrollbar(gridState = gridState, modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

@Composable
private fun VoyageList(trips: List<PlanTrip>, cards: @Composable FlowRowScope.(PlanTrip) -> Unit) {
    // The list state is shared by the LazyColumn, its scrollVeil and the scrollbar overlay below.
    val listState = rememberLazyListState()
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().scrollVeil(listState),
            state = listState,
            contentPadding = PaddingValues(AppTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small)
        ) {
            // Trips are keyed by their index (see voyageTripItems), so scroll position follows a
            // trip when earlier ones are filtered out.
            voyageTripItems(trips, cards)
        }
        // Scrollbar overlaid on the right edge of the list
        AppScrollbar(listState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/**
 * En-tête de section : icône + titre.
 */
@Composable
private fun SectionHeader(title: String, icon: DrawableResource) {
    // Icon and title are centred vertically so icons of different heights line up with the text.
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription marks the icon as decorative, since the title beside it
        // already names the section.
        AppIcon(icon, null, tint = AppTheme.colors.contentMuted)
        AppText(text = title, style = AppTheme.typography.titleSmall)
    }
}

/**
 * An exhaustive when over the enum: a new PlanObjective entry stops compilation until it gets an
 * icon here.
 */
private fun objectiveIcon(objective: PlanObjective): DrawableResource = when (objective) {
    PlanObjective.CHEAPEST -> AppIcons.prices
    PlanObjective.FASTEST -> AppIcons.actionPoints
    PlanObjective.BALANCED -> AppIcons.weight
}

/**
 * Shared by the loading, empty and blocking-status states. The caller's modifier decides how much
 * space the centred text gets.
 */
@Composable
private fun CenteredNotice(text: String, modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        AppText(
            text = text,
            modifier = Modifier.padding(AppTheme.spacing.extraLarge),
            style = AppTheme.typography.bodyMedium,
            color = AppTheme.colors.contentMuted,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun cardWidth(): Dp = AppTheme.spacing.section * 3

/**
 * Declared on RowScope so it can be called inside StatusMessage's action slot, as XpMetierContent
 * does.
 */
@Composable
private fun RowScope.closeErrorButton(onAction: (XpMetierAction) -> Unit) {
    AppIconButton(
        icon = AppIcons.close,
        contentDescription = "Fermer",
        onClick = { onAction(XpMetierAction.DismissError) },
    )
}

/**
 * A thin wrapper that gives SidePaneLayout's pane slot a named function to call.
 */
@Composable
private fun controlsSlot(state: XpMetierUiState, onAction: (XpMetierAction) -> Unit) {
    Controls(state, onAction)
}

// ----------------------------------------------------------------------------
// Controles
// ----------------------------------------------------------------------------

/** Champ "Budget max / ressource" : vide = illimite, borne a 0..1 000 000. */
@Composable
private fun ControlsMaxField(state: XpMetierUiState, onAction: (XpMetierAction) -> Unit) {
    // A null value is the unlimited case shown by the placeholder. Entries are held to
    // 0..1_000_000 by the field's range.
    AppOptionalNumberField(
        value = state.maxPerResource,
        onValueChange = { onAction(XpMetierAction.SetMaxPerResource(it)) },
        placeholder = "illimité",
        range = 0..1_000_000,
    )
}

/** Niveau actuel du métier, 0..niveau maximal (les bornes du view model). */
@Composable
private fun CurrentLevelField(state: XpMetierUiState, onAction: (XpMetierAction) -> Unit) {
    // The upper bound follows state.maximumLevel. Current and target levels are bounded separately
    // here; their order is checked by the plan's TARGET_NOT_ABOVE_CURRENT status instead.
    StepperField(
        value = state.currentLevel,
        onValueChange = { onAction(XpMetierAction.SetCurrentLevel(it)) },
        range = 0..state.maximumLevel,
        contentDescription = "Niveau actuel",
    )
}

/** Niveau visé, 0..niveau maximal. */
@Composable
private fun TargetLevelField(state: XpMetierUiState, onAction: (XpMetierAction) -> Unit) {
    // Same bounds as the current level, so a target below or equal to the current level can be
    // entered and is reported by ResultPane.
    StepperField(
        value = state.targetLevel,
        onValueChange = { onAction(XpMetierAction.SetTargetLevel(it)) },
        range = 0..state.maximumLevel,
        contentDescription = "Niveau visé",
    )
}

/** XP totale du métier ; vide = 0. */
@Composable
private fun CurrentXpField(state: XpMetierUiState, onAction: (XpMetierAction) -> Unit) {
    // No range is passed here, unlike the other optional number fields.
    AppOptionalNumberField(
        value = state.currentXp,
        onValueChange = { onAction(XpMetierAction.SetCurrentXp(it)) },
        placeholder = "0",
    )
}

/** Objectif d'optimisation, un segment par objectif. */
@Composable
private fun OptimizeField(state: XpMetierUiState, onAction: (XpMetierAction) -> Unit) {
    // PlanObjective.entries lists every enum value in declaration order, one segment each. Labels
    // come from XpMetierLabels and icons from objectiveIcon.
    SegmentedControl(
        options = PlanObjective.entries,
        selected = state.objective,
        onSelect = { onAction(XpMetierAction.SetObjective(it)) },
        label = XpMetierLabels::objective,
        icon = ::objectiveIcon,
        framed = false,
        fillEqually = true,
    )
}

/** Pods disponibles par voyage : vide = pas de découpage en voyages. */
@Composable
private fun AvailablePodsField(state: XpMetierUiState, onAction: (XpMetierAction) -> Unit) {
    // A null budget is the "illimité" case, with no trip split. No range is passed.
    AppOptionalNumberField(
        value = state.podBudget,
        onValueChange = { onAction(XpMetierAction.SetPodBudget(it)) },
        placeholder = "illimité",
    )
}

/** Ancienneté au-delà de laquelle un prix est à relever : vide = jamais. */
@Composable
private fun HarvestAfterDaysField(state: XpMetierUiState, onAction: (XpMetierAction) -> Unit) {
    // Bounded to 0..365 days. A null value is the "jamais" placeholder case.
    AppOptionalNumberField(
        value = state.captureStaleDays,
        onValueChange = { onAction(XpMetierAction.SetCaptureStaleDays(it)) },
        placeholder = "jamais",
        range = 0..365,
    )
}

// ----------------------------------------------------------------------------
// Etat "plan calcule" : onglets + contenu
// ----------------------------------------------------------------------------

/** Capture du niveau courant demandee depuis les resultats du plan. */
private fun planResultsCapture(onAction: (XpMetierAction) -> Unit): (Int) -> Unit = {
    onAction(XpMetierAction.Capture(it))
}

/** Contenu de la section du plan. */
private fun planSectionBody(plan: LevelingPlan, state: XpMetierUiState): @Composable () -> Unit = {
    PlanBody(plan, state)
}

/** Contenu de la section des ressources. */
private fun resourcesSectionBody(plan: LevelingPlan, state: XpMetierUiState): @Composable () -> Unit = {
    ResourcesBody(plan, state)
}

/** Carte d'un segment du plan, en pleine largeur. */
private fun segmentCard(state: XpMetierUiState): @Composable (PlanSegment) -> Unit = {
    SegmentCard(it, state, Modifier.fillMaxWidth())
}

/** Cartes des crafts d'un voyage, a largeur de carte. */
private fun tripCraftCards(state: XpMetierUiState): @Composable FlowRowScope.(PlanTrip) -> Unit = { trip ->
    trip.crafts.forEach { craft ->
        TripCraftCard(craft, state, Modifier.width(cardWidth()))
    }
}

/** Carte d'une ressource a acheter, en pleine largeur. */
private fun ingredientCard(state: XpMetierUiState): @Composable (PlanIngredient) -> Unit = {
    IngredientCard(it, state, Modifier.fillMaxWidth())
}

/** Cartes des ressources d'un voyage, a largeur de carte. */
private fun tripIngredientCards(state: XpMetierUiState): @Composable FlowRowScope.(PlanTrip) -> Unit = { trip ->
    trip.ingredients.forEach { ingredient ->
        IngredientCard(ingredient, state, Modifier.width(cardWidth()))
    }
}

// ----------------------------------------------------------------------------
// Grille de cartes
// ----------------------------------------------------------------------------

private fun <T> LazyGridScope.cardGridContent(entries: List<T>, card: @Composable (T) -> Unit) {
    // One grid cell per entry, with no key, so cells are identified by position.
    gridItems(entries) { card(it) }
}

// ----------------------------------------------------------------------------
// Liste des voyages de l'onglet "Voyages".
// ----------------------------------------------------------------------------

private fun LazyListScope.voyageTripItems(
    trips: List<PlanTrip>,
    cards: @Composable FlowRowScope.(PlanTrip) -> Unit,
) {
    // key = index means trip indices must be unique within the list, because LazyColumn rejects
    // duplicate keys. The title is built from the trip's index, level span and weight.
    items(trips, key = { it.index }) { trip ->
        VoyageCard(XpMetierLabels.trip(trip.index, trip.levelFrom, trip.levelTo, trip.weight)) { cards(trip) }
    }
}

// Titled card whose items wrap over as many rows as needed.
@Composable
fun VoyageCard(
    title: String,
    content: @Composable FlowRowScope.() -> Unit,
) {
    // The surface uses AppSurface defaults, unlike CardSurface, so a trip card looks different
    // from the cards it contains.
    AppSurface {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(AppTheme.spacing.small),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            AppText(
                title,
                style = AppTheme.typography.titleSmall,
                color = AppTheme.colors.accent,
            )
            // The FlowRow runs content with FlowRowScope as receiver, which is why the card
            // lambdas from tripCraftCards and tripIngredientCards take that receiver.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                content = content,
            )
        }
    }
}

// Ingredient icon and name, then its quantity and price on one line.
@Composable
private fun IngredientCard(
    ingredient: PlanIngredient,
    state: XpMetierUiState,
    modifier: Modifier = Modifier,
) {
    // An unknown item gives an empty name, used both as the label and as the image description.
    val name = state.itemsById[ingredient.itemId]?.name.orEmpty()
    CardSurface(modifier) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Positional arguments mirror the named ones in segmentCardContent: bytes from iconOf,
            // description, then size.
            AppGameImage(
                state.iconOf(ingredient.itemId),
                name,
                AppTheme.spacing.huge,
            )
            // weight(1f) lets the name take the rest of the row, and maxLines = 2 caps its height.
            AppText(
                name,
                modifier = Modifier.weight(1f),
                style = AppTheme.typography.bodySmall,
                maxLines = 2,
            )
        }
        // SpaceBetween pushes the quantity to the left edge and the price to the right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The quantity is shown as "x" followed by the number formatted by XpMetierLabels.
            AppText(
                "x" + XpMetierLabels.number(ingredient.quantity),
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentMuted,
            )
            // PriceTag picks between a price and a "to be noted" tag from unitPrice alone.
            PriceTag(ingredient)
        }
    }
}

// Content of a segment card: its icon, name, level range,
// crafts count, experience and kamas totals.
@Composable
private fun ColumnScope.segmentCardContent(
    segment: PlanSegment,
    state: XpMetierUiState,
    name: String,
) {
    // AppTheme is read once into a local and used for every style below.
    val theme = AppTheme

    Row(
        horizontalArrangement = Arrangement.spacedBy(theme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon comes from the produced item's resultId, the same id used for the name.
        AppGameImage(
            bytes = state.iconOf(segment.resultId),
            contentDescription = name,
            size = theme.spacing.huge,
        )
        AppText(
            text = name,
            modifier = Modifier.weight(1f),
            style = theme.typography.bodySmall,
            maxLines = 2,
        )
    }
    // One line joins the level range and the craft count, for example a range label followed by "
    // · x12".
    AppText(
        text = "${XpMetierLabels.levelRange(segment.levelFrom, segment.levelTo)} · x${XpMetierLabels.number(segment.crafts)}",
        style = theme.typography.labelSmall,
        color = theme.colors.contentMuted,
    )
    // XP on the left and the kamas total on the right, pushed apart by SpaceBetween.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            text = "${XpMetierLabels.number(segment.experienceTotal)} XP",
            style = theme.typography.labelSmall,
            color = theme.colors.contentMuted,
        )
        // The kamas total is drawn in the success colour whatever its value, including when
        // kamasTotal is what XpMetierLabels renders as unknown.
        AppText(
            text = XpMetierLabels.kamas(segment.kamasTotal),
            style = theme.typography.code,
            color = theme.colors.success,
        )
    }
}

/** Prix total d’un ingrédient avec une icône de fiabilité, ou « à relever » sans prix unitaire. */
@Composable
private fun PriceTag(ingredient: PlanIngredient) {
    // Only unitPrice decides the branch; reliability matters only once a price exists.
    if (ingredient.unitPrice == null) {
        AppText(
            "à relever",
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.warning,
        )
    } else {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
        ) {
            // A reliable price gets a check icon with no description. An average price gets an
            // info icon described as "prix moyen", so screen readers still hear the difference.
            AppIcon(
                if (ingredient.reliable) AppIcons.check else AppIcons.info,
                contentDescription = if (ingredient.reliable) null else "prix moyen",
                size = AppTheme.spacing.medium,
                tint = if (ingredient.reliable) AppTheme.colors.success else AppTheme.colors.contentMuted,
            )
            // The total price is formatted by XpMetierLabels.kamas; only its colour follows the
            // reliable flag.
            AppText(
                XpMetierLabels.kamas(ingredient.totalPrice),
                style = AppTheme.typography.code,
                color = if (ingredient.reliable) AppTheme.colors.success else AppTheme.colors.contentSubtle,
            )
        }
    }
}

/** Carte d’une étape du plan, titrée par le nom de l’objet produit. */
@Composable
private fun SegmentCard(segment: PlanSegment, state: XpMetierUiState, modifier: Modifier = Modifier) {
    // Looks up the produced item's name, with an empty string when resultId is unknown.
    val name = state.itemsById[segment.resultId]?.name.orEmpty()
    // CardSurface supplies the ColumnScope receiver that segmentCardContent needs.
    CardSurface(modifier) {
        segmentCardContent(segment, state, name)
    }
}

/**
 * Ligne d'un craft : icone du produit + nom + quantite craftee (×N).
 */
@Composable
private fun TripCraftCard(craft: TripCraft, state: XpMetierUiState, modifier: Modifier = Modifier) {
    // An unknown resultId gives an empty title, as for the segment card.
    val name = state.itemsById[craft.resultId]?.name.orEmpty()

    // The caller sets the width: a fixed cardWidth() when it is used inside a trip's FlowRow.
    CardSurface(modifier = modifier) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
        ) {
            // The icon and name both come from resultId, so an unknown id gives an empty name next
            // to whatever iconOf returns.
            AppGameImage(
                bytes = state.iconOf(craft.resultId),
                contentDescription = name,
                size = AppTheme.spacing.huge,
            )
            AppText(
                text = name,
                modifier = Modifier.weight(1f),
                style = AppTheme.typography.bodySmall,
                maxLines = 2,
            )
        }
        // The craft count sits on its own line under the icon row.
        AppText(
            text = "x" + XpMetierLabels.number(craft.crafts),
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentMuted,
        )
    }
}

/** Surface commune d’une carte du pas à pas (fond, bord, coins arrondis). */
@Composable
private fun CardSurface(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The surface, outline colour and small shape are fixed here, so every plan card shares one
    // look and only its width comes from the caller.
    AppSurface(
        modifier = modifier,
        color = AppTheme.colors.surface,
        shape = AppTheme.shapes.small,
        borderColor = AppTheme.colors.outline,
    ) {
        // fillMaxWidth lets a full-width caller stretch the card. Hairline spacing keeps the
        // card's lines tight.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(AppTheme.spacing.small),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.hairline),
            horizontalAlignment = Alignment.Start,
        ) {
            // content runs in this Column's ColumnScope, so card bodies can use weight and other
            // column modifiers.
            content()
        }
    }
}
