/*
 * Renders the saved-builds page in Compose from a BuildsUiState, sending every user event back to
 * the caller as a BuildsAction through a single onAction callback. BuildsContent stacks an
 * optional error banner above either an empty-state prompt or an adaptive grid of build cards.
 * CardPortrait and PositionCard are internal helpers for the cards: one shows a static portrait or
 * an animated figure, the other builds an item tooltip from the lookup tables held in the UI
 * state.
 */
package fr.selsalin.dostuff.presentation.page.builds

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppGridScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.molecule.CharacterFigure
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.organism.ItemTooltip
import fr.selsalin.dostuff.designsystem.organism.buildCardWidth
import fr.selsalin.dostuff.designsystem.organism.portraitSize
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.build.ItemForge
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.domain.model.figure.Figure
import fr.selsalin.dostuff.presentation.figure.AnimatedFigure
import fr.selsalin.dostuff.presentation.page.stuff.StuffLabels

@Composable
fun BuildsContent(
    state: BuildsUiState,
    onAction: (BuildsAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize(),
    ) {
        // The banner appears only while errorMessage is non-null; its close button sends
        // DismissError, so the state owner has to clear the message for it to go away.
        state.errorMessage?.let { message ->
            StatusMessage(
                text = message,
                tone = StatusTone.Error,
                modifier = Modifier.padding(horizontal = AppTheme.spacing.medium, vertical = AppTheme.spacing.small),
                action = { AppIconButton(icon = AppIcons.close, contentDescription = "Fermer", onClick = { onAction(BuildsAction.DismissError) }) },
            )
        }
        // Both branches get weight(1f), so they fill whatever height the optional error banner
        // leaves free.
        if (state.isEmpty) {
            EmptyBuilds(onCreate = { onAction(BuildsAction.CreateBuild) }, modifier = Modifier.weight(1f))
        } else {
            BuildGrid(state = state, onAction = onAction, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun BuildGrid(state: BuildsUiState, onAction: (BuildsAction) -> Unit, modifier: Modifier = Modifier) {
    // Grille des builds, avec un ascenseur superposé sur le bord droit.
    val gridState = rememberLazyGridState()
    Box(modifier = modifier.fillMaxSize()) {
        // Adaptive columns fit as many cards as possible, each at least buildCardWidth wide, and
        // share out the leftover width. For example, 1000dp of width with a 300dp minimum and 16dp
        // spacing gives (1000+16)/(300+16) ≈ 3.2, so three columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(buildCardWidth),
            state = gridState,
            contentPadding = PaddingValues(AppTheme.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
            modifier = Modifier.fillMaxSize().scrollVeil(gridState),
        ) {
            // The key lambda passes BuildGridItemKey a reader of SavedBuild.id along with the
            // builds list, then applies the result to the index; the !! throws if that result is
            // null.
            items(state.builds.size, key = { index -> BuildGridItemKey({ (it as SavedBuild).id }, state.builds)(index)!! }) { index ->
                BuildGridItem(state.builds, state, onAction)(this, index)
            }
        }
        // The scrollbar shares gridState with the grid, so it follows the same scroll position;
        // the Box places it over the right edge instead of beside the grid.
        AppGridScrollbar(gridState, modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/**
 * Rend le portrait d'un build avec [CharacterFigure] : l'image statique sert de vignette, et la
 * figure animée est fournie quand une [Figure] est disponible.
 */
@Composable
internal fun CardPortrait(figure: Figure?, portrait: ByteArray?, className: String) {
    // When figure is null, animation is null and only the placeholder still portrait is shown.
    CharacterFigure(
        null,
        null,
        null,
        placeholder = { StillPortrait(portrait = portrait, className = className) },
        animation = figure?.let { figure ->
            {
                // The test tag lets UI tests find the animated figure; the trailing lambda is the
                // content shown in its place.
                AnimatedFigure(
                    figure = figure,
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .testTag("builds-animated-figure")
                            // La figure animée est décrite par le nom de la classe.
                            .semantics { contentDescription = className },
                ) {
                    // Secours : la vignette statique, sans description.
                    StillPortrait(portrait = portrait, className = null)
                }
            }
        },
    )
}

@Composable
private fun StillPortrait(portrait: ByteArray?, className: String?) {
    // A null className leaves the image without a content description, which avoids a second
    // description when it serves as the animation's fallback.
    AppGameImage(bytes = portrait, contentDescription = className, size = portraitSize)
}

/**
 * Tooltip de l'équipement posé à [positionKey] dans un build, avec la forgemagie et la
 * transcendance posées à cet endroit. N'affiche rien si la position ou l'objet est introuvable.
 */
@Composable
internal fun PositionCard(
    build: SavedBuild,
    positionKey: String,
    state: BuildsUiState,
) {
    // An unparseable key makes the composable return early and draw nothing.
    val position = LoadoutPosition.parse(positionKey) ?: return
    // itemIds maps each slot to a list; getOrNull returns null for an index past the end of that
    // list instead of throwing.
    val itemId = build.itemIds[position.slot]?.getOrNull(position.index) ?: return
    val item = state.itemsById[itemId] ?: return
    // A position with no forge falls back to ItemForge.none, while a missing transcendence stays
    // null and is passed on as null.
    val forge = build.forges[position] ?: ItemForge.none
    val transcendence = build.transcendences[position]
    // The tooltip is rebuilt only when one of these keys changes, so recompositions that leave
    // them all unchanged reuse the cached result.
    val tooltip =
        remember(
            item,
            state.characteristics,
            state.effectTemplates,
            state.setNames,
            state.itemIcons,
            state.characteristicIcons,
            state.elementIcons,
            forge,
            transcendence,
        ) {
            StuffLabels.toTooltip(
                item = item,
                characteristics = state.characteristics,
                characteristicIcons = state.characteristicIcons,
                elementIcons = state.elementIcons,
                templates = state.effectTemplates,
                setNames = state.setNames,
                forge = forge,
                transcendence = transcendence,
                runeIcons = state.itemIcons,
            )
        }
    // The icon is looked up directly in state.itemIcons by item.iconId, not taken from the
    // tooltip; a missing entry passes null.
    ItemTooltip(
        name = tooltip.name,
        typeName = tooltip.typeName,
        level = tooltip.level,
        icon = state.itemIcons[item.iconId],
        damageLines = tooltip.damageLines,
        stats = tooltip.stats,
        forgemagic = tooltip.forgemagic,
        transcendence = tooltip.transcendence,
        conditions = tooltip.conditions,
        setName = tooltip.setName,
        description = tooltip.description,
    )
}

@Composable
private fun EmptyBuilds(onCreate: () -> Unit, modifier: Modifier = Modifier) {
    // The Box centres the prompt in the weighted space BuildsContent gives it.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(AppTheme.spacing.large),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppText("Aucun stuff enregistré", style = AppTheme.typography.titleMedium)
            AppText(
                text = "Monte un stuff dans la page Stuff, puis enregistre-le pour le retrouver ici.",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
                textAlign = TextAlign.Center,
            )
            // onCreate is wired by BuildsContent to send the CreateBuild action.
            AppButton(text = "Créer un stuff", onClick = onCreate, leadingIcon = AppIcons.add)
        }
    }
}
