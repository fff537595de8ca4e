/*
 * Draws a modal welcome overlay in Compose: a full-window scrim takes focus, swallows Escape and
 * clicks, and centres a 660 dp surface. Everything shown comes from WelcomeUiState, and every user
 * choice goes out through the single onAction callback as a WelcomeAction, since nothing here
 * changes state itself. state.panel picks the face. The main face holds the message, an optional
 * background-collection offer, footer links and the acknowledge button. The panel face has a back
 * bar and a scrollable body for legal, credits or about text. Small private builders keep kicker,
 * bullet and link styling the same on both faces.
 */
package fr.selsalin.dostuff.presentation.welcome

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppButton
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.scrollVeil
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Fenêtre de bienvenue : un voile recouvre toute l'app, et ce panneau flotte
 * dessus. Les liens du pied ouvrent, dans la même fenêtre, le panneau
 * correspondant.
 */
@Composable
fun WelcomeContent(
    state: WelcomeUiState,
    onAction: (WelcomeAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A hidden state emits nothing, so the scrim, focus request and key capture exist only while
    // isVisible is true. The remembered requester and interaction source below are dropped and
    // rebuilt each time the overlay reappears.
    if (!state.isVisible) return

    // Focus goes to the scrim itself, because onPreviewKeyEvent only sees key events while its
    // node or a descendant holds focus.
    val requester = remember { FocusRequester() }
    // Keyed on the remembered requester, which never changes, so focus is requested once per
    // appearance and not on every recomposition. In the Box modifier chain, focusRequester sits
    // before focusable so the request lands on this focusable node.
    LaunchedEffect(requester) { requester.requestFocus() }

    // A remembered source paired with indication = null gives scrim clicks no ripple or press
    // highlight, while the empty onClick still consumes them.
    val veilSource = remember { MutableInteractionSource() }
    // The preview handler returns true only for Escape, consuming its press and release before any
    // child sees them. Escape therefore neither closes this overlay nor reaches the panel's own
    // controls. Every other key returns false and flows on to focused children.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AppTheme.colors.scrim)
            .focusRequester(requester)
            .focusable()
            // Le voile retient Échap pour qu'il ne parvienne pas à l'app derrière.
            .onPreviewKeyEvent { it.key == Key.Escape }
            // Le voile avale les clics : rien n'est interactif derrière.
            .clickable(interactionSource = veilSource, indication = null, onClick = {}),
        contentAlignment = Alignment.Center,
    ) {
        // Fixed width of 660 dp; the height follows the content, and only the panel body is capped
        // further down.
        AppSurface(
            modifier = Modifier.width(660.dp),
            color = AppTheme.colors.surfaceElevated,
            contentColor = AppTheme.colors.content,
            shape = AppTheme.shapes.large,
            borderColor = AppTheme.colors.outline,
            elevation = AppTheme.elevation.modal,
        ) {
            // MAIN shows the welcome message. LEGAL, CREDITS and ABOUT all go through PanelFace,
            // which switches on the same value again to pick its body.
            if (state.panel == WelcomePanel.MAIN) MainFace(state, onAction) else PanelFace(state, onAction)
        }
    }
}

/** Le face unique : le message, puis le lien-bouton qui le referme. */
@Composable
private fun MainFace(
    state: WelcomeUiState,
    onAction: (WelcomeAction) -> Unit,
) {
    val spacing = AppTheme.spacing
    Column(modifier = Modifier.fillMaxWidth()) {
        // The header content gets huge horizontal and top padding but none at the bottom; the
        // divider's top padding supplies that gap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = spacing.huge)
                .padding(top = spacing.huge),
            verticalArrangement = Arrangement.spacedBy(spacing.large),
        ) {
            Identity(state)
            IndependenceBox()
            Passage(kicker = "PROPRIÉTÉ DES CONTENUS") {
                BulletLine("Les images, icônes et noms d'items, sorts, classes et panoplies affichés dans l'app proviennent du jeu DOFUS et appartiennent à Ankama.")
                BulletLine("Les tableaux de sorts et les effets d'items sont eux aussi produits par Ankama, ou restent modifiables à tout moment dans les paramètres.")
                BulletLine("Ces contenus ne sont pas placés sous la licence GPL de l'application : ils restent la propriété de leurs auteurs.")
            }
            Passage(kicker = "FONCTIONNEMENT") {
                BulletLine("L'application ne crée pas de compte personnel pour vous.")
                BulletLine("L'application fonctionne localement sur votre ordinateur.")
                BulletLine("Les prix sont rassemblés sur un site consultable ; votre application vient les y chercher.")
                BulletLine("Sur Windows, vous pouvez choisir de relever les prix aussi en arrière-plan, ouverture de session comprise.")
            }
            // The whole offer is omitted when canAuthorize is false, so its notice is not shown in
            // that case either.
            if (state.canAuthorize) AuthorizeOffer(state, onAction)
        }
        AppDivider(modifier = Modifier.padding(top = spacing.large))
        // In the footer row the link group takes weight(1f), which leaves the acknowledge button
        // at its natural width, pinned to the right end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = spacing.huge, vertical = spacing.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(spacing.large),
                verticalAlignment = Alignment.Top,
            ) {
                // Each link only asks for a panel; PanelFace appears once WelcomeUiState reports
                // that panel.
                FootLink("Informations légales") { onAction(WelcomeAction.OpenPanel(WelcomePanel.LEGAL)) }
                FootLink("Crédits & ressources") { onAction(WelcomeAction.OpenPanel(WelcomePanel.CREDITS)) }
                FootLink("À propos du projet") { onAction(WelcomeAction.OpenPanel(WelcomePanel.ABOUT)) }
            }
            // Acknowledge is the only exit this face offers, since the scrim reacts to neither
            // Escape nor outside clicks.
            AppButton(text = "Compris, continuer", onClick = { onAction(WelcomeAction.Acknowledge) })
        }
    }
}

/**
 * Le passage qui propose la collecte en arrière-plan, affiché seulement quand
 * `state.canAuthorize` est vrai.
 */
@Composable
private fun AuthorizeOffer(
    state: WelcomeUiState,
    onAction: (WelcomeAction) -> Unit,
) {
    // Spacing is read once from the theme for the button's top padding.
    val spacing = AppTheme.spacing
    Passage(kicker = "COLLECTE EN ARRIÈRE-PLAN") {
        AppText(
            text = "Sur Windows, tu peux autoriser la collecte des prix en arrière-plan : une seule autorisation administrateur enregistre une tâche qui relève les prix à chaque ouverture de session, même Dostuff fermé. C'est facultatif, et modifiable plus tard dans les réglages.",
            style = AppTheme.typography.bodySmall,
            color = AppTheme.colors.contentMuted,
        )
        // Only emits Authorize; any outcome message comes back through state.authorizeNotice.
        AppButton(
            text = "Autoriser la collecte en arrière-plan",
            onClick = { onAction(WelcomeAction.Authorize) },
            modifier = Modifier.padding(top = spacing.extraSmall),
        )
        // A null notice renders nothing, so the section stays as text and button until the state
        // supplies a message.
        state.authorizeNotice?.let { notice ->
            AppText(
                text = notice,
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
        }
    }
}

/** L'identité : le logo, le titre, la signature en une ligne. */
@Composable
private fun Identity(state: WelcomeUiState) {
    val spacing = AppTheme.spacing
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.extraSmall),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppSurface(
            color = AppTheme.colors.surfaceVariant,
            shape = AppTheme.shapes.large,
            borderColor = AppTheme.colors.outline,
        ) {
            // The logo is drawn from the raw bytes held in state at 60 dp. A null
            // contentDescription is passed, so the image carries no spoken label.
            AppGameImage(
                bytes = state.logo,
                contentDescription = null,
                size = 60.dp,
                modifier = Modifier.padding(spacing.small),
            )
        }
        AppText(
            text = "Bienvenue sur Dostuff",
            style = AppTheme.typography.headline,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = spacing.small),
        )
        AppText(
            text = "Un outil communautaire indépendant pour DOFUS",
            style = AppTheme.typography.bodySmall,
            color = AppTheme.colors.contentMuted,
            textAlign = TextAlign.Center,
        )
    }
}

/** Un encadré qui rappelle que le projet est indépendant et non officiel. */
@Composable
private fun IndependenceBox() {
    val spacing = AppTheme.spacing
    // Takes no state: the badge and sentence are fixed text inside a full-width outlined box.
    AppSurface(
        modifier = Modifier.fillMaxWidth(),
        color = AppTheme.colors.surfaceVariant,
        shape = AppTheme.shapes.small,
        borderColor = AppTheme.colors.outline,
    ) {
        Column(
            modifier = Modifier.padding(spacing.large),
            verticalArrangement = Arrangement.spacedBy(spacing.small),
            horizontalAlignment = Alignment.Start,
        ) {
            // The pill badge is sized to its label, because the column aligns children to the
            // start and does not stretch them.
            AppSurface(
                color = AppTheme.colors.accentMuted,
                shape = AppTheme.shapes.pill,
            ) {
                AppText(
                    text = "PROJET INDÉPENDANT",
                    style = AppTheme.typography.labelSmall,
                    color = AppTheme.colors.accent,
                    modifier = Modifier.padding(horizontal = spacing.small, vertical = spacing.hairline),
                )
            }
            AppText(
                text = "Dostuff est un projet indépendant et non officiel. Il n’est ni développé, ni publié, ni approuvé, ni sponsorisé par Ankama.",
                style = AppTheme.typography.bodyMedium,
                color = AppTheme.colors.content,
            )
        }
    }
}

/** Un passage : un kicker en capitales, puis son contenu. */
@Composable
private fun Passage(
    kicker: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The ColumnScope receiver lets callers place any column content under the kicker with the
    // same extraSmall spacing, such as bullet rows, a button or optional text.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(
            text = kicker,
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentSubtle,
        )
        // Content is emitted after the kicker, so the kicker always sits at the top, even when the
        // content is empty.
        content()
    }
}

/** Un lien du pied : discret, avec le curseur main au survol. */
@Composable
private fun FootLink(
    label: String,
    onClick: () -> Unit,
) {
    // Each link remembers its own interaction source. With no indication, the text shows no press
    // effect, only the hand cursor set after it.
    val source = remember { MutableInteractionSource() }
    AppText(
        text = label,
        style = AppTheme.typography.bodySmall,
        color = AppTheme.colors.contentMuted,
        modifier = Modifier
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand),
    )
}

/**
 * Un panneau secondaire : le même cadre que le face unique, sa barre de
 * retour, et le contenu qu'on venait chercher.
 */
@Composable
private fun PanelFace(
    state: WelcomeUiState,
    onAction: (WelcomeAction) -> Unit,
) {
    val spacing = AppTheme.spacing
    // Remembered inside PanelFace, so the scroll offset starts at the top whenever the main face
    // has replaced this one and a panel is reopened. A direct switch from one panel to another
    // would keep the offset.
    val bodyScroll = rememberScrollState()
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = spacing.large, end = spacing.large, top = spacing.large, bottom = spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back only emits the action; the return to MAIN depends on the state holder.
            AppIconButton(
                icon = AppIcons.back,
                contentDescription = "Retour",
                onClick = { onAction(WelcomeAction.Back) },
            )
            // The title comes from WelcomeLabels.panelTitle for the current panel value.
            AppText(
                text = WelcomeLabels.panelTitle(state.panel),
                style = AppTheme.typography.titleLarge,
            )
        }
        // Modifier order matters here. heightIn caps the visible viewport at 440 dp, and
        // verticalScroll then lets taller content scroll inside it. The padding placed after the
        // scroll belongs to the content, so it scrolls away with it. scrollVeil receives the same
        // scroll state and the outer surface's elevated colour.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 440.dp)
                .scrollVeil(bodyScroll, color = AppTheme.colors.surfaceElevated)
                .verticalScroll(bodyScroll)
                .padding(start = spacing.huge, end = spacing.huge, bottom = spacing.huge, top = spacing.small),
            verticalArrangement = Arrangement.spacedBy(spacing.large),
        ) {
            when (state.panel) {
                // Inatteignable ici (le face géré plus haut), gardé pour la
                // complétude du `when`.
                WelcomePanel.MAIN -> Unit
                WelcomePanel.LEGAL -> LegalBody()
                WelcomePanel.CREDITS -> CreditsBody(state)
                WelcomePanel.ABOUT -> AboutBody(state)
            }
        }
    }
}

/** Les clauses légales, chacune sous son titre. */
@Composable
private fun LegalBody() {
    // Sections render in list order, each as a title over muted body text; an empty list leaves
    // the body blank.
    WelcomeLabels.LegalSections.forEach { section ->
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
            AppText(text = section.title, style = AppTheme.typography.titleSmall)
            AppText(text = section.body, style = AppTheme.typography.bodySmall, color = AppTheme.colors.contentMuted)
        }
    }
}

/** Jeu & éditeur, puis ce que l'app embarque, puis les bibliothèques. */
@Composable
private fun CreditsBody(state: WelcomeUiState) {
    // Apart from the notices list, every line in this body is fixed text.
    AppText(
        text = "DOFUS, Ankama et les éléments associés à l’univers DOFUS sont la propriété de leurs détenteurs respectifs, et Dostuff reconnaît pleinement cette propriété.",
        style = AppTheme.typography.bodySmall,
        color = AppTheme.colors.contentMuted,
    )
    Passage(kicker = "CE QUE L’APPLICATION EMBARQUE") {
        BulletLine("Icônes et illustrations de l'interface, pour Dostuff")
        BulletLine("Données d'items, sorts, panoplies et effets, pour Dostuff")
    }
    AppText(
        text = "Ces ressources ne sont pas couvertes par la licence du code de l’application et restent la propriété de leurs détenteurs.",
        style = AppTheme.typography.bodySmall,
        color = AppTheme.colors.contentMuted,
    )
    Passage(kicker = "BIBLIOTHÈQUES TIERCES") {
        // One line per notice, formatted by WelcomeLabels.noticeLine; with an empty list only the
        // kicker remains.
        state.notices.forEach { notice ->
            AppText(
                text = WelcomeLabels.noticeLine(notice),
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
        }
    }
}

/** Le projet, les cinq pages, la version, et ce qui arrivera bientôt. */
@Composable
private fun AboutBody(state: WelcomeUiState) {
    AppText(
        text = "Dostuff est un calculateur d’équipement hors ligne pour DOFUS : tout se lit et se calcule sur la machine, à partir d’un catalogue rempli volontairement.",
        style = AppTheme.typography.bodySmall,
        color = AppTheme.colors.contentMuted,
    )
    Passage(kicker = "LES CINQ PAGES") {
        BulletLine("Accueil — le point d'entrée, qui résume l'état du catalogue et ramène au travail en cours.")
        BulletLine("Arsenal — le catalogue d'items, lisible et filtrable, modifiable pièce par pièce.")
        BulletLine("Munitions — les sorts et la capacité d'action de chaque classe.")
        BulletLine("Laboratoire — le cœur du projet : inventaire possédé, mise en commun, création de panoplies, fusions, recettes.")
        BulletLine("Réglages — les quatre familles d'éléments configurables (labels, conditions, conseils, recettes), les prix commun / brisé et collectés, le temps de réponse, et les informations légales.")
    }
    // The version string is formatted by WelcomeLabels.versionLine and set in the label style, so
    // it stands apart from the muted paragraphs around it.
    AppText(
        text = WelcomeLabels.versionLine(state.version),
        style = AppTheme.typography.label,
    )
    AppText(
        text = "Le site du projet et le dépôt public du code arriveront prochainement.",
        style = AppTheme.typography.bodySmall,
        color = AppTheme.colors.contentMuted,
    )
}

/** Une ligne de liste, précédée de son point. */
@Composable
internal fun BulletLine(text: String) {
    // Internal rather than private, so other files in the module can reuse the same bullet style.
    // A bullet and a space are prepended, so "abc" becomes "• abc".
    AppText(
        text = "• $text",
        style = AppTheme.typography.bodySmall,
        color = AppTheme.colors.contentMuted,
    )
}
